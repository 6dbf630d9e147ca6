/*
 * Contract for licence checking: set up, expose the admin public key, test partner coverage and
 * register an application licence.
 */
package com.ellaria.translator.licensing;

import java.security.PublicKey;

public interface IRuntimeLicenceControl {
    void initialize() throws Exception;

    PublicKey getAdminPublicKey();

    boolean isLicencedForPartner(String partnerName);

    void registerApplicationRuntimeLicence(ApplicationRuntimeLicence appRtLicence) throws IllegalLicenceException;
}
