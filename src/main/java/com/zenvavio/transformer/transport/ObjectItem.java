/*
 * Item holding an arbitrary object, exposed as the object property, that can be turned into a
 * ValidatedObjectMessage.
 */
package com.zenvavio.transformer.transport;

import com.zenvavio.transformer.exposedservices.ValidatedObjectMessage;

public class ObjectItem extends Item<Object> {
    public ObjectItem() {}
    public ObjectItem(String name, Object obj) {
        super(name, obj);
    }

    public ObjectItem(Object obj) {
        super(obj);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setObject(Object obj) {
        super.setValue(obj);
    }

    public Object getObject() {
        return getValue();
    }

    /**
     * Marks the message valid when the validation message is null or empty, ignoring the validity
     * flag.
     */
    public ValidatedObjectMessage createValidatedObjectMessage() {
        ValidatedObjectMessage vom = new ValidatedObjectMessage();
        vom.setObject(getObject());
        vom.setOutputErrorReport(getValidationMessage());
        vom.setValid(null == getValidationMessage() || getValidationMessage().isEmpty());
        return vom;
    }
}
