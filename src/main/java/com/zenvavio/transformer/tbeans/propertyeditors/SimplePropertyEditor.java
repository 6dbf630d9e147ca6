package com.zenvavio.transformer.tbeans.propertyeditors;

/**
 * Editors whose values can be built from the string alone, without a containing object.
 */
public interface SimplePropertyEditor extends StringBasedPropertyEditor {

    Object makeFromString(String valueString) throws Exception;

    /**
     * Used instead of makeFromString when the configuration holds an empty value.
     * The default behaviour is to return the given empty String instance.
     * 
     * @param s the empty String value
     * @return the object instance of the property
     */
    default Object makeFromEmptyValue(String s) {
        // Empty values bypass makeFromString, so editors that cannot parse "" need not handle it.
        return s;
    }

}
