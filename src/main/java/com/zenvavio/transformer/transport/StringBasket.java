/*
 * Named list of strings whose Jackson root name is stringBasket. get first handles
 * ValidatedStringMessage and its array type, then passes other types to ItemBasket.get, which
 * resolves String and StringItem requests.
 */
package com.zenvavio.transformer.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.zenvavio.transformer.exposedservices.ValidatedStringMessage;

import java.util.List;

@JsonRootName("stringBasket")
public class StringBasket extends ItemBasket<String, StringItem> {
    public StringBasket() {
    }

    public StringBasket(List<StringItem> list) {
        super(list);
    }

    public List<StringItem> getStringItem() {
        return getItems();
    }

    /**
     * Unwrapped, each item appears as a repeated element directly under the root, with no
     * enclosing list element.
     */
    @JacksonXmlElementWrapper( useWrapping = false )
    public void setStringItem(List<StringItem> l) {
        setItems(l);
    }

    @SuppressWarnings({"unchecked", "UnusedDeclaration"})
    public <C> C get(String name, Class<C> type) {
        // For a name with no item the single form returns null, while the array form returns an
        // empty array since getItems never returns null.
        if (type.equals(ValidatedStringMessage.class)) {
            StringItem item = getItem(name);
            if (null == item) {
                return null;
            }
            return (C) item.createValidatedStringMessage();
        }

        if (type.equals(ValidatedStringMessage[].class)) {
            List<StringItem> items = getItems(name);
            if (null != items) {
                // The array keeps the basket's order of the matching items.
                ValidatedStringMessage[] msgs = new ValidatedStringMessage[items.size()];
                int i = 0;
                for (StringItem item : items) {
                    msgs[i++] = item.createValidatedStringMessage();
                }
                return (C) msgs;
            }
            return null;
        }

        return super.get(name, type);
    }

    @Override
    public StringItem createItem(String name, String value) {
        return new StringItem(name, value);
    }

    @Override
    @JsonIgnore
    public Class<String> getValueClass() {
        return String.class;
    }

    @Override
    @JsonIgnore
    public Class<StringItem> getItemClass() {
        return StringItem.class;
    }
}
