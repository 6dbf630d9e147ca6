/*
 * Byte-array item whose name is written before its bytes.
 */
package com.zenvavio.transformer.transport;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.zenvavio.transformer.exposedservices.ValidatedBytesMessage;

@JsonPropertyOrder( { "name", "bytes" } )
public class BytesItem extends Item<byte[]> {
    public BytesItem() {}
    public BytesItem(String name, byte[] bytes) {
        super(name, bytes);
    }
    public BytesItem(byte[] bytes) {
        super(bytes);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setBytes(byte[] bytes) {
        setValue(bytes);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public byte[] getBytes() {
        return getValue();
    }

    // Validity comes from the validation message, not from isValid(): null or empty text means
    // valid, so a message of "bad length" gives valid false with that text as the error report.
    public ValidatedBytesMessage createValidatedBytesMessage() {
        ValidatedBytesMessage vbm = new ValidatedBytesMessage();
        vbm.setData(getBytes());
        vbm.setOutputErrorReport(getValidationMessage());
        vbm.setValid(null == getValidationMessage() || getValidationMessage().isEmpty());
        return vbm;
    }
}
