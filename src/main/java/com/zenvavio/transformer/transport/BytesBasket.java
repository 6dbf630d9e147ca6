/*
 * Named list of byte arrays whose Jackson root name is bytesBasket. get adds two target types on
 * top of the base lookup: a ValidatedBytesMessage built from the first item with the name, or an
 * array of them from every such item; any other type goes to ItemBasket.get.
 */
package com.zenvavio.transformer.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.zenvavio.transformer.exposedservices.ValidatedBytesMessage;

import java.util.List;

@JsonRootName("bytesBasket")
public class BytesBasket extends ItemBasket<byte[], BytesItem> {
    public BytesBasket() {
    }

    public BytesBasket(List<BytesItem> list) {
        super(list);
    }

    public List<BytesItem> getBytesItem() {
        return getItems();
    }

    /**
     * Without wrapping, the items are read as repeated elements directly under the root rather
     * than inside an extra wrapper element.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    public void setBytesItem(List<BytesItem> l) {
        setItems(l);
    }

    public <C> C get(String name, Class<C> type) {
        if (type.equals(ValidatedBytesMessage.class)) {
            BytesItem item = getItem(name);
            if (null == item) {
                return null;
            }
            return (C) item.createValidatedBytesMessage();
        }

        // getItems never returns null, so an absent name yields an empty array here, while the
        // single form above yields null.
        if (type.equals(ValidatedBytesMessage[].class)) {
            List<BytesItem> items = getItems(name);
            if (null != items) {
                ValidatedBytesMessage[] msgs = new ValidatedBytesMessage[items.size()];
                int i = 0;
                for (BytesItem item : items) {
                    msgs[i++] = item.createValidatedBytesMessage();
                }
                return (C) msgs;
            }
            return null;
        }

        return super.get(name, type);
    }

    @Override
    public BytesItem createItem(String name, byte[] value) {
        return new BytesItem(name, value);
    }

    @Override
    @JsonIgnore
    public Class<byte[]> getValueClass() {
        return byte[].class;
    }

    @Override
    @JsonIgnore
    public Class<BytesItem> getItemClass() {
        return BytesItem.class;
    }
}
