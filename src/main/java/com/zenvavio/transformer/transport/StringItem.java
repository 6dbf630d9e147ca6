/*
 * String item whose Jackson root name is stringItem, exposing its value as the string property and
 * convertible to a ValidatedStringMessage.
 */
package com.zenvavio.transformer.transport;

import com.fasterxml.jackson.annotation.JsonRootName;
import com.zenvavio.transformer.exposedservices.ValidatedStringMessage;

@JsonRootName("stringItem")
public class StringItem extends Item<String> {
    public StringItem() {}
    public StringItem(String name, String str) {
        super(name, str);
    }
    public StringItem(String str) {
        super(str);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setString(String str) {
        setValue(str);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public String getString() {
        return getValue();
    }

    /**
     * The text counts as valid exactly when the validation message is null or empty; e.g. an empty
     * message gives valid true with an empty error report.
     */
    public ValidatedStringMessage createValidatedStringMessage() {
        ValidatedStringMessage vsm = new ValidatedStringMessage();
        vsm.setText(getString());
        vsm.setOutputErrorReport(getValidationMessage());
        vsm.setValid(null == getValidationMessage() || getValidationMessage().isEmpty());
        return vsm;
    }
}
