/*
 * Holds a possibly prefixed name together with the code of the schema component it stands for, and
 * checks both parts as soon as it is built. The constructor splits the text at its first colon
 * into prefix and local part, checks the prefix, then checks the local part against a rule chosen
 * by the schema-equivalent code. The two results are kept in flags that isValid combines with a
 * lazily created unusable error state. Factory methods build decorated names ('@', '_group_',
 * '_agroup_' or '_' prefixes) that getXMLLocalName strips off again, and the message getters rerun
 * the checks to rebuild their text rather than storing it.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.dad.PotentiallyUnusable;
import com.zenvavio.transformer.dad.UnusableErrorState;
import com.zenvavio.validation.StringValidation;
import com.zenvavio.validation.ValidatedValue2;
import com.zenvavio.w3c.xmlschema.XmlNameUtils;

/**
 * This class represents Names and provides prefix namespace validation capabilities.
 */
public class Name implements ValidatedValue2, Searchable, PotentiallyUnusable
{
    //Prefixes
    public static final String GROUP_PREFIX = "_group_";
    /**
     * Added by createGroupName and createAttributeGroupName and removed by getXMLLocalName; the
     * two prefixes differ, so "_agroup_x" is not matched by the '_group_' test.
     */
    public static final String AGROUP_PREFIX = "_agroup_";

    //Content names
    public static final String TEXT_NODE_NAME = "#text";
    /**
     * These are fixed names: validateName accepts only these exact local parts for the TEXT and
     * SIMPLE_CONTENT codes, and getXMLLocalName drops the leading '#'.
     */
    public static final String SIMPLE_CONTENT_NAME = "#value";

    //members
    protected String          _name;
    /**
     * Schema-equivalent code, kept between -1 and SchemaEquivalent.STRINGS.length - 1 when set
     * through a constructor; it selects which rule validateName applies.
     */
    protected int             _schemaEquivalent = -1;
    protected boolean         _allowNamespace;
    /**
     * Set only by validateNamespace(true); when false, getValidationMessage reports the prefix
     * problem before any name problem.
     */
    protected boolean         _namespaceNameIsValid;
    protected boolean         _nameIsValid;
    /**
     * Null until the first setUnusable call; the usable and unusable queries treat null as usable.
     */
    protected UnusableErrorState _errorState;
    /**
     * Text after the first colon, or the whole name when there is no colon; the name rules run on
     * this part, not on _name.
     */
    protected String          _localName;
    protected String          _namespaceName;


    public Name( String name )
    {
        // Uses code 0 and forbids a namespace prefix, so any colon in the name makes it invalid.
        this( name, 0, false );
    }

    public Name( String name, int schemaEquivalentAsInt )
    {
        // Prefixes are allowed only when the code is -1; with any other code a prefixed name fails
        // the namespace check.
        this( name, schemaEquivalentAsInt, schemaEquivalentAsInt == -1);
    }

    public Name( String name, int schemaEquivalentAsInt, boolean allowNamespace )
    {
        // -1 and every index of SchemaEquivalent.STRINGS are accepted; anything else aborts
        // construction with IllegalFieldValue.
        if( schemaEquivalentAsInt < -1 || schemaEquivalentAsInt >= SchemaEquivalent.STRINGS.length )
        {
            throw new ConfigDecodableDecoder.IllegalFieldValue( schemaEquivalentAsInt + " is not a valid schema equivalent " );
        }
        _name                 = name;
        _schemaEquivalent     = schemaEquivalentAsInt;
        _allowNamespace       = allowNamespace;

        // Order matters: validateNamespace(true) fills _localName, which validateName then checks.
        validateNamespace( true );
        validateName();
    }

    public static String qualifyName( String prefix, String localName )
    {
        // A null or empty prefix yields the bare local part; for example ("ns", "a") gives "ns:a"
        // and ("", "a") gives "a".
        return (prefix==null || "".equals(prefix)) ? localName : (prefix + ":" + localName);
    }

    /**
     * With init true it splits _name and records the outcome in the fields; with init false it
     * only rebuilds the message from the stored split and leaves the fields alone. Returns null
     * when the prefix is absent or acceptable.
     */
    private String validateNamespace( boolean init )
    {
        String validationMessage = null;

        if( init )
        {
            _localName = _name;
            _namespaceName = null;
            _namespaceNameIsValid = true;
        }

        int namespaceSeparatorPos = -1;

        if (_name != null)
        {
            // Only the first colon splits, so "a:b:c" gives prefix "a" and local part "b:c".
            namespaceSeparatorPos = _name.indexOf( ":" );
        }

        if( namespaceSeparatorPos != -1 )
        {
            if( init )
            {
                _namespaceName = _name.substring( 0, namespaceSeparatorPos );
                _localName     = _name.substring( namespaceSeparatorPos + 1 );
            }

            if( !_allowNamespace )
            {
                validationMessage = "Namespace prefix and colon not allowed here";
            }
            else if (!(XmlNameUtils.isNCName( _namespaceName)))
            {
                validationMessage = "'"+ _namespaceName + "' is not a valid Namespace. It must be an alphanumeric string without whitespace. It cannot begin with a number.";
            }
            else if (namespaceSeparatorPos == _name.length() - 1 )
            {
                // A trailing colon, as in "ns:", leaves an empty local part.
                validationMessage = "Namespace prefix must be followed by a name";
            }
        }

        // Only the init pass may clear the flag, so message-only calls from getValidationMessage
        // never change validity.
        if( init && (validationMessage != null) )
        {
            _namespaceNameIsValid = false;
        }
        return validationMessage;
    }

    /**
     * Shorter wording for getShortValidationMessage, which calls it only after the init pass has
     * already rejected the prefix; it tests whether a prefix is allowed and whether it is an
     * NCName.
     */
    private String validateNamespaceShortForm()
    {
        String validationMessage = null;

        if( !_allowNamespace )
        {
            validationMessage = "Namespace prefix and colon not allowed here";
        }
        else if (!(XmlNameUtils.isNCName( _namespaceName)))
        {
            validationMessage = "Namespace '"+ _namespaceName + "'" + getShortErrorForNCName( _namespaceName );
        }
        return validationMessage;
    }

    /**
     * Recomputes _nameIsValid from scratch on every call, which is why setSchemaEquivalent and
     * getValidationMessage can both rerun it.
     */
    private String validateName()
    {
        String validationMessage = null;

        _nameIsValid = true;

        if (StringValidation.isNotSpecified(_name))
        {
            _nameIsValid = false;
            return "No name has been specified";
        }

        // Only these five codes add a rule; for any other code, a specified name passes.
        switch( _schemaEquivalent )
        {
        case  SchemaEquivalent.ELEMENT:
        case  SchemaEquivalent.TYPE:
            {
                if (!XmlNameUtils.isNCName( _localName  ))
                {
                    validationMessage = "'"+_localName+"' is not a valid Name. It must be an alphanumeric string without spaces. It cannot begin with a number.";
                }
            }
            break;
        case  SchemaEquivalent.ATTRIBUTE:
            {
                // The attribute form is '@' followed by an NCName, so "@id" passes and "id" fails.
                if (!(_localName.startsWith("@") && XmlNameUtils.isNCName(_localName.substring(1))))
                {
                    validationMessage = "Attribute names must consist of '@' followed by an alphanumeric string without whitespace";
                }
            }
            break;
        case  SchemaEquivalent.SIMPLE_CONTENT:
            {
                if (!_localName.equals(SIMPLE_CONTENT_NAME))
                {
                    validationMessage = "Simple content names must be '#value'";
                }
            }
            break;
        case  SchemaEquivalent.TEXT:
            {
                if (!_localName.equals(TEXT_NODE_NAME))
                {
                    validationMessage = "Text names must be '#text'";
                }
            }
            break;
        }

        if( validationMessage !=null )
            _nameIsValid = false;
        return validationMessage;
    }

    /**
     * Same checks as validateName with shorter wording, but it never touches _nameIsValid.
     */
    private String validateNameShortForm()
    {
        String validationMessage = null;

        if (StringValidation.isNotSpecified(_name))
        {
            return "No value has been specified";
        }

        switch( _schemaEquivalent )
        {
        case  SchemaEquivalent.ELEMENT:
        case  SchemaEquivalent.TYPE:
            {
                if (!XmlNameUtils.isNCName( _localName  ))
                {
                    validationMessage = "Name "+getShortErrorForNCName( _localName );
                }
            }
            break;
        case  SchemaEquivalent.ATTRIBUTE:
            {
                if (!_localName.startsWith("@"))
                {
                    validationMessage = "Attribute names must begin with '@'";
                }
                else
                {
                    String rest = _localName.substring(1);
                    if (!XmlNameUtils.isNCName(rest))
                    {
                        validationMessage = "'" + rest + "' "  + getShortErrorForNCName( rest );
                    }
                }
            }
            break;
        case  SchemaEquivalent.SIMPLE_CONTENT:
            {
                if (!_localName.equals(SIMPLE_CONTENT_NAME))
                {
                    validationMessage = "Simple content names must be '#value'";
                }
            }
            break;
        case  SchemaEquivalent.TEXT:
            {
                if (!_localName.equals(TEXT_NODE_NAME))
                {
                    validationMessage = "Text names must be '#text'";
                }
            }
            break;
        }
        return validationMessage;
    }

    /**
     * Rebuilds _name from the stored prefix and the new local part. The validity flags are not
     * recomputed here; the factories follow this with setSchemaEquivalent, which reruns
     * validateName.
     */
    public void setLocalName( String localName )
    {
        _localName = localName;
        if( _namespaceName == null )
        {
            _name = _localName;
        }
        else
        {
            _name = _namespaceName + ':' + _localName;
        }
    }

    public static Name createAttributeName( String name )
    {
        // Code -1 allows a prefix, so the raw name is checked before '@' is added. For example,
        // "xs:id" gets local part "@id" and full name "xs:@id", and is then checked under
        // ATTRIBUTE.
        Name n = new Name( name, -1 );
        n.setLocalName( "@" + n._localName );
        n.setSchemaEquivalent( SchemaEquivalent.ATTRIBUTE );
        return n;
    }

    public static Name createTextName()
    {
        return new Name( TEXT_NODE_NAME, SchemaEquivalent.TEXT );
    }

    public static Name createSimpleContentName()
    {
        return new Name( SIMPLE_CONTENT_NAME, SchemaEquivalent.SIMPLE_CONTENT );
    }

    public static Name createGroupName( String name )
    {
        // Same pattern as createAttributeName but with the '_group_' prefix: "g" becomes
        // "_group_g".
        Name n = new Name( name, -1 );
        n.setLocalName( GROUP_PREFIX + n._localName );
        n.setSchemaEquivalent( SchemaEquivalent.GROUP );
        return n;
    }

    public static Name createUnnamedModelGroupName( String ending )
    {
        return new Name( "_" + ending, SchemaEquivalent.UNNAMED_MODELGROUP );
    }

    public static Name createRepeatingParticleName( String name )
    {
        return new Name( "_"+name + "_repeats", SchemaEquivalent.REPEATING_PARTICLE );
    }

    public static Name createAttributeGroupName( String name )
    {
        Name n = new Name( name, -1 );
        n.setLocalName( AGROUP_PREFIX + n._localName );
        n.setSchemaEquivalent( SchemaEquivalent.ATTRIBUTE_GROUP );
        return n;
    }

    public static Name createDuplicateSiblingName( String name )
    {
        return new Name( "_" + name, SchemaEquivalent.DUPLICATE_SIBLING );
    }

    public SchemaEquivalent getSchemaEquivalent()
    {
        // Wraps the stored code in a new SchemaEquivalent on each call.
        return new SchemaEquivalent(_schemaEquivalent);
    }

    public void setSchemaEquivalent( SchemaEquivalent se )
    {
         setSchemaEquivalent(se.asInt());
    }
    /**
     * Skips the constructor's range check and reruns only the name rule, not the namespace check.
     */
    private void setSchemaEquivalent( int se )
    {
        _schemaEquivalent = se;
        validateName();
    }

    public boolean isValid()
    {
        // True only when both the prefix check and the name check passed and the name has not been
        // marked unusable.
        return _nameIsValid && _namespaceNameIsValid && !isUnusable();
    }

    /**
     * Compares the full text, prefix included, with o.toString(); a null argument throws
     * IllegalArgumentException rather than giving false.
     */
    public boolean strequals( Object o )
    {
        if( o == null )
        {
            throw new IllegalArgumentException( "Object to compare to cannot be null." );
        }
        return _name.equals( o.toString() );
    }

    public void setUnusable(String message, Object scope)
    {
        // The error state is created on the first setUnusable call; until then, the usable setters
        // do nothing.
        if (_errorState==null)
            _errorState = new UnusableErrorState();
        _errorState.setUnusable(message, scope);
    }

    public void setUsable(Object scope)
    {
          if (_errorState!=null)
              _errorState.setUsable(scope);
    }


    public void setUnusable(String message)
    {
        if (_errorState==null)
            _errorState = new UnusableErrorState();
        _errorState.setUnusable(message);
    }

    public void setUsable()
    {
          if (_errorState!=null)
              _errorState.setUsable();
    }

    public boolean isUnusable()
    {
        return _errorState!=null ? _errorState.isUnusable() : false;
    }

    public boolean isUnusable(Object scope)
    {
        return _errorState!=null ? _errorState.isUnusable(scope) : false;
    }

    public String getValidationMessage()
    {
        // Reports one problem, in the order prefix, name, then unusable state, and rebuilds the
        // text of the first two by rerunning their checks.
        if( !_namespaceNameIsValid )
        {
            return validateNamespace( false );
        }
        else if( !_nameIsValid )
        {
            return validateName();
        }
        else if( _errorState != null  )
        {
            return _errorState.getErrorMessage();
        }
        return null;
    }


    public String getShortValidationMessage()
    {
        if( !_namespaceNameIsValid )
        {
            return validateNamespaceShortForm();
        }
        else if( !_nameIsValid )
        {
            return validateNameShortForm();
        }
        else if( _errorState != null  )
        {
            return _errorState.getErrorMessage();
        }
        return null;
    }


    /**
     * Picks one reason by heuristic order: empty, bad first character, contains a space, and
     * otherwise a generic message. For example, "1ab" gives "must begin with a letter" and "a b"
     * gives "cannot contain spaces".
     */
    private static String getShortErrorForNCName( String nonNCName )
    {
        if( nonNCName.length() == 0 )
        {
            return "cannot be empty";
        }
        char first = nonNCName.charAt( 0 );
        if( !XmlNameUtils.isNCNameStart( first ) )
        {
            return "must begin with a letter";
        }
        if( nonNCName.indexOf( ' ' ) != -1 )
        {
            return "cannot contain spaces";
        }
        return "must be alphanumeric";
    }

    public String toString()
    {
        return _name;
    }

    public String getLocalName()
    {
        return _localName;
    }

    public String getNamespaceName()
    {
        return _namespaceName;
    }

    public String getXMLName()
    {
        // Joins the stored prefix with the undecorated local part; prefix "ns" and local part
        // "_group_g" give "ns:g".
        return qualifyName(_namespaceName, getXMLLocalName());
    }

    public String getXMLLocalName()
    {
        // Strips each factory marker at most once, in this order.
        String name = _localName;

        if (name.startsWith(GROUP_PREFIX))
        {
            name = name.substring(GROUP_PREFIX.length());
        }
        if (name.startsWith(AGROUP_PREFIX))
        {
            name = name.substring(AGROUP_PREFIX.length());
        }
        // A leading underscore is removed for every code except ELEMENT, so an element named "_x"
        // keeps it.
        if (name.startsWith("_") && _schemaEquivalent!=SchemaEquivalent.ELEMENT)
        {
            name = name.substring(1);
        }
        // For example, "@id" becomes "id" here, and "#text" becomes "text" in the next step.
        if (name.startsWith("@"))
        {
            name = name.substring(1);
        }
        if (name.startsWith("#"))
        {
            name = name.substring(1);
        }

        return name;
    }
}
