/*
 * Abstract base for editors whose smart reference values may be shared. A subclass supplies the
 * reference class R and the target class C, and builds references in makeFromString. isInstance
 * accepts R and its subclasses. getValueForTBean turns a stored reference into its referenced
 * object, cast to C. No context is added and no metaproperties are declared.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;

/**
 * For SmartReferences whose values are shared across a configuration
 *
 * @param <R> the smart reference type
 * @param <C> the type of the referenced config object
 */
public abstract class ShareableSmartReferenceEditor<R extends SmartReference, C extends ConfigObject> implements
        SmartReferencePropertyEditor, InsulatingPropertyEditor {

    protected abstract Class<R> getSmartReferenceClass();

    protected abstract Class<C> getConfigObjectClass();

    @Override
    public abstract R makeFromString(String valueString, ConfigObject containingProperty) throws Exception;

    @Override
    public boolean isInstance(Object obj) {
        // A null value is never an instance, and subclasses of R are accepted through
        // isAssignableFrom.
        return obj != null && getSmartReferenceClass().isAssignableFrom(obj.getClass());
    }

    @Override
    public String getErrorMessage(Object value) {
        // A null value has no error. Any non-null value reaching this method throws
        // IllegalArgumentException instead of returning a message.
        if (value == null) {
            return null;
        } else {
            throw new IllegalArgumentException(
                    "Object should be instance of SmartReference - validation should be handled automatically");
        }
    }

    @Override
    public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex) {
    }

    @Override
    public boolean valuesAreShareable() {
        return true;
    }

    @Override
    public PropertyDefinition[] getMetaPropertyDefinitions() {
        // Null rather than an empty array. buildStaticMetapropertyDefinitionsDesignTime checks for
        // null before looping.
        return null;
    }

    @Override
    public C getValueForTBean(Object propertyValue) {
        R reference = getSmartReferenceClass().cast(propertyValue);
        // Both casts throw ClassCastException on a mismatched type. A reference whose getObject
        // returns null yields null.
        return getConfigObjectClass().cast(reference.getObject());
    }

}
