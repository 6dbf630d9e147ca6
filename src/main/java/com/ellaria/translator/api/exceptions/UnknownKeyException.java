/*
 * Checked exception for a key missing from the project; for MESSAGE_DEF and key "abc" the message
 * reads "The Message Definition key 'abc' is not contained in the project."
 */
package com.ellaria.translator.api.exceptions;

public class UnknownKeyException extends Exception {
    public UnknownKeyException(final String key,
                               final UnknownIdType type) {
        super("The " + type.description + " key '" + key + "' is not contained in the project.");
    }

    public enum UnknownIdType {
        MESSAGE_DEF("Message Definition"),
        VALIDATION_RULE_SET("Validation Rule Set"),
        ENRICHMENT_RULE_SET("Enrichment Rule Set"),
        CONDITION("Condition"),
        MAPPING("Mapping");

        String description;

        UnknownIdType(String desc) {
            description = desc;
        }
    }
}
