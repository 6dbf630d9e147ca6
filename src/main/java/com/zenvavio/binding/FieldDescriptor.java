package com.zenvavio.binding;

import java.util.Map;

/**
 * FieldDescriptor summarises information about a field. See
 * the bean properties for the available descriptions.
 *
 * @see FieldDescriptorImpl
 * @see ValueListDescriptor
 */
public interface FieldDescriptor {

    
    /**
     * Type specifier qualifiers for timestamp types.
     */
    enum DateTimeType {
	/**
	 * getTemporalType returns null for a field that is not temporal, rather than using a member of
	 * this enum.
	 */
	DATE,
	TIME,
	TIMESTAMP
    }
    

    /**
     * Value which indicates that length is indeterminate (e.g. an arbitrary sized
     * entity). This may be used in lieu of a specific length value for the String type
     * (which is permitted to be arbitrary) allowing clients to take appropriate action
     * (e.g. by creating a special purpose tool for LOBs).
     *
     * @see #getLength()
     */
    public final static int LENGTH_IS_LOB = -1;
    

    /**
     * System name associated with this field (e.g. name of getter)
     *
     * @return System name
     */
    public String getFieldName();
    
    /**
     * Optional short descriptive name for this field
     *
     * @return Short descriptive name associated with field. May be null.
     */
    public String getFieldLabel();
    
    /**
     * Optional value list associated with field
     *
     * @return Value list associated with field. May be null.
     */
    public ValueListDescriptor getValueListDescriptor();

    /**
     * True if this field may not be null.
     *
     * @return True if field is mandatory
     */
    public boolean isMandatory();
    
    /**
     * If the field is a String type then this is the maximum length allowed.
     *
     * @see #LENGTH_IS_LOB  
     * @return Maximum length of field (irrespective of type or traits)
     */
    public int getLength();
    
    /**
     * Value class of this field (e.g. String.class)
     *
     * @return Value class used to model this field
     */
    public Class getValueClass();
    
    /**
     * Temporal type (date, time, timestamp) of this field (or null if not temporal)
     * 
     * @return Temporal type or null for other types.
     */
    public DateTimeType getTemporalType();

    /**
     * See getNestedDescriptors
     *
     * @return True means that this is a list of 0..* values matching the value class
     *         or more complex structure.
     */
    public boolean isList();

    /**
     * Where the field is composite (the value class represents an aggregation).
     * the map should return a series of field descriptors for each of the sub-components
     * e.g. name_firstname etc. Note that a Composites may be lists (isList returns true)
     * in which case the map IS the list element template.
     *
     * @return Map of nested descriptors. Null indicates scalar.
     */
    public Map<String, FieldDescriptor> getNestedDescriptors();

    /**
     * Return the {@link FieldDescriptorTrait feature} of the type specified
     *
     * @param desiredType Class of feature which is being sought
     * @param <T> Type of expected response (determined implicitly from desiredType)
     * @return An instance of the specified type (if applicable/present)
     *         or null otherwise.
     */
    public <T extends FieldDescriptorTrait> T getTrait(Class<T> desiredType);

    /**
     * Return all the features associated with the field (or an empty array,
     * if there are no features).
     *
     * @return Elements registered with the field, or
     *         an empty array if none.
     */
    public FieldDescriptorTrait[] getTraits();
}
