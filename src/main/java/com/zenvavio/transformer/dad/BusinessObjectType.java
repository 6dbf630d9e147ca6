package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DefinedInConfigFile;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.JavaClassName;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.BusinessObjectTypeReference;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.BOTValueAdaptorUtils;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.util.Factory;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Definition of a type of business object (BOT) which can have values associated with it.
 * A primary BOT is linked to messages and MessageParts. These are also used by ConnectFields and other BOTs.
 * Secondary BOTS are used only by existing Primary and Secondary BOTs.
 */
public class BusinessObjectType
	extends ConfigObject
	implements HasDescription
	,	RootObject
{
	//==================================================================
	// fields
	//==================================================================

	private Description _description;
	private JavaClassName _valueClassName;
	private JavaClassName _literalConverterClassName;
	private boolean _secondaryBOT;
	private Name _name;
	private String _iconName;
	private String _fixedIconName;

	/**
	 * Textual description of the Business Object Type.
	 */
	@Override
	public Description getDescription()
	{
		return _description;
	}

	/**
	 * Textual description of the Business Object Type.
	 */
	@Override
	public void setDescription(Description aValue, ConfigUpdater originator)
	{
		Description existing = getDescription();

		_description = aValue;

		// The old value is read before assigning so listeners get both old and new values. -1
		// marks a single-valued field, not a list index.
		fireChangedNotification("Description", -1, existing, aValue, originator);
	}

	/**
	 * Class of runtime values represented by this BOT.
	 */
	public JavaClassName getValueClassName()
	{
		return _valueClassName;
	}

	/**
	 * Class of runtime values represented by this BOT.
	 */
	public void setValueClassName(JavaClassName aValue, ConfigUpdater originator)
	{
		JavaClassName existing = getValueClassName();

		_valueClassName = aValue;

		fireChangedNotification("ValueClassName", -1, existing, aValue, originator);
	}

	/**
	 * Class used to convert between DAD-Literal and BOT Values
	 */
	public JavaClassName getLiteralConverterClassName()
	{
		return _literalConverterClassName;
	}

	/**
	 * Class used to convert between DAD-Literal and BOT Values
	 */
	public void setLiteralConverterClassName(JavaClassName aValue, ConfigUpdater originator)
	{
		JavaClassName existing = getLiteralConverterClassName();

		_literalConverterClassName = aValue;

		fireChangedNotification("LiteralConverterClassName", -1, existing, aValue, originator);
	}

	/**
	 * True if this Business Object Type is only used by other BOTs.
	 */
	public boolean getSecondaryBOT()
	{
		return _secondaryBOT;
	}

	/**
	 * True if this Business Object Type is only used by other BOTs.
	 */
	public void setSecondaryBOT(boolean aValue, ConfigUpdater originator)
	{
		boolean existing = getSecondaryBOT();

		_secondaryBOT = aValue;

		// A boolean is boxed so the notification can carry the old and new values as objects.
		fireChangedNotification("SecondaryBOT", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
	}

	/**
	 * Unique name for this Business Object Type.
	 */
	@Override
	public Name getName()
	{
		return _name;
	}

	/**
	 * Unique name for this Business Object Type.
	 */
	@Override
	public void setName(Name aValue, ConfigUpdater originator)
	{
		Name existing = getName();

		_name = aValue;

		fireChangedNotification("name", -1, existing, aValue, originator);
	}

	/**
	 * Optional name of a 16x16 icon associated with this BOT to be displayed in user applications. 
	 * NB: The icon itself must be obtainable through an implementation specific mechanism.
	 */
	public String getIconName()
	{
		return _iconName;
	}

	/**
	 * Optional name of a 16x16 icon associated with this BOT to be displayed in user applications. 
	 * NB: The icon itself must be obtainable through an implementation specific mechanism.
	 */
	public void setIconName(String aValue, ConfigUpdater originator)
	{
		String existing = getIconName();

		_iconName = aValue;

		fireChangedNotification("iconName", -1, existing, aValue, originator);
	}

	/**
	 * Optional name of a 16x16 icon for this BOT which cannot be modified by the end user. Takes priority over the icon defined by iconName.
	 * NB: The icon itself must be obtainable through an implementation specific mechanism.
	 */
	public String getFixedIconName()
	{
		return _fixedIconName;
	}

	/**
	 * Optional name of a 16x16 icon for this BOT which cannot be modified by the end user. Takes priority over the icon defined by iconName.
	 * NB: The icon itself must be obtainable through an implementation specific mechanism.
	 */
	public void setFixedIconName(String aValue, ConfigUpdater originator)
	{
		String existing = getFixedIconName();

		_fixedIconName = aValue;

		fireChangedNotification("fixedIconName", -1, existing, aValue, originator);
	}


	//==================================================================
	// init, endConstruction
	//==================================================================
	/**
	 * Resets all fields to their default values.
	 */
	@Override
	public void init()
	{
		_description = null;
		_valueClassName = null;
		_literalConverterClassName = null;
		_secondaryBOT = false;
		_name = null;
		_iconName = null;
		_fixedIconName = null;
	}

	/**
	 * This method closes the construction of this object, <B>after</B> all child-objects have been added.
	 * One this method has completed, this object is now in the normal runtime state.
	 */
	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
		throws ConfigFileStructureException
	{
		super.endConstructionImpl(decoder, parent);

		// Runs after the superclass step and uses only this class's local descriptors, at the
		// offset the container gives.
		endConstruction(BusinessObjectTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), BusinessObjectTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
	}

	//------------------------------------------------------------------
	// Lazy Initialisation of static descriptors
	//------------------------------------------------------------------

	/**
	 * This class provides an effective way to support the lazy initialisation
	 * of BusinessObjectTypeDescriptors on the demand-pull principle.
	 * 
	 * BusinessObjectType.makeBusinessObjectTypeDescriptors() will be called on
	 * the 1st access to BusinessObjectTypeDescriptorsHolder.
	 **/
	private static class BusinessObjectTypeDescriptorsHolder
	{
		 // static final DescriptorsContainer means this only ever does work once
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER ;

		static
		{
			// Descriptors are built once, when the holder class is first used, and the JVM makes
			// that class initialisation thread-safe.
			DESCRIPTORS_CONTAINER = new DescriptorsContainer(BusinessObjectType.class, null, makeBusinessObjectTypeDescriptors(), null);
		}
	}

	/**
	 * Create the unordered list of defined BusinessObjectType descriptors.
	 * <p>
	 * It is called as a static initializer for
	 * BusinessObjectTypeDescriptorsHolder.DESCRIPTORS_CONTAINER; see
	 * getBusinessObjectTypeDescriptors().
	 * 
	 * @see #getBusinessObjectTypeDescriptors()
	 */
	private static Collection<XMLFieldDescriptor> makeBusinessObjectTypeDescriptors()
	{
		List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();

		// Each field has its own descriptor. The names match the strings passed to
		// fireChangedNotification, so a rename must change both.
		descriptors.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		descriptors.add(new XMLFieldDescriptor("ValueClassName", "tmd:JavaClassName", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		descriptors.add(new XMLFieldDescriptor("LiteralConverterClassName", "tmd:JavaClassName", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		descriptors.add(new XMLFieldDescriptor("SecondaryBOT", "xs:boolean", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		// Each field has its own descriptor. The names match the strings passed to
		// fireChangedNotification, so a rename must change both.
		descriptors.add(new XMLFieldDescriptor("name", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
		descriptors.add(new XMLFieldDescriptor("iconName", "xs:anyURI", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
		descriptors.add(new XMLFieldDescriptor("fixedIconName", "xs:anyURI", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
		
		return descriptors;
	}

	/**
	 * Get the ordered list of defined BusinessObjectType descriptors.
	 * <p>
	 * It uses a LAZY INITIALIZATION HOLDER CLASS for demand-pull lazy
	 * initialisation of the list.
	 * 
	 * @see BusinessObjectType#makeBusinessObjectTypeDescriptors()
	 */
	protected static OrderedXMLFieldDescriptors getBusinessObjectTypeDescriptors()
	{
		return BusinessObjectTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getBusinessObjectTypeDescriptors();
	}

	/**
	 * Collects the non-null simple-typed field values of this object.
	 */
	@Override
	protected ValidatedValue[] getFieldValuesOfTypeSimple()
	{
		// Starts from the superclass values. Null fields are left out, and SecondaryBOT, iconName
		// and fixedIconName are never added.
		Object	list = super.getFieldValuesOfTypeSimple();
		if(_description != null)
		{
			list = LazyList.add(list, _description);
		}
		if(_valueClassName != null)
		{
			list = LazyList.add(list, _valueClassName);
		}
		if(_literalConverterClassName != null)
		{
			list = LazyList.add(list, _literalConverterClassName);
		}
		if(_name != null)
		{
			list = LazyList.add(list, _name);
		}
		int size = LazyList.size(list);
		if(size == 0)
		{
			return ConfigObject.EMPTY_SIMPLE_ARRAY;
		}
		// LazyList may already hold the array type, and then it is returned as it is without
		// copying.
		if(list instanceof ValidatedValue[])
		{
			return (ValidatedValue[])list;
		}
		ValidatedValue[] values = new ValidatedValue[size];
		for(int i = 0; i < size; i++)
		{
			values[i] = (ValidatedValue)LazyList.get(list, i);
		}
		return values;
	}

	private DadNode _simpleDadNode = new SimpleDadNode();

	// The following constants are pre-defined Business Object Type (BOT) names.
	public static final String BINARY_BOT = "Binary";
	public static final String BOOLEAN_BOT = "Boolean";
	public static final String CODE_BOT = "Code";
	public static final String CURRENCY_BOT		= "Currency";
	public static final String DATE_BOT = "Date";
	public static final String DATETIME_BOT = "DateTime";
	public static final String DECIMAL_BOT = "Decimal";
	public static final String INTEGER_BOT = "Integer";
	public static final String STRING_BOT = "String";
	public static final String TIME_BOT = "Time";
	public static final String ANY_SIMPLE = "AnySimple";
	public static final String UNKNOWN = "Unknown";


	/**
	 * If overridden, MUST remain, as the first line, a call to super.
	 */
	@Override
	protected void buildDesignTime1PreChildren()
	{
		// Runs first so the base class has done its design-time build before this class resolves
		// its own classes.
		super.buildDesignTime1PreChildren();

		if(_literalConverterClassName != null)
		{
			// The project must be set before isValid or getJavaClass, as the class is resolved
			// against it.
			_literalConverterClassName.setProject(getProject());
			if(_literalConverterClassName.isValid())
			{
				try
				{
					// The converter is built only when the class name checks out as valid. If
					// creation fails, the class name is marked invalid with the failure message
					// and d_literalConverter keeps its earlier value.
					d_literalConverter = (Converter)Factory.createInstance(_literalConverterClassName.getJavaClass(), Converter.class);
					d_literalConverter.setProperties(this, Collections.emptyMap(), null);
				}
				catch(Factory.FactoryFailureException e)
				{
					_literalConverterClassName.setIsValid(false);
					_literalConverterClassName.setValidationMessage("Failed to create Literal Converter: " + e.getMessage());
				}
			}
		}

		if(_valueClassName != null)
		{
			_valueClassName.setProject(getProject());
			if(_valueClassName.isValid())
			{
				// A null adapter means no BOTValueAdapter is known for the class. The value class
				// name is then marked invalid and d_adapter stays null.
				d_adapter = BOTValueAdaptorUtils.getBOTValueAdapterForClass(_valueClassName.getJavaClass());
				if(d_adapter == null)
				{
					_valueClassName.setIsValid(false);
					_valueClassName.setValidationMessage("Unable to locate Value Adapter for class " + _valueClassName.getJavaClass());
				}
			}
		}
	}


	@Override
	public void applyDefaults()
	{
		// Needs _name set before it runs, since _name.toString() is called on it. Any earlier call
		// throws NullPointerException.
		_selfReference = new BusinessObjectTypeReference(this, _name.toString());
	}


	/**
	 * Value adapter resolved from _valueClassName during buildDesignTime1PreChildren().
	 */
	private BOTValueAdapter	d_adapter;
	private Converter				d_literalConverter;

	public final BOTValueAdapter	getBOTValueAdapter()
	{
		return d_adapter;
	}

	/**
	 * Only usable once d_adapter is set, by buildDesignTime1PreChildren or makeSelfReferencingBOT.
	 * Until then, or when no adapter was found for the value class, this throws
	 * NullPointerException.
	 */
	public final Class						getValueClass()
	{
		return d_adapter.getValueClass();
	}

	/**
	 * Return the instance used to Convert '<code>DAD XML</code>' to a runtime BOTValue.
	 */
	public final Converter			getConverterForLiteral()
	{
		return d_literalConverter;
	}

	/**
	 * Method to allow checking
	 * @param convBotName: name of BOT being searched for
	 * @return : boolean indicating whether this Primary BOT has a matching Secondary BOT with the same type name.
	 */
	public boolean hasMatchingSecondary(String convBotName) {

		BusinessObjectTypes bots = BusinessObjectTypes.getBusinessObjectTypes(this.getProject());
		// Only the secondary BOTs that the group lists for this BOT are checked, by exact name
		// match. The result is false when there are none.
		List<BusinessObjectType> secondaryBOTs = bots.getSecondaryBOTs(this);
		for(BusinessObjectType secondaryBOT : secondaryBOTs)
		{
			if(secondaryBOT.getName().strequals(convBotName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Return a DadNode representing this BOT.
	 */
	public final DadNode getSimpleDadNode()
	{
		return _simpleDadNode;
	}

	//------------------------------------------------------------------
	// Self-reference for pointing at this object arising from within this tree model.
	//------------------------------------------------------------------

	private BusinessObjectTypeReference _selfReference;

	public final BusinessObjectTypeReference getSelfReference()
	{
		return _selfReference;
	}


	//------------------------------------------------------------------
	// Utilities for obtaining related entities from elsewhere in the tree.
	//------------------------------------------------------------------
	public static BusinessObjectType getBusinessObjectTypeRunTime(Project project, String botName)
		throws ConfigFileStructureException
		,		ConfigFileContentException
	{
		ConfigObject configObject = project.getRunTimeObject(GroupName.BUSINESS_OBJECT_TYPES.toString(), botName);
		// This cast throws ClassCastException if the object found under that name is not a
		// BusinessObjectType.
		return (BusinessObjectType)configObject;
	}

	//------------------------------------------------------------------
	// Generating self-referencing BOTs as a result of ConnectField definitions.
	//------------------------------------------------------------------


	/**
	 * Create a self-referential BOT based upon its Value and Literal Converter classes.
	 * @param project		: read-only root of model tree
	 * @param name			: string name of BOT
	 * @param adapter		: instance of BOTValueAdaptor for the BOT valueClass;
	 * @param literalConvClassName : name of BOT literal Converter class; may be null.
	 * @param iconName		: name of BOT icon path; may be null
	 * @return new BusinessObjectType instance
	 */

	public static BusinessObjectType makeSelfReferencingBOT(Project project, String name, BOTValueAdapter adapter, String literalConvClassName, String iconName)
	{
		BusinessObjectType result = new BusinessObjectType();
		
		result.setName(new Name(name), null);
		// The value class name comes from the adapter, so a self-referencing BOT always names the
		// class its adapter serves.
		result._valueClassName = new JavaClassName(adapter.getValueClass().getName());
		if(literalConvClassName != null)
		{
			result._literalConverterClassName = new JavaClassName(literalConvClassName);
		}
		// These fields are set directly, not through their setters, so no change notification
		// fires for them. Setting d_adapter here means no design-time build is needed before
		// getValueClass works.
		result._selfReference = new BusinessObjectTypeReference(result, name);
		result.d_adapter = adapter;
		// The project is set after the name and reference and before the icon. setName and
		// setIconName are given a null originator.
		result.setProject(project);
		result.setIconName(iconName, null);
		
		return result;
	}
	
	/**
	 * DadNode view of this BOT as a single root node.
	 */
	public class SimpleDadNode
		extends VirtualDadNodeAdapter
		implements DefinedInConfigFile
	{

		@Override
		public Project getProject()
		{
			return BusinessObjectType.this.getProject();
		}

		@Override
		public int getSchemaEquivalentAsInt()
		{
			// A fixed schema-equivalent code for a BOT root node.
			return SchemaEquivalent.TYPE;
		}

		@Override
		public BusinessObjectType dgetBOT()
		{
			return BusinessObjectType.this;
		}

		@Override
		public String dgetDefinedBOTName()
		{
			return BusinessObjectType.this.getName().toString();
		}


		@Override
		public String dgetEffectiveBOTName()
		{
			return BusinessObjectType.this.getName().toString();
		}


		@Override
		public Converter dgetConverter()
		{
			return BusinessObjectType.this.getConverterForLiteral();
		}


		@Override
		public MessageDefinitionGroup getDefiningGroup()
		{
			// A BOT node is not defined inside any message definition group.
			return null;
		}


		@Override
		public ConfigObject getDefiningConfigObject()
		{
			return BusinessObjectType.this;
		}


		@Override
		public Name getName()
		{
			return BusinessObjectType.this.getName();
		}


		@Override
		public DadNode getParentDadNode()
		{
			 // must be root
			return null;
		}


		@Override
		public Occurrence getMaxOccurs()
		{
			return Occurrence.OCCURS_ONCE;
		}


		@Override
		public Occurrence getMinOccurs()
		{
			return Occurrence.OCCURS_ONCE;
		}


		@Override
		public ConfigFile getDefiningConfigFile()
		{
			return BusinessObjectType.this.getConfigFile();
		}
	}

	@Override
	public String getCanonicalConfigFileName()
	{
		return ConfigFileNamerUtils.getConfigFileNameForNonGroupRelated(this, GroupName.BUSINESS_OBJECT_TYPES);
	}
}
