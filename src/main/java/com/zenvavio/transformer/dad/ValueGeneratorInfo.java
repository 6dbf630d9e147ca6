package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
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
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.JavaClassName;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.ValueGeneratorType;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.plugin.PluggableConstantProvider;
import com.zenvavio.transformer.tbeans.TBean;
import com.zenvavio.transformer.tbeans.ValueGenerator;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.util.Factory;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The DAD node for TransformerConfig.XML config files which contains the data specifying a single ValueGenerator.
 */
public class ValueGeneratorInfo extends ConfigObject implements DGRelated, HasDescription {

    //======================================================================================================================
    // FIELDS

    private ValueGeneratorType _type;
    private String _value;
    private JavaClassName _javaClassName;
    private Description _description;
    private Name _name;
    private DefinitionGroupReference _groupReference;

    //======================================================================================================================
    // METHODS : BUSINESS DATA ACCESS

    /**
     * The type of this constant value generator.
     */
    public ValueGeneratorType getType() { return _type; }

    /**
     * Sets the ValueGeneratorType associated with this ValueGeneratorInfo.
     */
    public void setType(ValueGeneratorType aValue, ConfigUpdater originator) {
        ValueGeneratorType existing = getType();
        _type = aValue;
        fireChangedNotification("type", -1, existing, aValue, originator);
    }

    /**
     * For a fixed constant this is the value, as a string, to be used.
     */
    public String getValue() { return _value; }

    /**
     * Sets the value of this constant.
     */
    public void setValue(String aValue, ConfigUpdater originator) {
        String existing = getValue();
        _value = aValue;
        fireChangedNotification("value", -1, existing, aValue, originator);
    }

    /**
     * For a custom value generator, this is the name of the java class that is to be used to implement the ValueGenerator class.
     */
    public JavaClassName getJavaClassName() { return _javaClassName; }

    /**
     * Sets the name of the java class used to implement the ValueGenerator of a custom value generator.
     */
    public void setJavaClassName(JavaClassName aValue, ConfigUpdater originator) {
        JavaClassName existing = getJavaClassName();
        _javaClassName = aValue;
        fireChangedNotification("JavaClassName", -1, existing, aValue, originator);
    }

    /**
     * An optional description associated with this value generator.
     */
    public Description getDescription() { return _description; }

    /**
     * Sets the optional Description associated with this ValueGeneratorInfo.
     */
    public void setDescription(Description aValue, ConfigUpdater originator) {
        Description existing = getDescription();
        _description = aValue;
        fireChangedNotification("Description", -1, existing, aValue, originator);
    }

    /**
     * The name of this value generator.
     */
    public Name getName() { return _name; }

    /**
     * Sets the name of this value generator.
     */
    public void setName(Name aValue, ConfigUpdater originator) {
        Name existing = getName();
        _name = aValue;
        fireChangedNotification("name", -1, existing, aValue, originator);
    }

    //======================================================================================================================
    // METHODS : DAD SPECIFIC

    /**
     * Returns a reference to the DefinitionGroup that contains this Value Generator.
     */
    public DefinitionGroupReference getGroupReference() { return _groupReference; }

    /**
     * Sets the group which contains this Value Generator.
     */
    public void setGroupReference(DefinitionGroupReference aValue, ConfigUpdater originator) {
        // The reference must belong to this object, since the smart reference is resolved relative
        // to its containing object; null is allowed and clears the group.
        assert (aValue == null) || (aValue.getContainingObject() == this);
        DefinitionGroupReference existing = getGroupReference();
        // The old reference is finished before being replaced so it stops tracking its target once
        // this object no longer holds it.
        if (existing != null) existing.finished();
        _groupReference = aValue;
        // Reference state is updated before the change notification, so listeners see the new
        // reference already registered.
        setReferenceState(aValue);
        fireChangedNotification("group", -1, existing, aValue, originator);
    }

    /**
     * Called when we just have a string which is the name of the group we should be in. We wrap this in an appropriate smart reference object. Passed a null name, this effectively unsets the group reference.
     */
    public void setGroupReference(String aName, ConfigUpdater originator) {
        // A null name yields a null reference, which the overload treats as unsetting the group.
        DefinitionGroupReference ref = null;
        if (aName != null)
            ref = new DefinitionGroupReference(this, aName);
        setGroupReference(ref, originator);
    }

    //======================================================================================================================
    // METHODS : HELPERS FOR XMLDECODABLE METHODS

    @Override
    public void init() {
        // Every field is reset to null so a reused instance starts decoding with no values left
        // from earlier content.
        _type = null;
        _value = null;
        _javaClassName = null;
        _description = null;
        _name = null;
        _groupReference = null;
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        // The superclass finishes its own fields first; then only this class's local descriptors,
        // starting at their offset, are completed.
        super.endConstructionImpl(decoder, parent);
        endConstruction(ValueGeneratorInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ValueGeneratorInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    //======================================================================================================================
    // CLASS : DESCRIPTORS HOLDER

    private static class ValueGeneratorInfoDescriptorsHolder {
        /**
         * The descriptors are built lazily on first use of this holder class, which the JVM's
         * class initialisation makes thread safe.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(ValueGeneratorInfo.class, null, makeValueGeneratorInfoDescriptors(), null);
    }

    //======================================================================================================================
    // METHODS : XML FIELD DESCRIPTORS

    private static Collection<XMLFieldDescriptor> makeValueGeneratorInfoDescriptors() {
        List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
        // Order here fixes the XML field order. "type", "value", "JavaClassName" and "Description"
        // share one kind code and are optional (0..1); "name" and "group" use another kind and are
        // required (1..1).
        descriptors.add(new XMLFieldDescriptor("type", "tmd:ValueGeneratorType", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        descriptors.add(new XMLFieldDescriptor("value", "xs:string", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        descriptors.add(new XMLFieldDescriptor("JavaClassName", "tmd:JavaClassName", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        descriptors.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        descriptors.add(new XMLFieldDescriptor("name", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        descriptors.add(new XMLFieldDescriptor("group", "tmd:DefinitionGroupReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        return descriptors;
    }

    protected static OrderedXMLFieldDescriptors getValueGeneratorInfoDescriptors() { return ValueGeneratorInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors(); }

    /**
     * Instances delegate to the static holder, so every ValueGeneratorInfo shares one descriptor
     * set.
     */
    protected OrderedXMLFieldDescriptors getDescriptors() { return getValueGeneratorInfoDescriptors(); }

    //======================================================================================================================
    // IMPLEMENTATIONS FROM ConfigObject TO DETERMINE HOW TO DESCEND

    @Override
    protected SmartReference[] getFieldValuesOfTypeSmartReference() {
        Object list = super.getFieldValuesOfTypeSmartReference();
        // The group reference is appended after any references the superclass reports, so descent
        // visits inherited references first.
        if (_groupReference != null) list = LazyList.add(list, _groupReference);
        int size = LazyList.size(list);
        if (size == 0) return EMPTY_SMARTREF_ARRAY;
        else {
            // LazyList may already hold an array of the right type; it is returned as is to avoid
            // copying.
            if (list instanceof SmartReference[]) return (SmartReference[]) list;
            else {
                SmartReference[] refs = new SmartReference[size];
                for (int i = 0; i < size; i++) {
                    // Otherwise the lazy list is copied element by element into a fresh array of
                    // exactly its size.
                    refs[i] = (SmartReference) LazyList.get(list, i);
                }
                return refs;
            }
        }
    }

    @Override
    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        Object list = super.getFieldValuesOfTypeSimple();
        // Only non-null simple values are listed. "value" is a plain String rather than a
        // ValidatedValue, so it is never included here.
        if (_type != null) list = LazyList.add(list, _type);
        if (_javaClassName != null) list = LazyList.add(list, _javaClassName);
        if (_description != null) list = LazyList.add(list, _description);
        if (_name != null) list = LazyList.add(list, _name);
        int size = LazyList.size(list);
        if (size == 0) return EMPTY_SIMPLE_ARRAY;
        else {
            if (list instanceof ValidatedValue[]) return (ValidatedValue[]) list;
            else {
                ValidatedValue[] values = new ValidatedValue[size];
                for (int i = 0; i < size; i++) {
                    values[i] = (ValidatedValue) LazyList.get(list, i);
                }
                return values;
            }
        }
    }

    //======================================================================================================================
    // EXTRA FIELDS : TO DEAL WITH DERIVED INFORMATION

    // The 'tbean' representative of this value generator is the actual ValueGenerator instance used to produce values. Its kinds are:
    // -> fixed constants - the 'value' field holds the fixed value
    // -> pluggable constants - the value is retrieved from the project's PluggableConstantProvider
    // -> custom value generators - the ValueGenerator to be used is specified by the javaClassName field.
    // For pluggable constants a properties file location can also be derived.

    // the TBean built for this value generator
    private TBean d_instance = null;

    //======================================================================================================================
    // METHODS : ACCESSORS

    public Class getSuperClass() {
        // Custom classes named by JavaClassName must produce a ValueGenerator; this is the type
        // passed to the Factory when instantiating them.
        return ValueGenerator.class;
    }

    //======================================================================================================================
    // METHODS : INITIALISATION FOR DESIGN TIME

    public static final String PREFIX = "txfrmr";
    public static final String DEFAULT_PROPERTIES_FILE_NAME = "PluggableConstants";
    /**
     * For example, "PluggableConstants" becomes "PluggableConstants.properties".
     */
    public static final String DEFAULT_PROPERTIES_FILE_FULL_NAME = DEFAULT_PROPERTIES_FILE_NAME + ".properties";

    /** Returns the string that should be used as the canonical name for the config file associated with this object. */
    @Override
    public String getCanonicalConfigFileName() {
        return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.FUNCTIONS, GroupName.VALUE_GENERATORS);
    }

    @Override
    protected void buildDesignTime1PreChildren() {
        // The class name needs the project before its class can be resolved by the type checks
        // that follow.
        if (_javaClassName != null)
            _javaClassName.setProject(getProject());
        // The type check runs before checkPrimitiveProblems so that its result is included in this
        // build's error state.
        setHasNonPrimitiveContentError(hasTypeError());
        checkPrimitiveProblems();
    }

    @Override
    protected void buildDesignTime1PostChildren() {
        // create the tbean
        d_instance = createInstance();
    }

    @Override
    protected void unbuildDesignTime() {
        d_instance = null;
    }

    /// Instantiates all references before returning the tbean
    public TBean dgetInstance() {
        // References are resolved first so the returned tbean can rely on its group and other
        // links being bound.
        instantiateAllReferences();
        return d_instance;
    }

    private TBean createInstance() {
        TBean tbean = null;

        // set up the tbean itself (type 3 is a custom value generator, type 0 a fixed constant)
        if (getType() == null || getType().asInt() == ValueGeneratorType.CUSTOM)
        {
            if (_javaClassName != null && _javaClassName.isValid())
            {
                try {
                    Class clazz = _javaClassName.getJavaClass();
                    // An unloaded class is turned into an exception so it is handled by the same
                    // invalid-class path below.
                    if (clazz == null) throw new IllegalStateException("createInstance called when no class loaded for " + _javaClassName);
                    tbean = (TBean)Factory.createInstance(clazz,getSuperClass());
                } catch (Exception e) {
                    // Any failure marks the class name invalid and stores the exception message as
                    // its validation message, instead of propagating.
                    _javaClassName.setIsValid(false);
                    String error = e.getMessage();
                    _javaClassName.setValidationMessage(error);
                }
                // Problems are rechecked so any invalid state set during instantiation is
                // reported.
                checkPrimitiveProblems();
            }
        }
        else
        {
            // Type 0 is a fixed constant; every other non-custom type is treated as a pluggable
            // constant.
            if (getType().asInt() == ValueGeneratorType.FIXED)
                tbean = new FixedConstant();
            else
                tbean = new PluggableConstant();
        }
        return tbean;
    }


    //======================================================================================================================
    // NON-PRIMITIVE ERROR CHECKS

    private boolean hasTypeError() {
        // For custom generators the class must load and be assignable to ValueGenerator; for
        // constants a non-empty value is required.
        if (getType() == null || getType().asInt() == ValueGeneratorType.CUSTOM)
        {
            JavaClassName javaClassName = getJavaClassName();
            if (javaClassName == null)
                return true;
            else {
                Class loaded = javaClassName.getJavaClass();
                if (loaded == null || ! ValueGenerator.class.isAssignableFrom(loaded))
                    return true;
            }
        }
        else
        {
            if (getValue() == null || getValue().isEmpty()) return true;
        }
        return false;
    }

    @Override
    public void reportNonPrimitiveProblems(ErrorReportRecursion recursion) {
        // This repeats the checks in hasTypeError but gives a separate message for each failure;
        // the two must be kept consistent.
        if (getType() == null || getType().asInt() == ValueGeneratorType.CUSTOM)
        {
            JavaClassName javaClassName = getJavaClassName();
            if (javaClassName == null)
                recursion.appendErrorMessage("Custom Value Generators must specify a Java Class Name");
            else {
                Class loaded = javaClassName.getJavaClass();
                if (loaded == null)
                    recursion.appendErrorMessage("Custom Value Generators must specify a Java Class Name");
                else if (! ValueGenerator.class.isAssignableFrom(loaded))
                    recursion.appendErrorMessage("Custom Value Generators must use a ValueGenerator class");
            }
        }
        else
        {
            if (getValue() == null || getValue().isEmpty()) recursion.appendErrorMessage("Fixed and Pluggable Constants must specify a value");
        }
    }

    //======================================================================================================================
    // METHODS : DEPLOYMENT LOCATION INFORMATION


    /// Returns the path of the properties file holding the value of this pluggable constant: the project key (type 1) or
    /// the prefix, then the group name unless it is the global group, then the properties file name.
    /// Returns null for custom value generators and fixed constants.

    public String getLocation() {

        // getType() must not be null here, or this call throws NullPointerException. The method
        // also needs a group reference below.
        if (getType().asInt() == ValueGeneratorType.CUSTOM || getType().asInt() == ValueGeneratorType.FIXED)
            return null;

        StringBuilder locationPath = new StringBuilder();
        // Type 1 starts the path with the project key; other pluggable types use PREFIX. For
        // example, a non-global group "g" gives "txfrmr/g/PluggableConstants.properties".
        if (getType().asInt() == ValueGeneratorType.PLUGGABLE_PROJECT_SPECIFIC) {
            locationPath.append(getProject().getProperties().getProjectKey());
        }
        else
            locationPath.append(PREFIX);
        locationPath.append("/");
        String grp = getGroupReference().getLocalName();
        // The global group adds no path segment, so its file sits directly under the key or
        // prefix.
        if (! grp.equals(GroupName.GLOBAL_GROUP_NAME_STRING)) {
            locationPath.append(grp);
            locationPath.append("/");
        }
        locationPath.append(DEFAULT_PROPERTIES_FILE_NAME);
        locationPath.append(".properties");
        return locationPath.toString();

    }

    //======================================================================================================================
    // INNER CLASS : FixedConstant

    /// Provides access to a fixed constant which is defined within the config file as part of the mapping file.

    private class FixedConstant extends ValueGenerator
    {
        public Class getObjectClass() { return String.class; }

        /**
         * The value is read on each call, so later edits to "value" are picked up without
         * rebuilding.
         */
        public Object generateValue() { return ValueGeneratorInfo.this.getValue(); }
    }

    //======================================================================================================================
    // INNER CLASS : PluggableConstant

    /// Provides access to a pluggable constant whose value is retrieved from the project's PluggableConstantProvider.

    private class PluggableConstant extends ValueGenerator
    {
        private String _value;

        PluggableConstant() {


            // At design time no lookup is done and generateValue falls back to the configured
            // value. At run time a missing provider or value fails here, when the tbean is built.
            if (! TransformerEnv.isDesignTime()) {
                // first, work out the key to obtain the lookup value from
                String prefix = null;
                String groupName = ValueGeneratorInfo.this.getGroupReference().getLocalName();
                Project project = ValueGeneratorInfo.this.getProject();
                // Only type 1 passes the project key as prefix; other pluggable types pass a null
                // prefix to the provider.
                if (ValueGeneratorInfo.this.getType() != null && ValueGeneratorInfo.this.getType().asInt() == ValueGeneratorType.PLUGGABLE_PROJECT_SPECIFIC)
                    prefix = project.getProperties().getProjectKey(); // pick up the key from the project properties

                // get the retrieval function
                PluggableConstantProvider pvf = project.getPluggableConstantProvider();
                if (pvf == null)throw new IllegalStateException("No PluggableConstantProvider has been set - Pluggable Constants may not be used");

                // finally, use the function to perform the retrieval
                Object retrieved = pvf.retrieveValue(prefix, groupName, ValueGeneratorInfo.this.getName().toString());
                if (retrieved == null) throw new IllegalStateException("No value found for Pluggable Constant '" + ValueGeneratorInfo.this.getName().toString() + "'");
                // The provider's result is cast to String, so a non-String value throws
                // ClassCastException here.
                _value = (String)retrieved;
            }
        }

        public Class getObjectClass() { return String.class; }

        public Object generateValue() {
            // Design time is checked on every call, so this gives the same result as the
            // constructor's branch choice.
            if (TransformerEnv.isDesignTime()) return ValueGeneratorInfo.this.getValue();
            return _value;
        }
    }
}
