package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DefinedInConfigFile;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;

/**
 * An instance of this type represents the base information of a NamedComponentType. Most of its information is
 * delegated to that NamedComponentType.
 */
public class BaseContent extends VirtualDadNodeAdapter implements DefinedInConfigFile
{
//----- DgetDadNode methods --------------------------------------------------------------

    /**
     * Returns the name of the construct represented by this node.
     */
    public Name getName()
    {
        return _name;
    }

    /**
     * A BaseContent has no defined type specification; always returns null.
     */
    public TypeSpecification getDefinedTypeSpecification()
    {
        return null;
    }

    /**
     * The effective type specification of the NamedComponentType.
     */
    public TypeSpecification getEffectiveTypeSpecification()
    {
        return _type.getEffectiveTypeSpecification();
    }

    public ComplexContentInterface dgetComplexContent(short usage)
    {
        return _type.dgetComplexContent(usage);
    }

    public BusinessObjectType dgetBOT()
    {
        return _type.dgetBOT();
    }

    public String dgetDefinedBOTName()
    {
        return _type.dgetDefinedBOTName();
    }

    public String dgetEffectiveBOTName()
    {
        return _type.dgetEffectiveBOTName();
    }

    /**
     * the NamedComponentType whose base information this is.
     */
    public NamedComponentType dgetDefiningNamedComponentType()
    {
        return _type;
    }

    /**
     * the schema equivalent of this dad node. A BaseContent may return either &lt;xsd:element&gt; or &lt;xsd:complexType&gt;.
     * depending on whether its type has specified a BOT name (in which case it is returned as &lt;xsd:element&gt;).
     */
    public int getSchemaEquivalentAsInt()
    {
        return _tse;
    }

    public DadNode getParentDadNode()
    {
        return _owner;
    }

    public FormatSpecifications dgetFormatSpecifications()
    {
        return _type.dgetFormatSpecifications();
    }

    /**
     * for interface compatability only. Returns OCCURS_ONCE.
     */
    public Occurrence getMaxOccurs()
    {
        return Occurrence.OCCURS_ONCE;
    }

    /**
     * for interface compatability only. Returns OCCURS_ONCE.
     */
    public Occurrence getMinOccurs()
    {
        return Occurrence.OCCURS_ONCE;
    }

    /**
     * the MDG of the NamedComponentType.
     */
    public MessageDefinitionGroup getDefiningGroup()
    {
        return _type.getDefiningGroup();
    }

    /**
     * simple content nodes do not contribute to XML namespace.
     */
    public String getNamespaceURI()
    {
        // In the simple content form (2), this node adds no namespace and returns the empty
        // string.
        return ((_tse == SchemaEquivalent.SIMPLE_CONTENT) ? "" : _type.getNamespaceURI());
    }

    /**
     * only the complex type form uses a qualified XML name.
     */
    public boolean useQualifiedXMLName()
    {
        return _tse == SchemaEquivalent.BASE_CONTENT;
    }

    // Returns _type.getDefaultValue
    public DefaultValue getDefaultValue()
    {
        return _type.getDefaultValue();
    }

    // returns _name.toString
    public String getNameAndTag()
    {
        return _name.toString();
    }

    /**
     * @return String a default description of the content of this object.
     */
    public String dgetDescriptionString()
    {
        String rtn;
        if (_type.dgetEffectiveBOTName() == null)
        {
            // With no effective BOT name the node stands for the shared base part of the type,
            // otherwise for the type's content.
            rtn = "Information which is common to all types of " + _type.getName().toString(); // TEXT
        }
        else
        {
            rtn = "Content of type " + _type.getName().toString(); //TEXT
        }
        return rtn;
    }

    public ConfigObject getDefiningConfigObject()
    {
        return getNamedComponentType();
    }

    public Project getProject()
    {
        return _owner.getProject();
    }

    public ConfigFile getDefiningConfigFile()
    {
        DefinedInConfigFile owningDef;
        // Owners not defined in a config file are asked for their defining object instead; a null
        // object gives a null file.
        if ( _owner instanceof DefinedInConfigFile) {
            owningDef = (DefinedInConfigFile)_owner;
        }
        else {
            owningDef = _owner.getDefiningConfigObject();
        }
        return (owningDef == null) ? null : owningDef.getDefiningConfigFile();
    }

//----- Constructor and other methods ---------------------------------------------------------------

    BaseContent(DadNode owner)
    {
        _owner = owner;
    }

    /**
     * Must be called before most getters, which delegate to the type. With no defined BOT name the
     * node is the complex type form (14) named, for example, "Address" plus "_Base" to give
     * "Address_Base"; otherwise it is simple content (2).
     */
    void setNamedComponentType(NamedComponentType nct)
    {
        _type = nct;
        if (_type.dgetDefinedBOTName() == null)
        {
            _tse = SchemaEquivalent.BASE_CONTENT;
            _name = new Name(_type.getName().toString() + "_Base");
        }
        else
        {
            _tse = SchemaEquivalent.SIMPLE_CONTENT;
            _name = Name.createSimpleContentName();
        }
    }

    public NamedComponentType getNamedComponentType()
    {
        return _type;
    }

    /**
     * Builds a fresh type specification naming the referenced type; if the owner's defined type
     * has no named reference, the named type is left without one.
     */
    public TypeSpecification getPseudoTypeSpecification()
    {
        TypeSpecification ts = new TypeSpecification();
        ts.applyDefaults();
        NamedType nt = new NamedType();
        nt.applyDefaults();
        ts.setNamedType(nt, null);
        String refereeName;
        if (_owner == _type)
        {
            refereeName = _type.getName().toString();
        }
        else
        {
            TypeSpecification ots = _owner.getDefinedTypeSpecification();
            NamedComponentTypeReference namedTypeReference = ots.getNamedTypeReference();
            if (namedTypeReference == null)
            {
                return ts;
            }
            refereeName = namedTypeReference.toString();
        }
        nt.setTypeReference(refereeName, null);
        return ts;
    }
//----- Private data members ---------------------------------------------------------------------------------------------

    private DadNode _owner;
    private Name _name;
    private NamedComponentType _type;
    private int _tse;

}
