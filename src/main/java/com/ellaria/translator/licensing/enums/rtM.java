package com.ellaria.translator.licensing.enums;

/**
 * The usage of a runtime licence, stored by name in the licence's USAGE property:
 * C for an integration runtime licence, E for an application runtime licence.
 */
public enum rtM {
    /**
     * Stored by name, so renaming a constant changes the stored value.
     */
    C,
    E
}
