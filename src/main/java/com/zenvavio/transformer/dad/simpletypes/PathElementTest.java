/*
 * Models a path step of the form self::element(name, type), where either argument may be '*' and
 * is then held as null. A test is built either by parsing that text or by makePathElementTest from
 * two optional names; both paths check the names through Name under the ELEMENT and TYPE rules,
 * with prefixes allowed. resolveDadNode applies the test to a node, swapping in a substituted node
 * for a different element name and a type-overridden node for a type name, and records any
 * resolution failure. getErrorMessage then reports the first problem found, and appendToString
 * writes the test back as text.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.ReferenceResolutionException;
import com.zenvavio.transformer.dad.SubstitutedDadNode;
import com.zenvavio.transformer.dad.TypeOverriddenDadNode;
import com.zenvavio.util.StringUtils;

/**
 *
 * This class represents an element test of form:
 * 
 * self::element(name, type)
 */
public class PathElementTest
{
    /**
     * Holds the source text when the test was parsed; it is null for tests built by
     * makePathElementTest.
     */
    String _stringExpression;

    Name _elementName;
    Name _typeName;

    /**
     * Set when the outer shape or argument count is wrong; both names then stay null.
     */
    boolean _isMalformed;

    /**
     * Filled by resolveDadNode when resolution fails; nothing in this class resets it, so a later
     * successful resolve still leaves the error reported.
     */
    String _nameResolutionError;

    static final String START_STRING = "self::element(";

    static final String MALFORMED_ERROR =
        "ElementTest must take the form self::element(<element name>|*, <type name>|*)";

    private PathElementTest()
    {
    }

    PathElementTest(String stringExpression)
    {
        _stringExpression = stringExpression;

        // Both the exact prefix and a final ')' are required, so leading spaces or "self::element
        // (" make the test malformed.
        if (! _stringExpression.startsWith(START_STRING) ||
            ! _stringExpression.endsWith(")"))
        {
            _isMalformed = true;
            return;
        }

        int len = _stringExpression.length();
        // Drops the prefix and the final ')': "self::element(a, *)" leaves "a, *".
        String s = _stringExpression.substring(START_STRING.length(), len-1);

        String[] pieces = StringUtils.split(s, ',');
        // Anything other than two pieces marks the test malformed.
        if (pieces.length != 2)
        {
            _isMalformed = true;
            return;
        }

        // trim the spaces
        pieces[0] = StringUtils.trimLeft(pieces[0]);
        pieces[0] = StringUtils.trimRight(pieces[0]);
        pieces[1] = StringUtils.trimLeft(pieces[1]);
        pieces[1] = StringUtils.trimRight(pieces[1]);

        // '*' leaves the name null as a wildcard. Any other text, including a prefixed name such
        // as "ns:item", becomes a Name whose validity getErrorMessage reports.
        if (!("*".equals(pieces[0])))
            _elementName = new Name(pieces[0], SchemaEquivalent.ELEMENT, true);

        if (!("*".equals(pieces[1])))
            _typeName = new Name(pieces[1], SchemaEquivalent.TYPE, true);
    }

    static PathElementTest makePathElementTest(String elementNameString,
                                               String typeNameString)
    {
        // Null arguments act as wildcards; when both are null there is nothing to test, so null is
        // returned rather than an object.
        Name elementName = elementNameString == null ? null :
            new Name(elementNameString, SchemaEquivalent.ELEMENT, true);

        Name typeName = typeNameString == null ? null :
            new Name(typeNameString, SchemaEquivalent.TYPE, true);

        if ((elementName == null) && (typeName == null))
            return null;

        PathElementTest pet  = new PathElementTest();
        pet._stringExpression = null;
        pet._elementName = elementName;
        pet._typeName = typeName;

        return pet;
    }

    Name getElementName()
    {
        return _elementName;
    }

    Name getTypeName()
    {
        return _typeName;
    }

    String getErrorMessage()
    {
        // Reports at most one problem, in this order: malformed text, invalid element name,
        // invalid type name, then resolution failure.
        if (_isMalformed)
        {
            return MALFORMED_ERROR;
        }
        if (_elementName != null && ! _elementName.isValid())
        {
            return "Invalid element name in element test: '" + _elementName+"'";
        }
        if (_typeName != null && ! _typeName.isValid())
        {
            return "Invalid type name in element test: '" + _typeName+"'";
        }
        if (_nameResolutionError != null)
        {
            return _nameResolutionError;
        }
        return null;
    }

    DadNode resolveDadNode(DadNode base)
    {
        // Starts from base and adds a substitution only when the element name differs from base's
        // name, then adds a type override. If DadNodeUtils.dadNodeIsA(base, dn) holds, base itself
        // is returned. On ReferenceResolutionException, the message is stored and null is
        // returned.
        DadNode dn = base;
		
        try
        {
            if (_elementName != null)
            {
                if (! _elementName.strequals(base.getName()))
                {
                    String estring = _elementName.toString();
                    dn = SubstitutedDadNode.getSDN(dn, estring);
                }
            }
            if (_typeName != null)
            {
                String tstring = _typeName.toString();
                dn = TypeOverriddenDadNode.getTODN(dn, tstring);
            }
            if (DadNodeUtils.dadNodeIsA(base, dn))
                return base;
            return dn;
        }
        catch (ReferenceResolutionException e)
        {
            _nameResolutionError = e.getMessage();
            return null;
        }
    }

    void appendToString(StringBuilder sb)
    {
        // Wildcards are written back as '*', so a factory-built test with only type "t" prints as
        // self::element(*, t).
        appendToString(sb, 
            _elementName == null ? null : _elementName.toString(),
            _typeName == null ? null : _typeName.toString());
    }

    public static void appendToString(StringBuilder sb, 
                                      String elementName, 
                                      String typeName)
    {
        sb.append(START_STRING);
        if (elementName == null)
            sb.append('*');
        else
            sb.append(elementName);
        // A space follows the comma; the parser trims spaces around each piece.
        sb.append(", ");
        if (typeName == null)
            sb.append('*');
        else
            sb.append(typeName);
        sb.append(')');
    }
}
