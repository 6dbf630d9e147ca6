package com.zenvavio.binding;

import java.util.HashMap;
import java.util.Map;

/**
 * Default POJO implementation of an FieldDescriptor. The preferred approach is
 * to populate the FieldDescriptor explicitly via code/templated extension from
 * an authoritative source (data dictionary/database etc) other than as annotations
 * - so long as changes are propogated consistently.
 *
 * @see FieldDescriptor
 */
public class FieldDescriptorImpl implements FieldDescriptor {

    /**
     * Traits are held separately in _traitMap and are not among these bean properties.
     */
    private String _fieldName;
    private String _fieldLabel;
    private boolean _mandatory;
    private int _length;
    private Class _valueClass;
    private DateTimeType _temporalType;
    private ValueListDescriptor _valueListDescriptor;
    private boolean _isList;
    private Map<String, FieldDescriptor> _nestedDescriptors;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// FieldDescriptorTrait ///////////////////////////////////////////////////////////////////////////


    private Map<Class, FieldDescriptorTrait> _traitMap = new HashMap<Class, FieldDescriptorTrait>();


    /**
     * Instantiates blank instance using Java Bean pattern.
     * <p>
     * Call the setter methods to fill out the properties, or consider constructor instead.
     * </p>
     */
    public FieldDescriptorImpl() {
    }


    /**
     * Instantiates a fully populated instance. Consider the alternative Java Bean approach
     * to populate the properties ad-hoc.
     * <p>
     *  List codes follow the conventions defined in {@link ValueListDescriptor}.
      * </p>
     * @param fieldName Name (identifier) associated with field at its source
     * @param fieldLabel Short descriptive label associated with this field
     * @param mandatory True means may value must be specified (cannot be null)
     * @param length Maximum length of value permitted (ignored unless the valueclass is Strin)
     * @param valueClass Class associated with field by framework (used to deserialise to/from storage)
     * @param temporalType Temporal type (date, time, timestamp), or null (if not temporal)
     * @param valueListDescriptor List of values associate with field (may be null)
     * @param traits Non-standard traits associated with field.
     */
    public FieldDescriptorImpl(String fieldName, String fieldLabel, boolean mandatory, int length, Class valueClass,
                               DateTimeType temporalType, ValueListDescriptor valueListDescriptor, FieldDescriptorTrait... traits)
    {
        // The default is a field that is not a list.
        this(fieldName, fieldLabel, mandatory, length, valueClass, temporalType, valueListDescriptor, false, traits);
    }

    /**
     * Instantiates a fully populated instance. This form should be used to response with the type
     * indicates a list of objects which should be rendered/represented in the database as a many-1
     * relationship.
     * <p>
     * See the alternate form for full details.
     * </p>
     *
     * @see #FieldDescriptorImpl(String, String, boolean, int, Class, FieldDescriptor.DateTimeType, ValueListDescriptor, FieldDescriptorTrait...)
     */
    public FieldDescriptorImpl(String fieldName, String fieldLabel, boolean mandatory, int length, Class valueClass,
                               DateTimeType temporalType, ValueListDescriptor valueListDescriptor, boolean isList,
                               FieldDescriptorTrait... traits)
    {
        super();
        _fieldName = fieldName;
        _fieldLabel = fieldLabel;
        _mandatory = mandatory;
        _length = length;
        _valueClass = valueClass;
        _temporalType = temporalType;
        _valueListDescriptor = valueListDescriptor;
        _isList = isList;

        setTraits(traits);          // Populate internal map with provided responses
    }


    /**
     * Initializes instance with responses copied from another.
     * Intended primarily for use in constructing with explicit naming translation.
     *
     * @param fieldName Name desired for this instance
     * @param other Other instance whose attributes are to be copied
     */
    public FieldDescriptorImpl(String fieldName, FieldDescriptor other) {
        // The nested descriptors of the other instance are not copied, so the copy starts with
        // null, which means scalar. Traits are re-keyed by their concrete class.
        this(fieldName, other.getFieldLabel(), other.isMandatory(), other.getLength(), other.getValueClass(),
                other.getTemporalType(), other.getValueListDescriptor(), other.isList(), other.getTraits());
    }


    /**
     * Initializes instance with entirely with responses copied from another.
     * Intended primarily for simple copy constructor use.
     *
     * @param other Other instance whose attributes are to be copied
     */
    public FieldDescriptorImpl(FieldDescriptor other) {
    	this(other.getFieldName(), other);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// FieldDescriptor interface /////////////////////////////////////////////////////////////////

    public ValueListDescriptor getValueListDescriptor() {
        return _valueListDescriptor;
    }

    public String getFieldName() {
        return _fieldName;
    }

    public String getFieldLabel() {
        return _fieldLabel;
    }

    public boolean isMandatory() {
        return _mandatory;
    }

    public int getLength() {
        return _length;
    }

    public Class getValueClass() {
        return _valueClass;
    }

    public DateTimeType getTemporalType()  { return _temporalType; }

    public Map<String, FieldDescriptor> getNestedDescriptors() {
        return _nestedDescriptors;
    }

    public boolean isList() {
        return _isList;
    }


    public <T extends FieldDescriptorTrait> T getTrait(Class<T> featureClass) {
        // This cast is unchecked, but every entry was stored under its own getClass(), so the cast
        // holds.
        return (T) _traitMap.get(featureClass);
    }

    public FieldDescriptorTrait[] getTraits() {
        // The array is a new copy, so changing it does not affect the stored traits.
        return _traitMap.values().toArray(new FieldDescriptorTrait[_traitMap.size()]);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    /// Accessors ////////////////////////////////////////////////////////////////////////////////

    public void setFieldLabel(String label) {
        _fieldLabel = label;
    }

    public void setFieldName(String name) {
        _fieldName = name;
    }

    public void setIsList(boolean isList) {
        _isList = isList;
    }

    public void setLength(int length) {
        _length = length;
    }

    public void setMandatory(boolean mandatory) {
        _mandatory = mandatory;
    }

    public void setNestedDescriptors(Map<String, FieldDescriptor> descritptors) {
        _nestedDescriptors = descritptors;
    }

    public void setTemporalType(DateTimeType type) {
        _temporalType = type;
    }

    /**
     * Set the traits associated with the field.
     * <p>
     * Mapped to internal values according to their underlying class.
     * </p>
     *
     * @param traits List of traits to associate with field
     */
    public void setTraits(FieldDescriptorTrait... traits) {
        // Existing traits are always cleared first, so a null argument removes all of them.
        _traitMap.clear();

        if (traits != null) {
            for (FieldDescriptorTrait feature : traits) {
                // A null element inside the array throws a NullPointerException here, which leaves
                // the map partly filled.
                _traitMap.put(feature.getClass(), feature);
            }
        }
    }


    public void setValueClass(Class clazz) {
        _valueClass = clazz;
    }

    public void setValueListDescriptor(ValueListDescriptor descriptor) {
        _valueListDescriptor = descriptor;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Utility methods //////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        if (_fieldLabel != null) {
            // When there is a label it is shown in preference to the system name.
            return _fieldLabel;
        }
        return _fieldName;
    }


}
