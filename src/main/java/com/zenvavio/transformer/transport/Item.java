/*
 * Serializable holder of one value with an optional name, validation message and validity flag;
 * subclasses add typed accessors under their own property names.
 */
package com.zenvavio.transformer.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenvavio.transformer.exposedservices.ValidationReport;

import java.io.Serializable;

public class Item<T> implements Serializable {
    public Item() {}
    public Item(T value) {
        _value = value;
    }
    public Item(String name, T value) {
        _name = name;
        _value = value;
    }

    private T _value;
    private String _name;
    private String _validationMessage;
    private Boolean _isValid;

    public T getValue() {
        return _value;
    }

    /**
     * Ignoring the setter keeps Jackson from treating the generic value as a property, leaving
     * subclass accessors such as getBytes to carry it.
     */
    @JsonIgnore
    public void setValue(T value) {
        _value = value;
    }

    /**
     * A null name is left out of the output.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @SuppressWarnings({"UnusedDeclaration"})
    public void setValidationMessage(String msg) {
        _validationMessage = msg;
    }

    public String getValidationMessage() {
        return _validationMessage;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @SuppressWarnings({"UnusedDeclaration"})
    public void setValid(Boolean valid) {
        _isValid = valid;
    }

    public Boolean isValid() {
        return _isValid;
    }

    /**
     * The report is filled only when the validity flag is set; with a null flag it is returned as
     * newly constructed.
     */
    public ValidationReport createValidationReport() {
        ValidationReport vr = new ValidationReport();
        Boolean v = isValid();
        if (null != v) {
            vr.setErrorReport( getValidationMessage() );
            vr.setValid(isValid());
        }
        return vr;
    }
}
