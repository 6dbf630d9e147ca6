package com.ellaria.translator.licensing.enums;

/**
 * The names of the properties held by the signable property sets (licences, persistent details
 * and requests). The name of each constant is the key under which its value is stored.
 */
public enum PropertyName {
    /**
     * The constant names are the stored keys; renaming one means values stored under the old name
     * are no longer found.
     */
    LICENCE_ID,
    COMMENCEMENT_DATE,
    SCOPE,
    USAGE,
    PARTNER,
    LICENSEE,
    LICENSEE_EMAIL,
    APPLICATION_ID,
    REQUEST,
    EXPIRY_DATE,
    CURRENT_SESSION,
    PREVIOUS_SESSION,
    SESSION_STAMP,
    FIRST_FAILURE,
    INVALIDATED
}
