package com.ellaria.translator.licensing.enums;

/**
 * The role of the owner of an earmarked library. Libraries owned by a partner need a runtime
 * licence installed for that partner.
 */
public enum LicenseeRole {
    /**
     * Read from the manifest with valueOf, so the manifest value must equal this name exactly.
     */
    PARTNER
}
