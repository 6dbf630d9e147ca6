/*
 * Represents a route from a context ConfigObject down to a target value, held as three parallel
 * arrays indexed by element: node names, zero-based occurrence positions (or -1 for steps written
 * without brackets) and descriptor indexes. One constructor parses a textual expression with a
 * small character-state machine. When a context is given, it resolves the result at once through
 * evaluate(), which calls each step's descriptor getter reflectively. The other constructor climbs
 * from a known addressee up to the context and rebuilds both the arrays and the expression text.
 * Syntax problems are kept in _pathValidationMessage and resolution problems in
 * _evaluationErrorMessage, and isValid() and getValidationMessage() report from these together
 * with the resolved addressee.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.w3c.xmlschema.XmlNameUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * Class to represent a path within the hierarchy of ConfigObjects of a config file.
 * A path can be used to identify nodes within the hierarchy, relative to some context node.
 * A path instance can be constructed from a textual representation (a path expression)
 * or from a ConfigObject hierarchy.
 * 
 * The grammar of a valid path expression is:
 * 
 * Path: Element (/ Element)*
 * Element: Name ([ Position ])?
 * Name: one or more NCName characters
 * Position: one or more decimal digits
 * 
 * The name is the value as returned by getXmlConfigName(). The position represents
 * the repetitive occurrence of the node of the given name within its parent.
 * Position 1 refers to the first occurrence.
 * 
 * @see ConfigObject#getXmlConfigName
*/
public class ConfigObjectPath
{
    /**
     * In the addressee constructor this stays null when the context is never reached during the
     * upward climb.
     */
    private String            _pathExpression;          // Could be zero length
    private ConfigObject      _contextNode;             // Null means no context
    /**
     * The resolved target, which may be a ConfigObject or a plain field value, since the last
     * step's getter result is stored whatever its type.
     */
    private Object            _addressee;
    private String            _pathValidationMessage;   // Null if valid
    private String            _evaluationErrorMessage; // Null unless an error has arisen since last evaluation
    // Broken down into parsed form for evaluation
    private String[]          _nodeName;
    private int[]             _xfdIndex;                  // Index of the descriptor in the containing node
    // for this element
    private int[]             _positionSpecifier;

    /**
     * Number of path elements; once parsing succeeds all three arrays have this length, and zero
     * (from an empty expression) makes evaluate() address the context node itself.
     */
    private int               _elementCount;
    /**
     * Parser states: reading a name, reading digits after '[', and just after ']' where only '/'
     * may follow.
     */
    private static final int  _STATE_NAME          = 1;
    private static final int  _STATE_POSITION_NO   = 2;
    private static final int  _STATE_POSITION_CHAR = 3;
    /**
     * _REPEAT_BASE converts between the one-based positions written in expressions and the
     * zero-based positions stored in _positionSpecifier; _REPEAT_NONE marks an element written
     * without brackets.
     */
    private static final int  _REPEAT_BASE         = 1;
    private static final int  _REPEAT_NONE         = -1;

    /**
     * Returns the internal array itself, with zero-based values or -1 for unbracketed elements; it
     * is null if parsing stopped before the arrays were built.
     */
    public int[] getPositionSpecifiers()
    {
        return _positionSpecifier;
    }

    public String[] getNodeNames()
    {
        return _nodeName;
    }

    /**
     * After parsing, entries are filled only for steps evaluate() has reached and stay zero
     * otherwise; the addressee constructor fills them all.
     */
    public int[] getXfdIndices()
    {
        return _xfdIndex;
    }

    public int getElementCount()
    {
        return _elementCount;
    }

    /**
     * Parses pathExpression in one left-to-right pass and, on the first syntax error, records a
     * message with the one-based character number and returns, leaving later fields unset. For
     * example "a/b[2]/c" yields names {a, b, c} and positions {-1, 1, -1}. A null parent skips
     * evaluation, so only the syntax is checked.
     */
    public ConfigObjectPath(ConfigObject parent, String pathExpression)
    {
        _pathExpression = pathExpression;
        _pathValidationMessage = null;
        // positionList gets a null for each name without brackets so the two lists stay aligned by
        // element.
        ArrayList nameList = new ArrayList();
        ArrayList positionList = new ArrayList();
        int len = _pathExpression.length();
        int tokenStartPos = 0;
        short currentTokenType = _STATE_NAME;
        for (int i = 0; i < len; i++)
        {
            char c = _pathExpression.charAt(i);
            switch (currentTokenType)
            {
            case _STATE_NAME:
                if (c == '/')
                {
                    // A '/' with no name before it, as in "/a" or "a//b", leaves an empty name.
                    if (i == tokenStartPos)
                    {
                        _pathValidationMessage = "A name cannot be empty (at character " + (i + 1) + ")";
                        return;
                    }
                    nameList.add(_pathExpression.substring(tokenStartPos, i));
                    positionList.add(null);
                    tokenStartPos = i + 1; // no token definition
                }
                else if (c == '[')
                {
                    if (i == tokenStartPos)
                    {
                        _pathValidationMessage =
                                "A name cannot begin with " + c + " (at character " + (i + 1) + ")";
                        return;
                    }
                    nameList.add(_pathExpression.substring(tokenStartPos, i));
                    currentTokenType = _STATE_POSITION_NO;
                    tokenStartPos = i + 1;
                }
                // Otherwise stay in a state that is implicitly defining a token
                // but need to check that the character is a valid NCName character

                else if (!XmlNameUtils.isNCNameChar(c))
                {
                    _pathValidationMessage =
                            "A name cannot contain a '" + c + "' (at character " + (i + 1) + ")";
                    return;
                }
                break;
            case _STATE_POSITION_NO:
                if (c == ']')
                {
                    if (i == tokenStartPos)
                    {
                        _pathValidationMessage =
                                "A position specifier cannot be empty (at character " + (i + 1) + ")";
                        return;
                    }
                    Integer occurrence = null;
                    try
                    {
                        // Integer.valueOf rejects digit runs too long for an int, e.g.
                        // "[99999999999]", which ends in the catch below.
                        occurrence =
                                Integer.valueOf(_pathExpression.substring(tokenStartPos, i));
                    }
                    catch (NumberFormatException e)
                    {
                        _pathValidationMessage = "Position specifier error + '" + e.getMessage() + "'";
                        return;
                    }
                    // The name was already added when '[' was seen, so adding the position here
                    // keeps both lists the same length.
                    positionList.add(occurrence);
                    currentTokenType = _STATE_POSITION_CHAR; // no token definition at new state
                }
                // Here's where the implicit token get defined
                else if (!Character.isDigit(c))
                {
                    _pathValidationMessage =
                            "A position specifier must be numeric (at character " + (i + 1) + ")";
                    return;
                }
                break;
            // After ']' only '/' is accepted, so "a[1]b" is rejected; a path may still end in this
            // state because the final switch has no case for it.
            case _STATE_POSITION_CHAR:
                if (c == '/')
                {
                    currentTokenType = _STATE_NAME;
                    tokenStartPos = i + 1; // no token definition
                }
                else
                {
                    _pathValidationMessage =
                            "A position specifier must be followed by '/' (at character " + (i + 1) + ")";
                    return;
                }
                break;
            }
        }
        // Now deal with any remaining partial token at end of string
        if (len > 0)
        {
            // A name still in progress at the end is added here since no '/' closed it; an empty
            // expression skips this block and yields zero elements.
            switch (currentTokenType)
            {
            case _STATE_NAME:
                // Equal positions mean the last character was '/'.
                if (len == tokenStartPos)
                {
                    _pathValidationMessage = "A path cannot finish with '/'";
                    return;
                }
                nameList.add(_pathExpression.substring(tokenStartPos, len));
                positionList.add(null);
                break;
            case _STATE_POSITION_NO:
                _pathValidationMessage =
                        "A path cannot finish with an incomplete position specifier - unmatched '[' encountered";
                return;
            }
        }

        // Set up the equivalent internal form
        _elementCount = nameList.size();
        // Positions are shifted to zero-based here, so "[1]" stores 0 and "[0]" would give -1.
        _nodeName = new String[_elementCount];
        nameList.toArray(_nodeName);
        _positionSpecifier = new int[_elementCount];
        for (int i = 0; i < _elementCount; i++)
        {
            Integer pos = (Integer) positionList.get(i);
            if (pos == null)
                _positionSpecifier[i] = _REPEAT_NONE;
            else
            {
                _positionSpecifier[i] = pos.intValue() - _REPEAT_BASE;
                // Because -1 also means no position, a written "[0]" must be rejected rather than
                // stored.
                if (_positionSpecifier[i] < 0)
                {
                    _pathValidationMessage =
                            "Position specifier '" + pos + "' cannot be less than " + _REPEAT_BASE;
                    return;
                }
            }
        }
        // No error detected
        _xfdIndex = new int[_elementCount];
        // _xfdIndex is left zeroed for evaluate() to fill; without a context the addressee stays
        // null, yet isValid() still reports true.
        _contextNode = parent;
        if (_contextNode == null)
            _addressee = null; // by definition the path expression is valid even if addressee
        // doesn't exist
        else
            evaluate();
        return;
    }

    /**
     * Climbs from addressee through getContainingObject() until the context is met. For each step
     * it records the child's name, its descriptor index in the parent and, for sequence fields,
     * the child's index from the descriptor's indexOf method. Steps are gathered innermost first
     * and reversed at the end. If the climb ends without meeting the context, the arrays and
     * expression stay null and a validation message is set.
     */
    public ConfigObjectPath(ConfigObject context, ConfigObject addressee)
    {
        _addressee = addressee;
        _contextNode = context;
        ArrayList xfdIndexList = new ArrayList();
        ArrayList repeatList = new ArrayList();
        ArrayList nameList = new ArrayList();

        ConfigObject parent = addressee.getContainingObject();
        ConfigObject child = addressee;
        while (parent != null)
        {
            OrderedXMLFieldDescriptors descriptors = parent.getDescriptors();
            String name = child.getXmlConfigName();
            // A parent with no descriptor for the child's config name means the hierarchy is
            // inconsistent, so this throws instead of building a partial path.
            int xfdIndex = descriptors.getIndexOfKey(name);
            if (xfdIndex < 0)
                throw new IllegalStateException("Containing object " + parent.getClass().getSimpleName() +
                        " has no descriptor for xml config name " + name);
            xfdIndexList.add(Integer.valueOf(xfdIndex));
            nameList.add(name);
            XMLFieldDescriptor xfd = descriptors.get(xfdIndex);
            if (xfd.isSequence)
            {
                try
                {
                    // The returned index is stored unchanged as a zero-based position; a negative
                    // result stops the climb before the context is recorded as reached.
                    Integer i = (Integer) xfd.indexOfMethod.invoke(parent, new Object[] { child });
                    if (i.intValue() < 0)
                        break;
                    repeatList.add(i);
                }
                catch (Exception e)
                {
                    // Really shouldn't happen
                    throw new RuntimeException(e);
                }
            }
            else
                repeatList.add(null);
            // The context check comes after the step is recorded, so the context itself never
            // contributes an element.
            child = parent;
            if (child == context)
                break;
            parent = child.getContainingObject();
        }
        if (child == context)
        {
            // Context reached - construct internal form of path expression
            // and external form for convenience
            StringBuffer sb = new StringBuffer("");
            _elementCount = xfdIndexList.size();
            _xfdIndex = new int[_elementCount];
            _nodeName = new String[_elementCount];
            _positionSpecifier = new int[_elementCount];
            // With three steps gathered as c, b, a, j = 2 writes a to k = 0 and j = 0 writes c to
            // k = 2, giving "a/b[n]/c" read outward from the context.
            for (int j = _elementCount - 1; j >= 0; j--)
            {
                int k = _elementCount - 1 - j; // The arrays are decomposed in innermost -> 
                // outermost order
                // but we want
                // them in the other direction
                _xfdIndex[k] = ((Integer) xfdIndexList.get(j)).intValue();
                _nodeName[k] = (String) nameList.get(j);
                if (sb.length() > 0)
                    sb.append("/");
                sb.append(_nodeName[k]);
                Integer repeat = (Integer) repeatList.get(j);
                if (repeat == null)
                    _positionSpecifier[k] = _REPEAT_NONE;
                else
                {
                    _positionSpecifier[k] = repeat.intValue();
                    // The text uses the one-based form, so a stored 0 prints as "[1]".
                    sb.append("[" + (_positionSpecifier[k] + _REPEAT_BASE) + "]");
                }
            }
            _pathExpression = sb.toString();
        }
        else
            _pathValidationMessage = "Context and addressee are not related";
        return;
    }

    public String getPathExpression()
    {
        return _pathExpression;
    }

    @Override
    public String toString()
    {
        return _pathExpression;
    }

    public ConfigObject getContextNode()
    {
        return _contextNode;
    }

    public Object getAddressee()
    {
        return _addressee;
    }

    /**
     * Clears the previous result first, so any failure leaves the addressee null. Each step looks
     * up the name in the current node's descriptors and requires a position exactly when the field
     * is a sequence. It then calls the getter with the position as its only argument, or with
     * none. The final step's value becomes the addressee whatever its type, while intermediate
     * values must be ConfigObjects to continue.
     */
    private void evaluate()
    {
        _addressee = null;
        _evaluationErrorMessage = null;
        if (_contextNode == null || _pathValidationMessage != null)
            return;
        if (_elementCount == 0)
        {
            _addressee = _contextNode;
            return;
        }
        try
        {
            ConfigObject node = _contextNode;
            for (int i = 0; i < _elementCount; i++)
            {
                OrderedXMLFieldDescriptors descriptors = node.getDescriptors();
                int xfdIndex = descriptors.getIndexOfKey(_nodeName[i]);
                if (xfdIndex == -1)
                {
                    _evaluationErrorMessage = "'" + _nodeName[i] + "' is not a recognised name";
                    return;
                }
                // Stored per step so getXfdIndices() reflects the descriptors actually used in
                // this evaluation.
                _xfdIndex[i] = xfdIndex;
                XMLFieldDescriptor xfd = descriptors.get(xfdIndex);
                if (xfd.isSequence && _positionSpecifier[i] == _REPEAT_NONE)
                {
                    _evaluationErrorMessage =
                            "'" + _nodeName[i] + "' refers to a sequence but no occurrence has been specified";
                    return;
                }
                else if (!xfd.isSequence && _positionSpecifier[i] != _REPEAT_NONE)
                {
                    _evaluationErrorMessage =
                            "'" + _nodeName[i] + "' does not refer to a sequence but an occurrence has been specified";
                    return;
                }
                // A null argument array makes Method.invoke call the getter with no arguments;
                // otherwise the zero-based position is boxed as the single argument.
                Object o =
                        xfd.getMethod.invoke(node,
                                (_positionSpecifier[i] == _REPEAT_NONE) ? null
                                        : new Object[] { _positionSpecifier[i] });
                if (o == null)
                {
                    _evaluationErrorMessage =
                            "'" + _nodeName[i] + "[" + _positionSpecifier[i] + "]' does not refer to a sequence but an occurrence has been specified";
                    return;
                }
                if (i == _elementCount - 1)
                {
                    _addressee = o;
                    return;
                }
                else if (!(o instanceof ConfigObject))
                {
                    _evaluationErrorMessage =
                            "'" + _nodeName[i] + "' does not refer to a sequence but an occurrence has been specified";
                    return;
                }
                node = (ConfigObject) o;
            }
            return;
        }
        catch (InvocationTargetException e)
        {
            // The getter's own exception message is reported rather than the reflective wrapper's.
            _evaluationErrorMessage = e.getTargetException().getMessage();
            return;
        }
        catch (IllegalAccessException e)
        {
            // This shouldn't happen - but hey!
            _evaluationErrorMessage = e.getMessage();
            return;
        }
    }

    // return a representation of the path which is made up of a concatenation
    // of the names of the user-selectable objects along the path
    public String getUserRelevantPath()
    {
        // Repeats the walk of evaluate() but collects the name of each UserSelectableConfigObject
        // met, using getName() or else the path name, plus its one-based position. For example, if
        // only the b step of "a/b[2]/c" is user-selectable, the result is its name followed by
        // "[2]". It does not check that positions match sequence fields, stops at the first value
        // that is not a ConfigObject, and may set _evaluationErrorMessage as a side effect.
        if (_contextNode == null || _pathValidationMessage != null)
            return new String("");
        if (_elementCount == 0)
        {
            return new String("");
        }
        StringBuffer sb = new StringBuffer();
        try
        {
            ConfigObject node = _contextNode;

            for (int i = 0; i < _elementCount; i++)
            {
                OrderedXMLFieldDescriptors descriptors = node.getDescriptors();
                int xfdIndex = descriptors.getIndexOfKey(_nodeName[i]);
                // As in evaluate, an unrecognised name produces a message.
                if (xfdIndex == -1)
                {
                    _evaluationErrorMessage = "'" + _nodeName[i] + "' is not a recognised name";
                    break;
                }
                XMLFieldDescriptor xfd = descriptors.get(xfdIndex);
                // A plain value, such as a field at the last element, ends the walk.
                Object o =
                        xfd.getMethod.invoke(node,
                                (_positionSpecifier[i] == _REPEAT_NONE) ? null
                                        : new Object[] { _positionSpecifier[i] });
                if (o != null && !(o instanceof ConfigObject))
                    break;
                ConfigObject co = (ConfigObject) o;
                if (co == null)
                {
                    _evaluationErrorMessage =
                            "'" + _nodeName[i] + "[" + _positionSpecifier[i] + "]' does not refer to a sequence but an occurrence has been specified";
                    break;
                }
                if (co instanceof UserSelectableConfigObject)
                {
                    if (sb.length() > 0)
                        sb.append("/");
                    Object name = co.getName();
                    if (name == null)
                        name = _nodeName[i];
                    if (name == null)
                        name = "";
                    sb.append(name.toString());
                    // Only steps with a stored position of zero or more get a suffix, so
                    // unbracketed names are written bare.
                    if (_positionSpecifier[i] > _REPEAT_NONE)
                        sb.append("[" + (_positionSpecifier[i] + _REPEAT_BASE) + "]");
                }
                node = co;
            }
        }
        catch (InvocationTargetException e)
        {
            _evaluationErrorMessage = e.getTargetException().getMessage();
        }
        catch (IllegalAccessException e)
        {
            // This shouldn't happen - but hey!
            _evaluationErrorMessage = e.getMessage();
        }
        // After an error, the names gathered before the failing step are still returned.
        return sb.toString();
    }

    // --------------------------------------------------
    // Validation
    // --------------------------------------------------

    public boolean isValid()
    {
        // Syntax errors take precedence; with a context, validity means evaluation produced a
        // non-null addressee.
        if (_pathValidationMessage != null)
            return false;
        if (_contextNode == null)
            return true; // Without a context only the syntax is checked
        if (_addressee == null)
        {
            return false;
        }
        return true;
    }

    public String getValidationMessage()
    {
        // Reports the first problem found: syntax, then evaluation, then a context with no
        // addressee; null means none.
        if (_pathValidationMessage != null)
            return _pathValidationMessage;
        if (_evaluationErrorMessage != null)
            return _evaluationErrorMessage;
        if (_contextNode != null && _addressee == null)
            return _pathExpression + " does not identify a node";
        return null;
    }
}
