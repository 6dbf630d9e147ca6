/*
 * Holds a default or fixed value, chosen through the two static factories. isDefault and isFixed
 * read a private short code, and getValue returns the value as given.
 */
package com.zenvavio.w3c.xmlschema;

public class ComponentValueConstraint {
    
    private Object _value;
    
    private short _type;
    
    private ComponentValueConstraint(short type, Object value) {
        _type = type;
        _value = value;
    }
    
    public static ComponentValueConstraint defaultValueConstraint(Object value) {
        return new ComponentValueConstraint(DEFAULT, value);
    }
    
    public static ComponentValueConstraint fixedValueConstraint(Object value) {
        return new ComponentValueConstraint(FIXED, value);
    }
    
    public boolean isDefault() {
        return _type == DEFAULT;
    }
    
    public boolean isFixed() {
        return _type == FIXED;
    }
    
    public Object getValue() {
        return _value;
    }
    
    /**
     * Delegates to the stored value, so a null value makes this throw NullPointerException.
     */
    @Override
    public String toString() {
        return _value.toString();
    }
    
    private static final short DEFAULT = 0;
    private static final short FIXED   = 1;
}
