/*
 * Named list of arbitrary objects whose Jackson root name is objectBasket. get first handles
 * ValidatedObjectMessage and its array type, built from the first or every item with the name,
 * then hands other types to ItemBasket.get.
 */
package com.zenvavio.transformer.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.zenvavio.transformer.exposedservices.ValidatedObjectMessage;

import java.util.List;

@JsonRootName("objectBasket")
public class ObjectBasket extends ItemBasket<Object, ObjectItem> {
    public ObjectBasket() {
    }

    public ObjectBasket(List<ObjectItem> list) {
        super(list);
    }

    public List<ObjectItem> getObjectItem() {
        return getItems();
    }

    public void setObjectItem(List<ObjectItem> l) {
        setItems(l);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public <C> C get(String name, Class<C> type) {
        if (type.equals(ValidatedObjectMessage.class)) {
            ObjectItem item = getItem(name);
            if (null == item) {
                return null;
            }
            return (C) item.createValidatedObjectMessage();
        }

        // An absent name yields an empty array here, because getItems never returns null.
        if (type.equals(ValidatedObjectMessage[].class)) {
            List<ObjectItem> items = getItems(name);
            if (null != items) {
                ValidatedObjectMessage[] msgs = new ValidatedObjectMessage[items.size()];
                int i = 0;
                for (ObjectItem item : items) {
                    msgs[i++] = item.createValidatedObjectMessage();
                }
                return (C) msgs;
            }
            return null;
        }

        return super.get(name, type);
    }

    @Override
    @JsonIgnore
    public Class<Object> getValueClass() {
        return Object.class;
    }

    @Override
    @JsonIgnore
    public Class<ObjectItem> getItemClass() {
        return ObjectItem.class;
    }

    @Override
    public ObjectItem createItem(String name, Object value) {
        return new ObjectItem(name, value);
    }
}
