/*
 * Models a message definition group as a configuration object that holds nested parser,
 * content-factory and type-identification children, plus three name-based references (importer,
 * template, external object definition), all declared through XML field descriptors. At
 * design-time build it resolves an optional template base chain and rejects cycles. It loads a
 * property-definition template from a classpath resource and layers the group's own properties
 * over the base's. From the effective properties it derives the target namespace, the XML/JSON
 * group type and implicit xsd, xml and json namespace references. At run time it lazily builds
 * two-way maps between groups, prefixes and namespace URIs by recursively walking namespace
 * references, and it uses the type-identification child to pick a message definition from message
 * content. The property accessors read the map produced by the design-time build, and
 * setActualProperty refuses to run until the reference state says that build has completed.
 */
package com.zenvavio.transformer.dad;

import com.ellaria.translator.dad.TNSIndividuallyDefined;
import com.ellaria.translator.dad.TNSInherited;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.XmlBlock;
import com.zenvavio.transformer.dad.simpletypes.XmlNameForm;
import com.zenvavio.transformer.dad.smartreferences.ExternalObjectManagerDefinitionReference;
import com.zenvavio.transformer.dad.smartreferences.MDGTemplateReference;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.MessageImporterInfoReference;
import com.zenvavio.transformer.externalobjects.ExternalObjectManager;
import com.zenvavio.transformer.mom.DefaultExceptionAnnotator;
import com.zenvavio.transformer.mom.ExceptionAnnotator;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.MessageTypeIdentifier;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.tbeans.swift.SwiftExceptionAnnotator;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.NamespaceBindings;
import com.zenvavio.transformer.util.NestedMapElement;
import com.zenvavio.util.FileUtils;
import com.zenvavio.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.xml.sax.helpers.AttributesImpl;

public class MessageDefinitionGroup extends DefinitionGroup
{

	/* top level structure */

	public DefaultParser getDefaultParser()
	{
		return _defaultParser;
	}

	/**
	 * Finishes the previous child before replacing it, attaches the new child under the same field
	 * name the descriptors use, and fires a change notification with index -1 carrying both the
	 * old and new values; passing null only detaches the old child.
	 */
	public void setDefaultParser(DefaultParser aValue, ConfigUpdater originator)
	{
		DefaultParser existing = getDefaultParser();
		if (existing != null)
			existing.finished();
		_defaultParser = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "DefaultParser");
			setChildState(aValue);
		}
		fireChangedNotification("DefaultParser", -1, existing, aValue, originator);
	}

	public DefaultParser getDefaultParserComplex()
	{
		return _defaultParserComplex;
	}

	/**
	 * Follows the same replace, attach and notify sequence as setDefaultParser, keyed by the field
	 * name "DefaultParserComplex".
	 */
	public void setDefaultParserComplex(DefaultParser aValue, ConfigUpdater originator)
	{
		DefaultParser existing = getDefaultParserComplex();
		if (existing != null)
			existing.finished();
		_defaultParserComplex = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "DefaultParserComplex");
			setChildState(aValue);
		}
		fireChangedNotification("DefaultParserComplex", -1, existing, aValue, originator);
	}

	public DefaultParser getDefaultParserMessage()
	{
		return _defaultParserMessage;
	}

	/**
	 * Follows the same replace, attach and notify sequence as setDefaultParser, keyed by
	 * "DefaultParserMessage".
	 */
	public void setDefaultParserMessage(DefaultParser aValue, ConfigUpdater originator)
	{
		DefaultParser existing = getDefaultParserMessage();
		if (existing != null)
			existing.finished();
		_defaultParserMessage = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "DefaultParserMessage");
			setChildState(aValue);
		}
		fireChangedNotification("DefaultParserMessage", -1, existing, aValue, originator);
	}
	
	public MessageContentFactoryInvocation getMessageContentFactoryInvocation()
	{
		return _messageContentFactoryInvocation;
	}

	/**
	 * Follows the same replace, attach and notify sequence as setDefaultParser for the optional
	 * content factory child.
	 */
	public void setMessageContentFactoryInvocation(MessageContentFactoryInvocation aValue, ConfigUpdater originator)
	{
		MessageContentFactoryInvocation existing = getMessageContentFactoryInvocation();
		if (existing != null)
			existing.finished();
		_messageContentFactoryInvocation = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "MessageContentFactoryInvocation");
			setChildState(aValue);
		}
		fireChangedNotification("MessageContentFactoryInvocation", -1, existing, aValue, originator);
	}

	public MessageTypeIdentification getMessageTypeIdentification()
	{
		return _messageTypeIdentification;
	}

	/**
	 * Follows the same replace, attach and notify sequence for the type-identification child,
	 * which buildDesignTime1PostChildren and the message lookup methods dereference without a null
	 * check.
	 */
	public void setMessageTypeIdentification(MessageTypeIdentification aValue, ConfigUpdater originator)
	{
		MessageTypeIdentification existing = getMessageTypeIdentification();
		if (existing != null)
			existing.finished();
		_messageTypeIdentification = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "MessageTypeIdentification");
			setChildState(aValue);
		}
		fireChangedNotification("MessageTypeIdentification", -1, existing, aValue, originator);
	}

	public MessageImporterInfoReference getImporterReference()
	{
		return _importerReference;
	}

	public void setImporterReference(MessageImporterInfoReference aValue, ConfigUpdater originator)
	{
		// Precondition: the reference must already be owned by this group. References get
		// setReferenceState rather than setChildState, and the notification uses the XML attribute
		// name "importer" rather than the Java field name.
		assert aValue == null || aValue.getContainingObject() == this;
		MessageImporterInfoReference existing = getImporterReference();
		if (existing != null)
			existing.finished();
		_importerReference = aValue;
		setReferenceState(aValue);
		fireChangedNotification("importer", -1, existing, aValue, originator);
	}

	/**
	 * Wraps a name in a reference owned by this group; a null name clears the field through the
	 * same setter.
	 */
	public void setImporterReference(String aName, ConfigUpdater originator)
	{
		MessageImporterInfoReference ref = null;
		if (aName != null)
			ref = new MessageImporterInfoReference(this, aName);
		setImporterReference(ref, originator);
	}

	public MDGTemplateReference getTemplateReference()
	{
		return _templateReference;
	}

	public void setTemplateReference(MDGTemplateReference aValue, ConfigUpdater originator)
	{
		// The template reference is also what getBaseReference returns, so setting or clearing it
		// decides whether the next design-time build looks for a base group.
		assert aValue == null || aValue.getContainingObject() == this;
		MDGTemplateReference existing = getTemplateReference();
		if (existing != null)
			existing.finished();
		_templateReference = aValue;
		setReferenceState(aValue);
		fireChangedNotification("template", -1, existing, aValue, originator);
	}

	/**
	 * A null name clears the template, so the next build treats the group as having no base.
	 */
	public void setTemplateReference(String aName, ConfigUpdater originator)
	{
		MDGTemplateReference ref = null;
		if (aName != null)
			ref = new MDGTemplateReference(this, aName);
		setTemplateReference(ref, originator);
	}

	public ExternalObjectManagerDefinitionReference getExternalObjectDefinitionReference()
	{
		return _externalObjectDefinitionReference;
	}

	public void setExternalObjectDefinitionReference(ExternalObjectManagerDefinitionReference aValue,
			ConfigUpdater originator)
	{
		// Same ownership precondition as the other reference setters; the notification name is
		// "externalObjectDefinition".
		assert aValue == null || aValue.getContainingObject() == this;
		ExternalObjectManagerDefinitionReference existing = getExternalObjectDefinitionReference();
		if (existing != null)
			existing.finished();
		_externalObjectDefinitionReference = aValue;
		setReferenceState(aValue);
		fireChangedNotification("externalObjectDefinition", -1, existing, aValue, originator);
	}

	/**
	 * A null name clears the reference; dgetExternalObjectManagerDefinitionReference then falls
	 * back to the base group's value.
	 */
	public void setExternalObjectDefinitionReference(String aName, ConfigUpdater originator)
	{
		ExternalObjectManagerDefinitionReference ref = null;
		if (aName != null)
			ref = new ExternalObjectManagerDefinitionReference(this, aName);
		setExternalObjectDefinitionReference(ref, originator);
	}

	/* initialization of fields */

	@Override
	public void init()
	{
		// Resets only the eight descriptor-backed fields; the design-time fields are cleared by
		// unbuildDesignTime instead.
		super.init();
		_defaultParser = null;
		_defaultParserComplex = null;
		_defaultParserMessage = null;
		_messageContentFactoryInvocation = null;
		_messageTypeIdentification = null;
		_importerReference = null;
		_templateReference = null;
		_externalObjectDefinitionReference = null;
	}

	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder reader, ConfigDecodable parent)
			throws ConfigFileStructureException
	{
		// The superclass finishes its own descriptors first; this call then covers only this
		// class's local descriptors, starting at their offset within the combined list.
		super.endConstructionImpl(reader, parent);
		ConfigObject.endConstruction(MessageDefinitionGroupDescriptorsHolder.DESCRIPTORS_CONTAINER
				.getLocalDescriptors(),
				MessageDefinitionGroupDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false,
				this);
	}

	/* static descriptor fields */

	private static class MessageDefinitionGroupDescriptorsHolder
	{
		/**
		 * Holder-class idiom, so the container is built on first access; it combines the
		 * DefinitionGroup descriptors with the local list below.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
				MessageDefinitionGroup.class,
				DefinitionGroup.getDefinitionGroupDescriptors(),
				makeMessageDefinitionGroupDescriptors(),
				null);
	}

	/**
	 * DefaultParser and MessageTypeIdentification are the two entries given 1, 1, and
	 * buildDesignTime1PostChildren dereferences exactly those two without null checks, while the
	 * entries given 0, 1 are null-checked there. The three parser fields share the element type
	 * tmd:DefaultParser and differ only by field name. The last three entries use attribute
	 * representation and match the reference setters.
	 */
	private static Collection<XMLFieldDescriptor> makeMessageDefinitionGroupDescriptors()
	{
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		l.add(new XMLFieldDescriptor("DefaultParser", "tmd:DefaultParser", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("DefaultParserComplex", "tmd:DefaultParser", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		l.add(new XMLFieldDescriptor("DefaultParserMessage", "tmd:DefaultParser", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		l.add(new XMLFieldDescriptor("MessageContentFactoryInvocation", "tmd:MessageContentFactoryInvocation", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		l.add(new XMLFieldDescriptor("MessageTypeIdentification", "tmd:MessageTypeIdentification", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("importer", "tmd:MessageImporterInfoReference", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
		l.add(new XMLFieldDescriptor("template", "tmd:MDGTemplateReference", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
		l.add(new XMLFieldDescriptor("externalObjectDefinition", "tmd:ExternalObjectManagerDefinitionReference", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
		return l;
	}

	protected static OrderedXMLFieldDescriptors getMessageDefinitionGroupDescriptors()
	{
		return MessageDefinitionGroupDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getMessageDefinitionGroupDescriptors();
	}

	/* extractors implementation */

	@Override
	protected ConfigObject[] getFieldValuesOfTypeNested()
	{
		// Starts from the superclass result and appends non-null children in declaration order, so
		// inherited children come first. If nothing is added and the value is still a ConfigObject
		// array, that array is returned as is; otherwise the elements are copied into a new array
		// of the LazyList size.
		Object list = super.getFieldValuesOfTypeNested();

		if (_defaultParser != null)
			list = LazyList.add(list, _defaultParser);
		
		if (_defaultParserComplex != null)
			list = LazyList.add(list, _defaultParserComplex);
				
		if (_defaultParserMessage != null)
			list = LazyList.add(list, _defaultParserMessage);		

		if (_messageContentFactoryInvocation != null)
			list = LazyList.add(list, _messageContentFactoryInvocation);

		if (_messageTypeIdentification != null)
			list = LazyList.add(list, _messageTypeIdentification);

		// An empty result returns the shared empty constant rather than allocating a new array.
		int size = LazyList.size(list);
		if (size == 0)
			return EMPTY_NESTEDOBJ_ARRAY;
		if (list instanceof ConfigObject[])
			return (ConfigObject[]) list;
		ConfigObject[] a = new ConfigObject[size];
		for (int i = 0; i < size; ++i)
			a[i] = (ConfigObject) LazyList.get(list, i);

		return a;
	}

	@Override
	protected SmartReference[] getFieldValuesOfTypeSmartReference()
	{
		// Same accumulation as getFieldValuesOfTypeNested, for the three references, appended
		// after the superclass's references.
		Object list = super.getFieldValuesOfTypeSmartReference();

		if (_importerReference != null)
			list = LazyList.add(list, _importerReference);

		if (_templateReference != null)
			list = LazyList.add(list, _templateReference);

		if (_externalObjectDefinitionReference != null)
			list = LazyList.add(list, _externalObjectDefinitionReference);

		int size = LazyList.size(list);
		if (size == 0)
			return EMPTY_SMARTREF_ARRAY;
		if (list instanceof SmartReference[])
			return (SmartReference[]) list;
		SmartReference[] a = new SmartReference[size];
		for (int i = 0; i < size; ++i)
			a[i] = (SmartReference) LazyList.get(list, i);

		return a;
	}

	/**
	 * The first constructor value is the display text that is also stored in the GroupType
	 * property; the second is a format tag, which is null for NONE.
	 */
	public static enum MdgGroupType
	{
		NONE("- NONE -", null),
		XML("XML", "XSD"),
		JSON("JSON", "JSON");

		private final String name;
		private final String format;

		MdgGroupType(String name, String format)
		{
			this.name = name;
			this.format = format;
		}

		/**
		 * Matches the display text case-insensitively, so "xml" gives XML and "- none -" gives
		 * NONE. An unknown value throws IllegalArgumentException, and so does null, because
		 * equalsIgnoreCase(null) is false for every constant.
		 */
		public static MdgGroupType getType(String value)
		{
			return Arrays.stream(MdgGroupType.values())
					.filter(type -> type.asString().equalsIgnoreCase(value))
					.findAny()
					.orElseThrow(() -> new IllegalArgumentException("No such MDG_GroupType: " + value));
		}

		public String asString()
		{
			return name;
		}

		public String getFormat()
		{
			return format;
		}
	}

	/**
	 * Descriptor-backed state, set through the setters above and serialized by the descriptors;
	 * the dget methods fall back to the base group when some of these are null.
	 */
	private DefaultParser _defaultParser;
	private DefaultParser _defaultParserComplex;
	private DefaultParser _defaultParserMessage;
	private MessageContentFactoryInvocation _messageContentFactoryInvocation;
	private MessageTypeIdentification _messageTypeIdentification;
	private MessageImporterInfoReference _importerReference;
	private MDGTemplateReference _templateReference;
	private ExternalObjectManagerDefinitionReference _externalObjectDefinitionReference;

	// /////////////////////////////////////
	// Exception Code Scheme Property Values
	// /////////////////////////////////////
	public static final int REPORT_NONE = 0;
	/**
	 * REPORT_NONE and this value are the two keys of _annotatorMap; any other stored scheme value
	 * falls back to the default annotator.
	 */
	public static final int REPORT_SWIFT = 1;

	// /////////////////////////////////////
	// Property Names
	// /////////////////////////////////////
	public static final String TARGET_NAMESPACE_PROPNAME = "TargetNamespace";
	/**
	 * These names are looked up in the property map built from the properties template resource,
	 * so each one must match a property name in that resource.
	 */
	public static final String ELEMENT_FORM_DEFAULT_PROPNAME = "ElementFormDefault";
	public static final String ATTRIBUTE_FORM_DEFAULT_PROPNAME = "AttributeFormDefault";
	public static final String EXPLICIT_NS_QUAL_PROPNAME = "UseExplicitNamespaceQualification";
	public static final String CONSOLIDATE_NS_PROPNAME = "ConsolidateNamespaceDeclarations";
	public static final String FINAL_DEFAULT_PROPNAME = "FinalDefault";
	public static final String BLOCK_DEFAULT_PROPNAME = "BlockDefault";
	public static final String XML_ENCODING_PROPNAME = "XMLEncoding";
	public static final String GROUP_TYPE_PROPNAME = "GroupType";
	public static final String LINE_SEPARATOR_PROPNAME = "LineSeparator";
	public static final String EX_SCHEME_PROPNAME = "MomNodeExceptionCodeScheme";
	public static final String DISPLAY_DESC_AS_TAG = "DisplayDescriptionAsTag";

	/**
	 * Sentinel stored in the TargetNamespace property to mean no namespace;
	 * buildDesignTime1PostChildren turns it into "", and hasMTI compares against the same text.
	 */
	public static final String NO_TARGET_NAMESPACE = "- NONE -";

	@Override
	protected boolean suppressRepeatedRefereeChangedNotifications()
	{
		return true;
	}

	/* tree built for this model */

	@Override
	public MessageDefinitionGroup getInputMDG()
	{
		// The group serves as both the input and the output group for itself.
		return this;
	}

	@Override
	public MessageDefinitionGroup getOutputMDG()
	{
		return this;
	}

	public MessageDefinitionGroupReference getBaseReference()
	{
		// The base is defined solely by the template attribute.
		return _templateReference;
	}

	public MessageDefinitionGroup dgetBase()
	{
		// Resolved base group; instantiateBase is the only place it is set from a reference, and
		// it is null before a build, when no template is given, when the template does not
		// resolve, or after a cycle was found.
		return d_baseMDG;
	}

	public MessageImporterInfoReference dgetMessageImporterInfoReference()
	{
		// Walks up the base chain and returns the first importer reference found. For a chain A to
		// B to C where only C sets it, A returns C's reference; if no group in the chain sets one,
		// the result is null.
		return Objects.nonNull(_importerReference) ?
				_importerReference :
				Objects.nonNull(d_baseMDG) ?
						d_baseMDG.dgetMessageImporterInfoReference() :
						null;
	}

	public ExternalObjectManagerDefinitionReference dgetExternalObjectManagerDefinitionReference()
	{
		// Same upward walk as dgetMessageImporterInfoReference, for the external object definition
		// reference.
		return Objects.nonNull(_externalObjectDefinitionReference) ?
				_externalObjectDefinitionReference :
				Objects.nonNull(d_baseMDG) ?
						d_baseMDG.dgetExternalObjectManagerDefinitionReference() :
						null;
	}

	public ExternalObjectManager dgetExternalObjectManager()
	{
		// Returns null if there is no reference in the chain or if the reference does not resolve
		// to an object.
		ExternalObjectManagerDefinitionReference ref = dgetExternalObjectManagerDefinitionReference();
		if (ref != null) {
			ExternalObjectManagerDefinition eomd = (ExternalObjectManagerDefinition) ref.getObject();
			if (eomd != null)
				return eomd.dgetEternalObjectManager();
		}
		return null;
	}

	@Override
	protected DefinitionGroup getBaseGroupForConverters()
	{
		// Converters see the resolved base, or null when no base resolved.
		return d_baseMDG;
	}

	public boolean isDescendedFrom(MessageDefinitionGroup base)
	{
		// Strict ancestry test. For A based on B based on C, A.isDescendedFrom(C) is true,
		// A.isDescendedFrom(A) is false, and a null argument walks to the end of the chain and
		// returns false.
		if (base == this)
			return false;
		MessageDefinitionGroup temp = d_baseMDG;
		while (temp != null && temp != base)
			temp = temp.dgetBase();
		return temp != null;
	}

	public boolean isBasedOn(MessageDefinitionGroup mdg)
	{
		// Inclusive variant: a group counts as based on itself. Inside the loop base is never
		// null, so a null argument returns false.
		if (this == mdg)
			return true;
		for (MessageDefinitionGroup base = d_baseMDG; base != null; base = base.d_baseMDG)
			if (base == mdg)
				return true;
		return false;
	}

	/* report if non-primitive problems that build found */

	@Override
	public void reportNonPrimitiveProblems(ErrorReportRecursion recursion)
	{
	}

	/* design-time structures built for this model */

	private MessageDefinitionGroup d_baseMDG = null;
	/**
	 * Derived design-time state, populated by the build methods and cleared by unbuildDesignTime
	 * and clearXMLNamespace. d_ns holds the raw effective target namespace, with "" meaning none;
	 * the two boolean flags decide whether getTargetNamespace hides it.
	 */
	private NamespaceReference d_xsdReference = null;
	private NamespaceReference d_inbuiltXmlReference = null;
	private NamespaceReference d_inbuiltJsonReference = null;
	private PropertyDefinitionSet d_propertyDefinitions = null;

	private NamespaceBindings d_namespaceBindings;
	private String d_schemaLocation;
	private AttributesImpl d_fakeNamespaceAtts;
	private XmlNameForm d_elementFormDefault;
	private XmlNameForm d_attributeFormDefault;
	private Map<MessageDefinitionGroup, String> d_mdgToNsPrefixMap;
	private Map<MessageDefinitionGroup, String> d_mdgToNsUriMap;
	private Map<String, MessageDefinitionGroup> d_nsPrefixToMdgMap;
	private Map<String, MessageDefinitionGroup> d_nsUriToMdgMap;
	private MdgGroupType d_mdgGroupType;
	private boolean d_hasInheritedNamespace;
	private TNSInherited d_inheritedNamespace;
	private boolean d_hasNamespaceDefinedByMessage;
	private TNSIndividuallyDefined d_namespaceDefinedByMessage;
	private String d_ns;

	/* tear down fields used at design time */

	@Override
	protected void unbuildDesignTime()
	{
		// The group type resets to NONE rather than null, and the two chameleon flags are cleared
		// so getTargetNamespace and dHasChameleonNamespace stop reporting them. Property
		// definitions are finished before being dropped, and the superclass teardown runs last.
		d_mdgGroupType = MdgGroupType.NONE;
		d_hasInheritedNamespace = false;
		d_hasNamespaceDefinedByMessage = false;
		d_ns = null;

		d_baseMDG = null;
		clearXMLNamespace();
		d_xsdReference = null;
		d_inbuiltXmlReference = null;
		d_inbuiltJsonReference = null;
		if (d_propertyDefinitions != null)
			d_propertyDefinitions.finished();
		d_propertyDefinitions = null;
		super.unbuildDesignTime();
	}

	/* functions called by engine to build design-time data */

	private List<MessageDefinitionGroup> _templates = null;
	private String _templatesError = null;

	@Override
	protected void buildDesignTime1PreChildren()
	{
		// Clearing the base first means a removed template attribute leaves no stale base. The
		// base is resolved before the superclass pre-children step, and _templates is reset
		// afterwards so the next build starts a fresh cycle check.
		d_baseMDG = null;

		if (getBaseReference() != null) {
			_templatesError = instantiateBase();
			_templates = null;
		}

		super.buildDesignTime1PreChildren();

		// build properties symbol tables
		InputStream in = ProjectProperties.class
				.getResourceAsStream("/com/zenvavio/transformer/templates/MessageDefinitionGroupProperties.xml");
		try {
			// readLine drops line terminators, and the lines are concatenated without a separator,
			// so the XML is parsed as one long line.
			StringBuilder fileContents = new StringBuilder();

			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = br.readLine()) != null)
				fileContents.append(line);

			br.close();

			// The parsed set is used only to produce the group's own copy through cloneSelf; the
			// project is then set on that copy.
			PropertyDefinitionSet p = new PropertyDefinitionSet();
			p.setFromXML("PropertiesTemplate", fileContents.toString());
			d_propertyDefinitions = (PropertyDefinitionSet) p.cloneSelf();
			d_propertyDefinitions.setProject(getProject());

			// For a group outside any group folder, or in one whose inheritance level is CONCRETE,
			// the default target namespace becomes the group's own name; for example, a group
			// "Orders" defaults to "Orders". In every other case the default meta-property is
			// removed, so there is no default.
			PropertyDefinition tnsDef = d_propertyDefinitions.getPropertyDefinition(TARGET_NAMESPACE_PROPNAME);
			Property defaultTns = tnsDef.getDefaultProperty();
			ConfigFileGroup cfg = ConfigFileGroup.configFileGroupForPropertiesObject(this);
			if (cfg == null || cfg.getDefinition().getInheritanceProvisionLevel()
					== ConfigFileGroupDefinition.InheritanceLevel.CONCRETE) {
				defaultTns.setValue(getName().toString(), null);
			}
			else {
				tnsDef.removeMetaProperty(defaultTns, null);
			}
			d_propertyDefinitions.instantiateAllReferences();
		} catch (Exception e) {
			// Runtime exceptions are rethrown unchanged; checked ones, such as I/O failures while
			// reading the resource, are wrapped in RuntimeException.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException(e);
		}
	}

	/**
	 * Falls back by exactly one level: the group's own child if present, otherwise the base's own
	 * child, not the base's effective one; null when neither exists.
	 */
	public DefaultParser dgetEffectiveDefaultParserComplex()
	{
		DefaultParser dp = getDefaultParserComplex();
		return Objects.isNull(dp) && Objects.nonNull(d_baseMDG) ?
				d_baseMDG.getDefaultParserComplex() :
				dp;
	}
	
	/**
	 * Same one-level fallback as dgetEffectiveDefaultParserComplex, for the message parser.
	 */
	public DefaultParser dgetEffectiveDefaultParserMessage()
	{
		DefaultParser dp = getDefaultParserMessage();
		return Objects.isNull(dp) && Objects.nonNull(d_baseMDG) ?
				d_baseMDG.getDefaultParserMessage() :
				dp;
	}
	
	/**
	 * Same one-level fallback, for the content factory invocation.
	 */
	public MessageContentFactoryInvocation dgetEffectiveMessageContentFactoryInvocation()
	{
		MessageContentFactoryInvocation mcf = getMessageContentFactoryInvocation();
		return Objects.isNull(mcf) && Objects.nonNull(d_baseMDG) ?
				d_baseMDG.getMessageContentFactoryInvocation() :
				mcf;
	}

	@Override
	protected void buildDesignTime1PostChildren()
	{
		// Without a template, each child builds its property set with no parent, and the group's
		// properties come only from its definitions. The two mandatory children are dereferenced
		// unconditionally; the optional ones are checked.
		if (getBaseReference() == null) {
			_defaultParser.makePropertySet((DefaultParser) null);
			if (_defaultParserComplex != null) {
				_defaultParserComplex.makePropertySet((DefaultParser) null);
			}
			if (_defaultParserMessage != null) {
				_defaultParserMessage.makePropertySet((DefaultParser) null);
			}
			if (_messageContentFactoryInvocation != null)
				_messageContentFactoryInvocation.makePropertySet((MessageContentFactoryInvocation) null);			
			_messageTypeIdentification.makePropertySet((MessageTypeIdentification) null);
			makePropertySet(d_propertyDefinitions);
		}
		else if (d_baseMDG != null) {
			makeActionExceptionSet(d_baseMDG.getActionExceptionSet());
			_defaultParser.makePropertySet(d_baseMDG._defaultParser);
			if (_defaultParserComplex != null) {
				_defaultParserComplex.makePropertySet(d_baseMDG.dgetEffectiveDefaultParserComplex());
			}
			if (_defaultParserMessage != null) {
				_defaultParserMessage.makePropertySet(d_baseMDG.dgetEffectiveDefaultParserMessage());
			}
			if (_messageContentFactoryInvocation != null)
				_messageContentFactoryInvocation
					.makePropertySet(d_baseMDG.dgetEffectiveMessageContentFactoryInvocation());
						
			_messageTypeIdentification.makePropertySet(d_baseMDG._messageTypeIdentification);
			makePropertySet(new PropertyDefinitionSet[] { d_propertyDefinitions }, new PropertyValueSet[] { d_baseMDG });
		}

		// establish the target namespace and whether it is inherited or defined
		// by the message (this is used by getTargetNamespace())
		d_ns = (String) getEffectivePropertyValue(TARGET_NAMESPACE_PROPNAME);
		// check for empty string or special value meaning no namespace...
		if (d_ns == null || d_ns.equals(NO_TARGET_NAMESPACE))
			d_ns = "";
		else {
			// check for chameleon namespaces or inherited namespaces
			if (TNSIndividuallyDefined.exists(d_ns)) {
				// A target namespace matching one of the TNSIndividuallyDefined values marks a
				// per-message chameleon namespace, and one matching TNSInherited marks an
				// inherited one. Either flag makes getTargetNamespace return null while d_ns keeps
				// the raw value.
				d_hasNamespaceDefinedByMessage = true;
				d_namespaceDefinedByMessage = TNSIndividuallyDefined.valueOfNamespace(d_ns);
			}
			else if (TNSInherited.exists(d_ns)) {
				d_hasInheritedNamespace = true;
				d_inheritedNamespace = TNSInherited.valueOfNamespace(d_ns);
			}
		}
		// Ensure that the ExternalObjectManagerDefinition has its references
		// instantiated
		if (_externalObjectDefinitionReference != null) {
			// The definition's references are instantiated here so that dgetExternalObjectManager
			// can resolve it later.
			ExternalObjectManagerDefinition eomd = (ExternalObjectManagerDefinition) _externalObjectDefinitionReference
					.getObject();
			if (eomd != null)
				eomd.instantiateAllReferences();
		}

		// Set group type (effective property value possibly inherited)
		OptionPropertyValue pValue = (OptionPropertyValue) getEffectivePropertyValue(GROUP_TYPE_PROPNAME);
		// A missing property leaves the type null, not NONE, so isXML and isJSON are both false. A
		// stored value that matches no constant throws from getType.
		d_mdgGroupType = (pValue == null) ? null : MdgGroupType.getType(pValue.getValue());

		// initialize non-primitive fields
		d_namespaceBindings = null;
		// These caches are rebuilt lazily from the new property values by the first accessor that
		// needs them.
		d_fakeNamespaceAtts = null;
		d_schemaLocation = null;
		d_elementFormDefault = null;
		d_attributeFormDefault = null;
		d_mdgToNsPrefixMap = null;
		d_mdgToNsUriMap = null;
		d_nsPrefixToMdgMap = null;
		d_nsUriToMdgMap = null;
		super.buildDesignTime1PostChildren();

		// XML groups get implicit references to the groups named "W3C_SchemaForSchemas" and
		// "InbuiltXml" under the prefixes xsd and xml, unless the group declares that prefix
		// itself. For example, a group that declares "xsd" gets only the implicit xml reference,
		// so getEffectiveNamespaceReferenceCount grows by one.
		if (isXML()) {
			// create an xsd:NamespaceReference if not specifically defined in the
			// MessageDefinitionGroup
			if (d_xsdReference == null && !hasNamespaceReferenceWithPrefix("xsd")) {
				d_xsdReference = new NamespaceReference();
				d_xsdReference.setProject(getProject());
				d_xsdReference.setGroupReference("W3C_SchemaForSchemas", null);
				d_xsdReference.setNamespacePrefix(new Name("xsd"), null);
			}

			// create an xml:NamespaceReference if not specifically defined in the
			// MessageDefinitionGroup
			if (d_inbuiltXmlReference == null && !hasNamespaceReferenceWithPrefix("xml")) {
				d_inbuiltXmlReference = new NamespaceReference();
				d_inbuiltXmlReference.setProject(getProject());
				d_inbuiltXmlReference.setGroupReference("InbuiltXml", null);
				d_inbuiltXmlReference.setNamespacePrefix(new Name("xml"), null);
			}
		}
		else {
			// remove any xsd:NamespaceReference if it is inbuilt but now redundant
			if (d_xsdReference != null)
				d_xsdReference = null;

			// remove any xml:NamespaceReference if it is inbuilt but now redundant
			if (d_inbuiltXmlReference != null)
				d_inbuiltXmlReference = null;
		}

		// JSON groups get an implicit "InbuiltJson" reference under the prefix json. Groups that
		// are neither type end with none of the three implicit references.
		if (isJSON()) {
			// create an json:NamespaceReference if not specifically defined in the
			// MessageDefinitionGroup
			if (d_inbuiltJsonReference == null && !hasNamespaceReferenceWithPrefix("json")) {
				d_inbuiltJsonReference = new NamespaceReference();
				d_inbuiltJsonReference.setProject(getProject());
				d_inbuiltJsonReference.setGroupReference("InbuiltJson", null);
				d_inbuiltJsonReference.setNamespacePrefix(new Name("json"), null);
			}
		}
		else {
			// remove any json:NamespaceReference if it is inbuilt but now redundant
			if (d_inbuiltJsonReference != null)
				d_inbuiltJsonReference = null;
		}
	}

	@Override
	protected void buildDesignTime2PostChildren()
	{
		// After the superclass step, a non-null encoding that the platform does not support, or
		// whose name is illegal, marks the XMLEncoding property unusable with a message, resets
		// child error flags and flags a content error. For example, "UTF-8" passes, while a name
		// containing spaces is illegal and is treated as unsupported.
		super.buildDesignTime2PostChildren();
		String enc = getXMLEncoding();
		if (enc != null && !isSupportedCharset(enc)) {
			PropertySet ps = dgetPropertySet();
			Property p = ps.getActualProperty(ps.indexForName(XML_ENCODING_PROPNAME));
			// The encoding came from the property map, so a missing property object here is
			// treated as an inconsistent state.
			if (p == null)
				throw new IllegalStateException("XMLEncoding is missing but this property must exist");
			p.setUnusable("Unsupported encoding: " + enc);
			resetChildErrorFlags();
			setHasNonPrimitiveContentError(true);
		}
	}

	/**
	 * Charset.isSupported throws IllegalCharsetNameException for syntactically illegal names,
	 * which is mapped to false. A null name is never passed, because the caller checks for it.
	 */
	private static boolean isSupportedCharset(String enc)
	{
		try {
			return Charset.isSupported(enc);
		} catch (IllegalCharsetNameException e) {
			return false;
		}
	}

	// does this mdg have a namespace reference with the passed prefix ?
	private boolean hasNamespaceReferenceWithPrefix(String prefix)
	{
		// check specifically defined references first
		for (int i = 0; i < getNamespaceReferenceCount(); ++i) {
			// Only explicitly declared references are checked, so the implicit references never
			// suppress their own creation.
			NamespaceReference nr = getNamespaceReference(i);
			if (nr.getNamespacePrefix().strequals(prefix))
				return true;
		}
		return false;
	}

	// resolves this group's own base when it is used as a template
	private String instantiateAsBase(List<MessageDefinitionGroup> templates)
	{
		// Called on a base group by instantiateBase, using the caller's visited list. The group
		// resolves further up only if its own base was already resolved in an earlier build;
		// otherwise it just instantiates its references. The returned error, if any, makes the
		// caller drop this base.
		_templates = templates;
		if (d_baseMDG != null)
			_templatesError = instantiateBase();
		else
			instantiateAllReferences();
		return _templatesError;
	}

	private String instantiateBase()
	{
		// No template means no base and no error; in that case the method does not run the
		// primitive problem check.
		MessageDefinitionGroupReference ref = getBaseReference();
		if (ref == null) {
			return null;
		}
		String error = null;
		if (_templates == null)
			_templates = new ArrayList<MessageDefinitionGroup>();
		// The visited list is shared by reference down the chain, so each group appends itself
		// once.
		if (!_templates.contains(this))
			_templates.add(this);
		d_baseMDG = (MessageDefinitionGroup) ref.getObject();
		if (d_baseMDG != null) {
			// check for circular definition
			if (_templates.contains(d_baseMDG)) {
				StringBuilder sb = new StringBuilder("MessageDefinitionGroup template references are circular ");
				for (int i = 0; i < _templates.size(); ++i) {
					MessageDefinitionGroup def = _templates.get(i);
					sb.append(def.getName());
					if (i < _templates.size() - 1)
						sb.append(",");
				}
				error = sb.toString();
				TransformerEnv.printError(error);
				ref.setUnusable(error);
				d_baseMDG = null;
			}
			else {
				ref.setUsable();
			}
		}
		// instantiate references now that all inheritances have been resolved
		if (d_baseMDG != null) {
			error = d_baseMDG.instantiateAsBase(_templates);
			if (error != null) {
				ref.setUnusable(error);
				d_baseMDG = null;
			}
			else
				ref.setUsable();
		}
		// Runs after the reference's usable or unusable state has been set by the steps above.
		checkPrimitiveProblems();
		return error;
	}

	/* functions for handling namespace declarations */

	@Override
	public Name getEffectiveNamespacePrefix()
	{
		// The effective prefix is the group's own declared prefix; it is not inherited from the
		// base.
		return getNamespacePrefix();
	}

	@Override
	public int getEffectiveNamespaceReferenceCount()
	{
		// The count is the explicit references plus each implicit one present. For example, 2
		// explicit references in an XML group gives 2 + xsd + xml = 4.
		int count = getNamespaceReferenceCount();
		if (d_xsdReference != null)
			++count;
		if (d_inbuiltXmlReference != null)
			++count;
		if (d_inbuiltJsonReference != null)
			++count;
		return count;
	}

	@Override
	public NamespaceReference getEffectiveNamespaceReference(int index)
	{
		// Indexes the explicit references first, then the implicit ones in the fixed order xsd,
		// xml, json, skipping any that are absent. For a group with 2 explicit references, an XML
		// group maps index 2 to xsd and 3 to xml, while a JSON group maps index 2 to json; any
		// index past the effective count throws.
		if (index < getNamespaceReferenceCount())
			return getNamespaceReference(index);
		if (index == getNamespaceReferenceCount() && (d_xsdReference != null
				|| d_inbuiltXmlReference != null
				|| d_inbuiltJsonReference != null)) {
			if (d_xsdReference != null)
				return d_xsdReference;
			if (d_inbuiltXmlReference != null)
				return d_inbuiltXmlReference;
			else
				return d_inbuiltJsonReference;
		}
		if (index == getNamespaceReferenceCount() + 1
				&& (d_inbuiltXmlReference != null || d_inbuiltJsonReference != null)) {
			if (d_inbuiltXmlReference != null)
				return d_inbuiltXmlReference;
			else
				return d_inbuiltJsonReference;
		}
		if (index == getNamespaceReferenceCount() + 2
				&& d_inbuiltJsonReference != null) {
			return d_inbuiltJsonReference;
		}
		throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + getNamespaceReferenceCount());
	}

	/* property value helpers */

	private Object getEffectivePropertyValue(String propName)
	{
		// Reads the map built at design time, which holds values layered over the base's; a name
		// absent from the map gives null.
		return dgetPropertiesMap().get(propName);
	}

	private void setActualProperty(String name, Object value, ConfigUpdater originator)
	{
		// Usable only after a design-time build; an unknown name throws IllegalArgumentException.
		// Only the stored value is written: derived fields such as d_ns or the cached form
		// defaults are not touched here.
		if (getReferenceState() != SmartReference.TICKETY_BOO)
			throw new IllegalStateException("This method can only be used when design-time has been built");
		PropertySet pset = dgetPropertySet();
		int idx = pset.indexForName(name);
		if (idx < 0)
			throw new IllegalArgumentException("Property name " + name + " is not recognized");
		pset.setActualValue(idx, value, originator);
	}

	public void setSchemaLocation(String schemaLocation, ConfigUpdater updater)
	{
		// The location is kept in the project and keyed by group name, not stored in the group's
		// properties.
		getProject().setSchemaLocation(getName().toString(), schemaLocation, updater);
	}

	public String getSchemaLocation(boolean convertRelativePath)
	{
		return getProject().getSchemaLocation(getName().toString(), convertRelativePath);
	}

	public String getSchemaLocationURLForm(File ancestorDirectory, boolean convertRelativePath)
	{
		// Without an ancestor, an absolute path is returned in URL form and a relative one as is.
		// With an ancestor, a path under it is made relative to it, and any other path is returned
		// in URL form. Relative results use '/' separators, so "schemas\a.xsd" becomes
		// "schemas/a.xsd" on Windows. A malformed path logs a warning and gives null.
		try {
			String schemaPath = getSchemaLocation(convertRelativePath || ancestorDirectory != null);
			if (schemaPath == null)
				return null;
			String relativePath;
			if (ancestorDirectory == null) {
				if (FileUtils.isAbsoluteSystemPath(schemaPath))
					return FileUtils.getURLForm(schemaPath, false);
				relativePath = schemaPath;
			}
			else if (!FileUtils.isAncestorOfLocationString(ancestorDirectory, schemaPath))
				return FileUtils.getURLForm(schemaPath, false);
			else
				relativePath = FileUtils.pathRelativeToAncestor(ancestorDirectory, schemaPath);
			if (relativePath != null && File.separatorChar != '/')
				relativePath = relativePath.replace(File.separatorChar, '/');
			return relativePath;
		} catch (MalformedURLException | URISyntaxException e) {
			TransformerEnv.printWarning("SchemaLocation defined for MessageDefinitionGroup " + getName()
					+ " is malformed and will be ignored - '" + e.getMessage() + "'");
			return null;
		}
	}

	/* get whether the MessageDefinitionGroup is the schemas for schemas definition group */

	public boolean isSchemaForSchemas()
	{
		// These fixed names are the same ones used when the implicit references are created during
		// the design-time build.
		return getName().strequals("W3C_SchemaForSchemas");
	}

	public boolean isInbuiltXmlGroup()
	{
		return getName().strequals("InbuiltXml");
	}

	public boolean isInbuiltJsonGroup()
	{
		return getName().strequals("InbuiltJson");
	}

	public boolean isGlobal()
	{
		return getName().strequals(GroupName.GLOBAL_GROUP_NAME_STRING);
	}

	/* property accessors */

	// Target Namespace

	public String getTargetNamespace()
	{
		// returns null for inherited or message-defined (chameleon) namespaces
		return d_hasInheritedNamespace || d_hasNamespaceDefinedByMessage ? null : (d_ns == null ? "" : d_ns);
	}

	public String getTargetNamespacePropertyValue()
	{
		// Returns the raw stored value, which may be the no-namespace sentinel or a chameleon
		// value, unlike getTargetNamespace.
		return (String) getEffectivePropertyValue(TARGET_NAMESPACE_PROPNAME);
	}

	/**
	 * True only when neither chameleon flag is set and d_ns is "" or null; before any build d_ns
	 * is null, so this is true.
	 */
	public boolean hasNoTargetNamespace()
	{
		return "".equals(getTargetNamespace());
	}

	public void setTargetNamespacePropertyValue(String value, ConfigUpdater originator)
	{
		// Blank input is stored as the sentinel. setNoTargetNamespace passes the sentinel back
		// into this method, and since it is not blank it goes straight to setActualProperty, so
		// there is no loop.
		if (StringUtils.isBlank(value))
			setNoTargetNamespace(originator);
		else
			setActualProperty(TARGET_NAMESPACE_PROPNAME, value, originator);
	}

	public void setNoTargetNamespace(ConfigUpdater originator)
	{
		setTargetNamespacePropertyValue(NO_TARGET_NAMESPACE, originator);
	}

	// Use Explicit Namespace Qualification

	public void setUseExplicitNsQual(boolean value, ConfigUpdater originator)
	{
		// Stored as a Boolean; the reader below treats a missing value as false.
		setActualProperty(EXPLICIT_NS_QUAL_PROPNAME, Boolean.valueOf(value), originator);
	}

	// Consolidate Namespace Declarations
	public void setConsolidateNamespaceDeclarations(boolean value, ConfigUpdater originator)
	{
		setActualProperty(CONSOLIDATE_NS_PROPNAME, Boolean.valueOf(value), originator);
	}

	public boolean useExplicitNsQual()
	{
		// A missing value counts as false.
		Boolean pValue = (Boolean) getEffectivePropertyValue(EXPLICIT_NS_QUAL_PROPNAME);
		return pValue != null && pValue;
	}

	public boolean consolidateNamespaceDeclarations()
	{
		// A missing value counts as false.
		Boolean pValue = (Boolean) getEffectivePropertyValue(CONSOLIDATE_NS_PROPNAME);
		return pValue != null && pValue;
	}

	// Is Json or Xml

	public boolean isXML()
	{
		// Compares the cached type, so the result is false when the type is null or NONE.
		return d_mdgGroupType == MdgGroupType.XML;
	}

	public boolean isJSON()
	{
		return d_mdgGroupType == MdgGroupType.JSON;
	}

	public void setGroupType(MdgGroupType gt, ConfigUpdater originator)
	{
		// Null maps to NONE. The display text is stored so that getType parses it back at the next
		// build, and the cached type is updated immediately.
		setActualProperty(GROUP_TYPE_PROPNAME, gt == null ? MdgGroupType.NONE.asString() : gt.asString(), originator);
		d_mdgGroupType = (gt == null ? MdgGroupType.NONE : gt);
	}

	public MdgGroupType getGroupType()
	{
		return d_mdgGroupType;
	}

	// Inherited Namespace

	public boolean dHasChameleonNamespace()
	{
		// True for either kind of chameleon namespace: defined by the message or inherited.
		return d_hasNamespaceDefinedByMessage || d_hasInheritedNamespace;
	}

	public boolean dHasNamespaceDefinedByMessage()
	{
		return d_hasNamespaceDefinedByMessage;
	}

	public TNSIndividuallyDefined getNamespaceDefinedByMessage()
	{
		return d_namespaceDefinedByMessage;
	}

	public boolean dHasInheritedNamespace()
	{
		return d_hasInheritedNamespace;
	}

	public TNSInherited getInheritedNamespace()
	{
		return d_inheritedNamespace;
	}

	// Element Form Default
	public XmlNameForm getElementFormDefault()
	{
		// Cached on first call. A missing value defaults to QUALIFIED; the cache is dropped only
		// by clearXMLNamespace and the design-time build, not by the setter below.
		if (d_elementFormDefault == null) {
			Object pValue = getEffectivePropertyValue(ELEMENT_FORM_DEFAULT_PROPNAME);
			if (pValue != null)
				d_elementFormDefault = new XmlNameForm(pValue.toString());
			else
				d_elementFormDefault = XmlNameForm.QUALIFIED;
		}
		return d_elementFormDefault;
	}

	public void setElementFormDefault(XmlNameForm value, ConfigUpdater originator)
	{
		// A null form is stored as a null value.
		String stringValue = (value == null ? null : value.toString());
		setActualProperty(ELEMENT_FORM_DEFAULT_PROPNAME, stringValue, originator);
	}

	// Attribute Form Default

	public XmlNameForm getAttributeFormDefault()
	{
		// Cached like the element form, but a missing value defaults to UNQUALIFIED.
		if (d_attributeFormDefault == null) {
			Object pValue = getEffectivePropertyValue(ATTRIBUTE_FORM_DEFAULT_PROPNAME);
			if (pValue != null)
				d_attributeFormDefault = new XmlNameForm(pValue.toString());
			else
				d_attributeFormDefault = XmlNameForm.UNQUALIFIED;
		}
		return d_attributeFormDefault;
	}

	public void setAttributeFormDefault(XmlNameForm value, ConfigUpdater originator)
	{
		String stringValue = (value == null ? null : value.toString());
		setActualProperty(ATTRIBUTE_FORM_DEFAULT_PROPNAME, stringValue, originator);
	}

	// Final Default

	public XmlBlock getFinalDefault()
	{
		// A missing value gives XmlBlock.NONE.
		XmlBlock pValue = (XmlBlock) getEffectivePropertyValue(FINAL_DEFAULT_PROPNAME);
		return (pValue == null ? XmlBlock.NONE : pValue);
	}

	public void setFinalDefault(XmlBlock value, ConfigUpdater originator)
	{
		setActualProperty(FINAL_DEFAULT_PROPNAME, value, originator);
	}

	// Block Default

	public XmlBlock getBlockDefault()
	{
		// A missing value gives XmlBlock.NONE.
		XmlBlock pValue = (XmlBlock) getEffectivePropertyValue(BLOCK_DEFAULT_PROPNAME);
		return (pValue == null ? XmlBlock.NONE : pValue);
	}

	public void setBlockDefault(XmlBlock value, ConfigUpdater originator)
	{
		setActualProperty(BLOCK_DEFAULT_PROPNAME, value, originator);
	}

	// MultiLineTextDelimiter

	public String getMultiLineTextDelimiter()
	{
		// The stored text is passed through StringUtils.interpEscapes;
		// getStringRepresentationOfMultiLineTextDelimiter returns it untouched. A missing value
		// gives null.
		String pValue = getStringRepresentationOfMultiLineTextDelimiter();
		if (pValue != null)
			return StringUtils.interpEscapes(pValue);
		return null;
	}

	public String getStringRepresentationOfMultiLineTextDelimiter()
	{
		return (String) getEffectivePropertyValue(LINE_SEPARATOR_PROPNAME);
	}

	public void setMultiLineTextDelimiter(String value, ConfigUpdater originator)
	{
		setActualProperty(LINE_SEPARATOR_PROPNAME, value, originator);
	}

	// Mom Node Exception Scheme

	public int getMomNodeExScheme()
	{
		// A missing value gives REPORT_NONE.
		Integer i = (Integer) getEffectivePropertyValue(EX_SCHEME_PROPNAME);
		return (i == null ? REPORT_NONE : i.intValue());
	}

	public void setMomNodeExScheme(int value, ConfigUpdater originator)
	{
		setActualProperty(EX_SCHEME_PROPNAME, Integer.valueOf(value), originator);
	}

	// Display Description As Tag

	public boolean displayDescriptionAsTag()
	{
		// A missing value counts as false.
		Boolean b = (Boolean) getEffectivePropertyValue(DISPLAY_DESC_AS_TAG);
		return (b != null && b);
	}

	/* support for getting MessageDefinition */

	public MessageDefinition getMessageDefinitionRunTimeFromContent(ReadableMessageContent rmc)
			throws ConfigFileStructureException,
			ConfigFileContentException,
			UnrecognizedMessageException
	{
		// The three overloads differ only in the content form. Each locates the identifier
		// (IllegalStateException if none), asks it for a definition file using the
		// type-identification properties, turns a null answer into UnrecognizedMessageException,
		// and maps the file to its run-time object through the project.
		MessageTypeIdentifier mti = locateMTI();
		ConfigFile md = mti.getMessageDef(this, getMessageTypeIdentification().dgetPropertiesMap(), rmc);
		if (md == null)
			throw new UnrecognizedMessageException("MessageTypeIdentifier returned NULL");
		return (MessageDefinition) getProject().getRunTimeObject(md);
	}

	public MessageDefinition getMessageDefinitionRunTimeFromContent(String content)
			throws ConfigFileStructureException,
			ConfigFileContentException,
			UnrecognizedMessageException
	{
		MessageTypeIdentifier mti = locateMTI();
		ConfigFile md = mti.getMessageDef(this, getMessageTypeIdentification().dgetPropertiesMap(), content);
		if (md == null)
			throw new UnrecognizedMessageException("MessageTypeIdentifier returned NULL");
		return (MessageDefinition) getProject().getRunTimeObject(md);
	}

	public MessageDefinition getMessageDefinitionRunTimeFromContent(byte[] content)
			throws ConfigFileStructureException,
			ConfigFileContentException,
			UnrecognizedMessageException
	{
		MessageTypeIdentifier mti = locateMTI();
		ConfigFile md = mti.getMessageDef(this, getMessageTypeIdentification().dgetPropertiesMap(), content);
		if (md == null)
			throw new UnrecognizedMessageException("MessageTypeIdentifier returned NULL");
		return (MessageDefinition) getProject().getRunTimeObject(md);
	}

	public boolean hasMTI()
	{
		// Requires the child to exist and its effective TBean reference to be present and
		// different from the "- NONE -" sentinel text.
		return _messageTypeIdentification != null
				&& _messageTypeIdentification.dgetEffectiveTBeanInfoReference() != null
				&& !_messageTypeIdentification.dgetEffectiveTBeanInfoReference().strequals(NO_TARGET_NAMESPACE);
	}

	private MessageTypeIdentifier locateMTI() throws IllegalStateException
	{
		// Throws IllegalStateException naming the group when the type-identification child yields
		// no identifier.
		MessageTypeIdentifier mti = getMessageTypeIdentification().dgetMessageTypeIdentifier();
		if (mti == null)
			throw new IllegalStateException(
					"No MessageTypeIdentifier has been configured for MessageDefinitionGroup '" + getName() + "'");
		return mti;
	}

	/* support for handling xml namespaces */

	public NamespaceBindings dgetNamespaceBindings()
	{
		// Built lazily on first use, together with the four namespace maps.
		if (d_namespaceBindings == null)
			buildXMLNamespaces();
		return d_namespaceBindings;
	}

	public String dgetNSPrefix(MessageDefinitionGroup mdg)
	{
		// For this group the prefix is "" unless explicit qualification is on, in which case the
		// stored own prefix is returned. Other groups come from the map, with the fixed prefixes
		// xsd, xml and json as a fallback for the project's inbuilt groups; any other unmapped
		// group gives null.
		if (d_mdgToNsPrefixMap == null)
			buildXMLNamespaces();
		if (this == mdg && !useExplicitNsQual())
			return "";
		String prefix = d_mdgToNsPrefixMap.get(mdg);
		if (prefix == null) {
			MessageDefinitionGroup builtin = getProject().getSchemaForSchemasMDG();
			if (builtin != null && mdg == builtin)
				return "xsd";
			builtin = getProject().getInbuiltXmlMDG();
			if (builtin != null && mdg == builtin)
				return "xml";
			builtin = getProject().getInbuiltJsonMDG();
			if (builtin != null && mdg == builtin)
				return "json";
		}
		return prefix;
	}

	public MessageDefinitionGroup dgetMdgForNSPrefix(String prefix)
	{
		if (d_nsPrefixToMdgMap == null)
			buildXMLNamespaces();
		// Reverse of dgetNSPrefix: "" means this group when qualification is implicit; otherwise
		// the map is consulted, falling back to the inbuilt groups for the prefixes "xsd", "xml"
		// and "json".
		if ("".equals(prefix) && !useExplicitNsQual())
			return this;
		MessageDefinitionGroup mdg = d_nsPrefixToMdgMap.get(prefix);
		if (mdg == null && prefix.equals("xsd"))
			mdg = getProject().getSchemaForSchemasMDG();
		if (mdg == null && prefix.equals("xml"))
			mdg = getProject().getInbuiltXmlMDG();
		if (mdg == null && prefix.equals("json"))
			mdg = getProject().getInbuiltJsonMDG();
		return mdg;
	}
	
	/**
	 * Resolves a namespace URI to a MessageDefinitionGroup.
	 *
	 * @param proj the project containing all message definition groups
	 * @param rootMDG the root/fallback MDG to check first (can be null)
	 * @param uri the namespace URI to resolve
	 * @return the resolved MDG, or null if not found
	 */
	public static MessageDefinitionGroup dgetMdgForNSURI(Project proj, MessageDefinitionGroup rootMDG, String uri) {

		// Fast path: check root MDG first if it exists
		if (rootMDG != null) {
			// The root group's own maps are consulted first. The project search then scans every
			// group folder with a properties file, in MDG_FOLDERS order, and returns the first
			// whose target namespace equals the URI. Chameleon groups report null and never match.
			MessageDefinitionGroup mdg = rootMDG.dgetMdgForNSURI(uri);
			if (mdg != null) {
				return mdg;
			}
		}
		// Early exit for empty or null URI
		if (uri == null || "".equals(uri)) {
			return null;
		}
		// Iterate through both MESSAGE_DEFINITION_GROUPS and INBUILT_MESSAGE_DEFINITION_GROUPS
		// If namespace is found in search group then use this one
		for (GroupName gName : MDG_FOLDERS) {
			ConfigFileGroup mdgs = (ConfigFileGroup) proj.getProjectGroup().get(gName.toString());
			int size        = mdgs.size();

			for (int i = 0; i < size; i++) {
				NestedMapElement nme = mdgs.get(i);
				if (nme instanceof ConfigFileGroup) {
					ConfigFileGroup cfg = (ConfigFileGroup) nme;

					if (cfg.getPropertiesFile() != null) {
						MessageDefinitionGroup mdg = (MessageDefinitionGroup) cfg.getPropertiesFile().getObject();
						if (mdg != null) {
							String targetNamespace = mdg.getTargetNamespace();
							if (uri.equals(targetNamespace)) {
								return mdg;
							}
						}
					}
				}
			}
		}
		// Namespace cannot be resolved to known MessageDefinitionGroup
		return null;
	}
	
	public MessageDefinitionGroup dgetMdgForNSURI(String uri)
	{
		// "" resolves to this group only when it has no target namespace. Otherwise the URI map is
		// used, with the XML Schema namespace URI falling back to the project's schema-for-schemas
		// group.
		if (uri == null)
			return null;
		if ("".equals(uri) && hasNoTargetNamespace()) return this;
		if (d_nsUriToMdgMap == null)
			buildXMLNamespaces();
		MessageDefinitionGroup mdg = d_nsUriToMdgMap.get(uri);
		if (mdg == null && uri.equals("http://www.w3.org/2001/XMLSchema"))
			mdg = getProject().getSchemaForSchemasMDG();
		return mdg;
	}

	public String dgetNSURI(MessageDefinitionGroup mdg)
	{
		// Chameleon groups are never put in the URI map, so this returns null for them.
		if (mdg == this && hasNoTargetNamespace())
			return "";
		if (d_mdgToNsUriMap == null)
			buildXMLNamespaces();
		return d_mdgToNsUriMap.get(mdg);
	}

	public AttributesImpl rgetSchemaLocationAtts()
	{
		// Needs the bindings, which buildRunTime creates. Without a schema location the result is
		// null. With no target namespace it emits noNamespaceSchemaLocation; otherwise it emits
		// schemaLocation as the namespace and location joined by a space, so "urn:a" with "a.xsd"
		// gives "urn:a a.xsd".
		if (d_namespaceBindings == null)
			throw new IllegalStateException("should have been built in buildRuntime");
		final AttributesImpl attributes;
		if (d_schemaLocation != null) {
			attributes = new AttributesImpl();
			if (hasNoTargetNamespace())
				attributes.addAttribute(null, null, "xsi:noNamespaceSchemaLocation", "xs:string", d_schemaLocation);
			else
				attributes.addAttribute(null, null, "xsi:schemaLocation", "xs:string",
						getTargetNamespace() + " " + d_schemaLocation);
		}
		else
			attributes = null;
		return attributes;
	}

	public AttributesImpl rgetFakeNamespaceAtts()
	{
		// Returns a fresh copy built by the AttributesImpl copy constructor, so a caller's changes
		// never reach the cached attributes.
		if (d_fakeNamespaceAtts == null)
			buildFakeNamespaces();
		return new AttributesImpl(d_fakeNamespaceAtts);
	}

	/* functions called by engine to tear down and build run-time data */

	@Override
	protected void unbuildRunTime()
	{
		super.unbuildRunTime();
	}

	@Override
	protected void buildRunTime() throws ConfigFileStructureException, ConfigFileContentException
	{
		// Builds the namespace structures eagerly if they are not yet cached, so that run-time
		// readers such as rgetSchemaLocationAtts find them.
		super.buildRunTime();
		if (d_namespaceBindings == null)
			buildXMLNamespaces();
		if (d_fakeNamespaceAtts == null)
			buildFakeNamespaces();
		// call element & attribute form default to force caching of values
		getElementFormDefault();
		getAttributeFormDefault();
	}

	private void buildFakeNamespaces()
	{
		// Emits xmlns:prefix with the group reference text as the value, one for each explicit
		// reference. For example, prefix "ord" referring to group "Orders" gives
		// xmlns:ord="Orders"; the implicit json reference is added only for JSON groups.
		d_fakeNamespaceAtts = new AttributesImpl();
		for (int i = 0; i < getNamespaceReferenceCount(); ++i) {
			NamespaceReference ref = getNamespaceReference(i);
			d_fakeNamespaceAtts.addAttribute(null, null, "xmlns:" + ref.getNamespacePrefix().toString(),
					"xsd:string", ref.getGroupReference().toString());
		}
		// the inbuilt json reference is absent when a "json" prefix is declared explicitly
		if (isJSON() && d_inbuiltJsonReference != null) {
			NamespaceReference jsonReference = d_inbuiltJsonReference;
			d_fakeNamespaceAtts.addAttribute(null, null, "xmlns:" + jsonReference.getNamespacePrefix().toString(),
					"xsd:string", jsonReference.getGroupReference().toString());
		}
	}

	private void buildXMLNamespaces()
	{
		d_namespaceBindings = new NamespaceBindings();
		d_namespaceBindings.putXsiBinding(); // must be first !!!!!
		d_mdgToNsPrefixMap = new HashMap<MessageDefinitionGroup, String>();
		d_mdgToNsUriMap = new HashMap<MessageDefinitionGroup, String>();
		d_nsPrefixToMdgMap = new HashMap<String, MessageDefinitionGroup>();
		d_nsUriToMdgMap = new HashMap<String, MessageDefinitionGroup>();
		// The own prefix is "" when there is no target namespace or no declared prefix. The group
		// is mapped both ways, but its bases are added only to the group-to-prefix and
		// group-to-URI maps, so URI and prefix lookups still return this group.
		String nsPrefix = hasNoTargetNamespace() ? "" :
				(getEffectiveNamespacePrefix() == null ? "" : getEffectiveNamespacePrefix().toString());
		d_mdgToNsPrefixMap.put(this, nsPrefix);
		d_mdgToNsUriMap.put(this, d_ns);
		d_nsPrefixToMdgMap.put(nsPrefix, this);
		d_nsUriToMdgMap.put(d_ns, this);
		// map this bases mdgs to this namespace
		MessageDefinitionGroup baseMDG = dgetBase();
		while (baseMDG != null) {
			d_mdgToNsPrefixMap.put(baseMDG, nsPrefix);
			d_mdgToNsUriMap.put(baseMDG, d_ns);
			baseMDG = baseMDG.dgetBase();
		}
		// The schema location is skipped only for per-message chameleon namespaces; inherited ones
		// still compute it.
		if (!TNSIndividuallyDefined.exists(d_ns))
			d_schemaLocation = getSchemaLocationURLForm(null, false);
		// Without explicit qualification the own namespace becomes the default namespace. For
		// example, "urn:a" with prefix "a" binds "" to "urn:a"; with explicit qualification on,
		// "a" is bound instead.
		if (!"".equals(d_ns)) {
			String prefix = useExplicitNsQual() ? nsPrefix : "";
			d_namespaceBindings.setInheritedNamespace(d_ns);
			d_namespaceBindings.add(prefix, d_ns);
		}
		// The forward maps are filled first, then the reverse maps, from the same explicit
		// references.
		buildXMLNamespacesForReferences(d_mdgToNsPrefixMap, d_mdgToNsUriMap, d_namespaceBindings);
		buildMDGMapForXMLNamespaces(d_nsPrefixToMdgMap, d_nsUriToMdgMap);
	}

	public void clearXMLNamespace()
	{
		// Dropping every cache makes the next accessor rebuild all of them together through
		// buildXMLNamespaces.
		d_namespaceBindings = null;
		d_fakeNamespaceAtts = null;
		d_schemaLocation = null;
		d_elementFormDefault = null;
		d_attributeFormDefault = null;
		d_mdgToNsPrefixMap = null;
		d_mdgToNsUriMap = null;
		d_nsPrefixToMdgMap = null;
		d_nsUriToMdgMap = null;
	}

	private void buildMDGMapForXMLNamespaces(Map<String, MessageDefinitionGroup> prefixToMdgMap,
			Map<String, MessageDefinitionGroup> uriToMdgMap)
	{
		// The first group to claim a prefix keeps it, and the first group for a URI keeps it.
		// Recursion into the referenced group's own references uses the same maps and happens only
		// when the prefix was new, so mutual references stop once the prefixes are taken.
		// Chameleon groups report a null URI and are skipped without a warning. A prefix already
		// held by a different group only logs a warning.
		for (int j = 0; j < getNamespaceReferenceCount(); ++j) {
			NamespaceReference ref = getNamespaceReference(j);
			MessageDefinitionGroup refMDG = (MessageDefinitionGroup) ref.getGroupReference().getObject();
			String xmlnsPrefix = ref.getNamespacePrefix().toString();
			if (refMDG == null)
				continue; // skip unresolved references
			String uri = refMDG.getTargetNamespace();
			MessageDefinitionGroup o = prefixToMdgMap.get(xmlnsPrefix);
			if (o == null && uri != null) {
				prefixToMdgMap.put(xmlnsPrefix, refMDG);
				if (!uriToMdgMap.containsKey(uri))
					uriToMdgMap.put(uri, refMDG);
				refMDG.buildMDGMapForXMLNamespaces(prefixToMdgMap, uriToMdgMap);
			}
			else if (o != refMDG && o != null)
				TransformerEnv.printWarning("Prefix '" + xmlnsPrefix
						+ "' already used as reference to Message Definition Group " + o.getName()
						+ " - Message Definition Group " + refMDG.getName()
						+ " cannot be referenced using this prefix");
		}
	}
	
	private void buildXMLNamespacesForReferences(Map<MessageDefinitionGroup, String> prefixMap,
			Map<MessageDefinitionGroup, String> nsUriMap,
			NamespaceBindings namespaceBindings)
	{
		// A group already in the prefix map is skipped, which keeps its first prefix and stops
		// cycles; groups with no target namespace are skipped too. Chameleon groups get a prefix
		// but no URI or binding. The bases of a referenced group inherit its prefix and URI. The
		// method then recurses with the shared maps.
		for (int j = 0; j < getNamespaceReferenceCount(); ++j) {
			NamespaceReference ref = getNamespaceReference(j);
			ConfigObject co = ref.getGroupReference().getObject();
			if (co instanceof MessageDefinitionGroup) {
				MessageDefinitionGroup refMDG = (MessageDefinitionGroup) co;
				if (prefixMap.containsKey(refMDG)) {
					continue;
				}
				String xmlnsPrefix = ref.getNamespacePrefix().toString();
				String tns = refMDG.getTargetNamespace();
				if ("".equals(tns))
					continue; // skip groups with no target namespace
				if (!refMDG.dHasChameleonNamespace()) {
					// A URI that already has a prefix is not bound again. For example, prefixes
					// "a" and "b" both reaching "urn:x" produce a single binding, for "a".
					if (namespaceBindings.getPrefix(tns) == null)
						namespaceBindings.add(xmlnsPrefix, tns);
					nsUriMap.put(refMDG, tns);
				}
				prefixMap.put(refMDG, xmlnsPrefix);
				MessageDefinitionGroup baseMDG = refMDG.dgetBase();
				while (baseMDG != null) { // add all bases to p map
					if (!prefixMap.containsKey(baseMDG)) {
						prefixMap.put(baseMDG, xmlnsPrefix);
						if (!refMDG.dHasChameleonNamespace())
							nsUriMap.put(baseMDG, tns);
					}
					baseMDG = baseMDG.dgetBase();
				}
				// recurse
				refMDG.buildXMLNamespacesForReferences(prefixMap, nsUriMap, namespaceBindings);
			}
		}
	}

	public String getXMLEncoding()
	{
		return (String) getEffectivePropertyValue(XML_ENCODING_PROPNAME);
	}

	/* lookup of a MessageDefinitionGroup by name */

	public static MessageDefinitionGroup getMessageDefinitionGroupRunTime(Project project, String messageGroup)
			throws ConfigFileStructureException, ConfigFileContentException
	{
		// Looks only in the regular group folder, not the inbuilt one, and casts whatever object
		// the project returns.
		ConfigObject mdg = project
				.getRunTimeObject(GroupName.MESSAGE_DEFINITION_GROUPS.toString(), messageGroup);
		return (MessageDefinitionGroup) mdg;
	}

	/* get errors/warnings/exceptions handler */

	private static ExceptionAnnotator _defaultAnnotator = new DefaultExceptionAnnotator();

	/**
	 * Keys match the REPORT constants. getExceptionAnnotator passes the stored value straight to
	 * the map, so a missing value (a null key) or an unknown one such as 7 falls back to the
	 * default annotator.
	 */
	private static Map<Integer, ExceptionAnnotator> _annotatorMap = new HashMap<Integer, ExceptionAnnotator>();
	static {
		_annotatorMap.put(Integer.valueOf(REPORT_NONE), _defaultAnnotator);
		_annotatorMap.put(Integer.valueOf(REPORT_SWIFT), new SwiftExceptionAnnotator());
	}

	public ExceptionAnnotator getExceptionAnnotator()
	{
		Integer i = (Integer) getEffectivePropertyValue(EX_SCHEME_PROPNAME);
		ExceptionAnnotator a = _annotatorMap.get(i);
		return (a == null ? _defaultAnnotator : a);
	}
	
	/**
	 * Search order for the static URI lookup: regular groups are checked before inbuilt ones, so a
	 * regular group wins a shared namespace.
	 */
	private static final GroupName[] MDG_FOLDERS = new GroupName[]{ GroupName.MESSAGE_DEFINITION_GROUPS, GroupName.INBUILT_MESSAGE_DEFINITION_GROUPS };

	@Override
	public String getCanonicalConfigFileName()
	{
		// The file name is derived as the properties object of the group's folder under the
		// regular group folder name.
		return ConfigFileNamerUtils.getConfigFileNameForGroupPropertiesObject(this,
				GroupName.MESSAGE_DEFINITION_GROUPS);
	}

}
