/*
 * Raw text of a metadata entry, which may reference other values through placeholders of the form
 * {$name$}. checkImportedProperties collects the referenced names. setComposedValue then
 * substitutes reserved values and simple sibling values into a copy of the text, and records an
 * error for each reference it cannot resolve. Validation reports over-long raw text first and the
 * recorded errors second, and derived values also give an information message naming their
 * template.
 */
package com.ellaria.translator.dad;

import com.ellaria.translator.validation.InformedValue;
import com.zenvavio.validation.ValidatedValue;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class MetadataPropertyValue implements ValidatedValue, InformedValue, Serializable {

    private static final int PROPERTY_CONSTRAINT_MAX_LENGTH = 256;
    private static final String PLACEHOLDER_START = "{$";
    private static final String PLACEHOLDER_END = "$}";
    /**
     * Non-greedy, so "{$A$}-{$B$}" yields A and B separately; an empty "{$$}" matches nothing.
     */
    private static final Pattern PLACEHOLDER_PATTERN =
            Pattern.compile(
                    Pattern.quote(PLACEHOLDER_START)+"(.+?)"+Pattern.quote(PLACEHOLDER_END)
            );

    private String value;
    private String composedValue;
    /**
     * Distinct placeholder names found by the last scan; an empty set means the value is simple.
     */
    private final Set<String> importedProperties = new HashSet<>();
    /**
     * Errors from the last composition; cleared at the start of each composition.
     */
    private final List<String> errors = new ArrayList<>();

    /**
     * Null, or "- Please Specify -" with surrounding spaces ignored, is stored as "", so
     * checkImportedProperties never receives null from this constructor.
     */
    public MetadataPropertyValue(String value) {
        this.value = value == null ||
                "- Please Specify -".equals(value.trim()) ?
                "" :
                value;
    }

    public boolean isSimple() {
        return importedProperties.isEmpty();
    }

    public String getValue() {
        return value;
    }

    /**
     * Does not rescan placeholders; isSimple stays stale until checkImportedProperties or
     * buildComposedValue runs.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getComposedValue() {
        return composedValue;
    }

    /**
     * A simple value keeps composedValue null. Otherwise every occurrence of each imported name is
     * replaced. Example: "v{$Project Version$}-{$Region$}" with reserved version "2.1" and simple
     * Region "EU" gives "v2.1-EU". A reference to itself, to a derived entry or to an unknown name
     * adds an error and leaves that placeholder as written.
     */
    public void setComposedValue(
            String ownName,
            Map<String, Metadata.ReservedPropertyValue> reservedProperties,
            Map<String, MetadataProperty> properties) {
        errors.clear();
        composedValue = null;

        if (isSimple()) {
            return;
        }

        composedValue = value;

        importedProperties.stream().forEach(name -> {
            if (name.equals(ownName)) {
                addError("The property cannot derive from itself.");
            } else if (reservedProperties.containsKey(name)) {
                composedValue = derivedPropertyReplacement(
                        composedValue,
                        name,
                        ObjectUtils.defaultIfNull(reservedProperties.get(name).getValue(), "")
                );
            } else {
                Optional<MetadataProperty> entry = Optional.ofNullable(properties.get(name));
                if (entry.isPresent()) {
                    MetadataPropertyValue property = entry.get().getMetadataPropertyValue();
                    if (property.isSimple()) {
                        composedValue = derivedPropertyReplacement(
                                composedValue,
                                name,
                                ObjectUtils.defaultIfNull(property.getValue(), ""));
                    } else {
                        addError(MessageFormat.format(
                                "The property ''{0}'' could not be used since it is a derived property itself.",
                                name
                        ));
                    }
                } else {
                    addError(MessageFormat.format("The property ''{0}'' could not be found.", name));
                }
            }
        });
    }

    /**
     * The placeholder and the replacement are both quoted, so names with regex characters and
     * values containing '$' or '\' are taken literally.
     */
    private String derivedPropertyReplacement(String inputString, String key, String value) {
        return inputString.replaceAll(
                Pattern.quote(PLACEHOLDER_START) + Pattern.quote(key) + Pattern.quote(PLACEHOLDER_END),
                Matcher.quoteReplacement(value)
        );
    }

    /**
     * Derived values show the composition result, which is null until setComposedValue has run.
     */
    public String getTextRepresentation() {
        return isSimple() ? value : composedValue;
    }

    public void checkImportedProperties() {
        importedProperties.clear();

        // value must not be null here, because Pattern.matcher throws on null.
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(value);

        while (matcher.find()) {
            importedProperties.add(matcher.group(1));
        }
    }

    /**
     * Rescans and recomposes in one step; with a null propertyName, no self-reference can be
     * detected.
     */
    public void buildComposedValue(
            MetadataPropertyName propertyName, Map<String, Metadata.ReservedPropertyValue> reservedProperties,
            Map<String, MetadataProperty> properties) {
        String name = (propertyName == null) ?
                null : propertyName.getName();

        checkImportedProperties();
        setComposedValue(name, reservedProperties, properties);
    }

    public boolean hasImportedProperty(Object name) {
        return importedProperties.contains(name);
    }

    private void addError(String message) {
        errors.add(message);
    }
    
    public String toString() {
        return value;
    }

    @Override
    public boolean isValid() {
        return getValidationMessage() == null;
    }

    @Override
    public String getValidationMessage() {
        // StringUtils.length treats null as 0; the length check takes priority over composition
        // errors, which are joined into one message.
        if (StringUtils.length(value) > PROPERTY_CONSTRAINT_MAX_LENGTH) {
            return "Property value is too long.  Max. "+PROPERTY_CONSTRAINT_MAX_LENGTH+" characters allowed";
        }

        if (!errors.isEmpty()) {
            return com.zenvavio.util.StringUtils.linesToString(errors);
        }

        return null;
    }

    @Override
    public String getInformationMessage() {
        if (!isSimple()) {
            // Doubled quotes are MessageFormat's escape for a literal quote, giving for example
            // Derived from '{$Region$}'.
            return MessageFormat.format("Derived from ''{0}''.", value);
        }

        return null;
    }

    /**
     * Builds a placeholder: "Region" becomes "{$Region$}".
     */
    public static String wrapWithPlaceholders(String name) {
        return PLACEHOLDER_START + name + PLACEHOLDER_END;
    }
}
