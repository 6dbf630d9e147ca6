package com.ellaria.translator.licensing.enums;

/**
 * The scope a licence is issued for; stored by name in the licence's SCOPE property.
 */
public enum LicenceScope {
    /**
     * Stored by name, so renaming the constant changes what stored licences must hold.
     */
    RUNTIME
}
