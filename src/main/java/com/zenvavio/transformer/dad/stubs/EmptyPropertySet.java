/*
 * A property set with no entries. size is 0, name lookups give -1, anyNonFixed is false and the
 * context object is null. Every index-based accessor and setter throws
 * ArrayIndexOutOfBoundsException, because no index is valid when the size is zero.
 */
package com.zenvavio.transformer.dad.stubs;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.dad.simpletypes.Name;

public class EmptyPropertySet implements PropertySet {
    public int size() { return 0; }
    public PropertyDefinition getPropertyDefinition(int index) {
        // Throws for every index, including 0, because the set has no entries.
        throw new ArrayIndexOutOfBoundsException(index);
    }
    public Property getDefaultProperty(int index) {
        throw new ArrayIndexOutOfBoundsException(index);
    }
    public boolean isFixed(int index) { throw new ArrayIndexOutOfBoundsException(index); }
    public boolean showInGui(int index) { throw new ArrayIndexOutOfBoundsException(index); }
    public boolean anyNonFixed() { return false; }
    public Property getActualProperty(int index) {
        throw new ArrayIndexOutOfBoundsException(index);
    }
    public Property getEffectiveProperty(int index) {
        throw new ArrayIndexOutOfBoundsException(index);
    }
    public int indexForName(String name) { return -1; }
    public void setActualValue(int index, Object actualValue, ConfigUpdater originator) {
        throw new ArrayIndexOutOfBoundsException(index);
    }
    /**
     * The name-based setter also throws, with no index in the exception, since no name maps to an
     * entry here.
     */
    public void setActualValue(Name name, Object actualValue, ConfigUpdater originator) {
        throw new ArrayIndexOutOfBoundsException();
    }
    public ConfigObject getContextObject() { return null; }
}
