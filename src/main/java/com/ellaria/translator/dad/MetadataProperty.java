/*
 * Wraps one lookup-table entry as its name cell, a typed name and a typed value, ready for
 * composition.
 */
package com.ellaria.translator.dad;

import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TableEntry;

import java.util.Optional;

public class MetadataProperty {
    private Property inProperty;
    private MetadataPropertyName metadataPropertyname;
    private MetadataPropertyValue metadataPropertyValue;

    /**
     * The entry's name must be a MetadataPropertyName and its value a MetadataPropertyValue or
     * null. A null value becomes an empty value that is not attached to the entry. Placeholders
     * are scanned here, so isSimple is accurate at once.
     */
    public MetadataProperty(TableEntry entry) {
        this.inProperty = entry.getInProperty();

        metadataPropertyname = (MetadataPropertyName) entry.getIn();

        metadataPropertyValue = Optional
                .ofNullable((MetadataPropertyValue) entry.getOut())
                .orElse(new MetadataPropertyValue(null));
        metadataPropertyValue.checkImportedProperties();
    }

    public Property getInProperty() {
        return inProperty;
    }

    public MetadataPropertyName getMetadataPropertyName() {
        return metadataPropertyname;
    }

    public MetadataPropertyValue getMetadataPropertyValue() {
        return metadataPropertyValue;
    }
}
