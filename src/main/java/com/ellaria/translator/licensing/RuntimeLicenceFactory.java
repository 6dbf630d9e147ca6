package com.ellaria.translator.licensing;

import com.ellaria.translator.earmarking.EarmarkingDisabledException;
import com.ellaria.translator.licensing.enums.LicenceScope;
import com.ellaria.translator.licensing.enums.PropertyName;
import com.ellaria.translator.licensing.enums.rtM;
import com.zenvavio.licensing.DataValidationException;
import com.zenvavio.licensing.InternalException;
import com.zenvavio.licensing.SignableProperties;

import java.security.PublicKey;
import java.util.Optional;
import java.util.Properties;

/**
 * This is the Loader of Runtime Licences.
 */
public class RuntimeLicenceFactory {
    public static final String ERR_INVALID_LIC = DataValidationException.L("");
    public static final String ERR_NO_RUNTIME_LIC = EarmarkingDisabledException.L("");
    public static final String ERR_NO_INTEGR_RUNTIME_LIC = DataValidationException.L("");
    public static final String ERR_NO_APPL_RUNTIME_LIC = EarmarkingDisabledException.L("");

    private RuntimeLicenceFactory() {
        // Not used
    }

    /**
     * This is built to load if the licence is either integration or Application based
     * @param licenceContent : the content of the Licence file
     * @param publicKey : the admin public Key to verify
     * @return the Licence to be returned
     * @throws DataValidationException if the Licence is not a Runtime, unknown usage or unable to construct
     * @throws InternalException if the Licence cannot be loaded
     */
    private static Licence loadLicence(final String licenceContent, final PublicKey publicKey) throws DataValidationException, InternalException {
        Properties properties = SignableProperties.loadProperties(licenceContent);

        LicenceScope scope = LicenceScope.valueOf(Optional.ofNullable(properties.getProperty(PropertyName.SCOPE.toString()))
                .orElseThrow(() -> new DataValidationException(EarmarkingDisabledException.L("") + PropertyName.SCOPE)));

        if(scope != LicenceScope.RUNTIME){
            throw new DataValidationException(EarmarkingDisabledException.L(""));
        }

        rtM usage = rtM.valueOf(Optional.ofNullable(properties.getProperty(PropertyName.USAGE.toString()))
                .orElseThrow(() -> new DataValidationException(DataValidationException.L("") + PropertyName.USAGE)));

        switch (usage) {
            case C: return new IntegrationRuntimeLicence(properties, publicKey);
            case E: return new ApplicationRuntimeLicence(properties, publicKey);
            default: throw new DataValidationException(DataValidationException.L(""));
        }
    }

    /**
     * Load the Licence content that relates to an Integration Runtime object
     * @param licenceContent : the content of the Licence file
     * @param publicKey : the admin public Key to verify
     * @return the Licence to be returned
     * @throws DataValidationException if the Licence is not a Runtime, unknown usage or unable to construct
     * @throws InternalException if the Licence cannot be loaded
     */
    public static IntegrationRuntimeLicence loadIntegrationRuntimeLicence(final String licenceContent, final PublicKey publicKey) throws DataValidationException, InternalException {
        Licence licence = loadLicence(licenceContent, publicKey);
        if(licence instanceof IntegrationRuntimeLicence) {
            return (IntegrationRuntimeLicence) licence;
        }

        throw new DataValidationException(DataValidationException.L(""));
    }

    /**
     * Load the Licence content that relates to an Application Runtime object
     * @param licenceContent : the content of the Licence file
     * @param publicKey : the admin public Key to verify
     * @return the Licence to be returned
     * @throws DataValidationException if the Licence is not a Runtime, unknown usage or unable to construct
     * @throws InternalException if the Licence cannot be loaded
     */
    public static ApplicationRuntimeLicence loadApplicationRuntimeLicence(final String licenceContent, final PublicKey publicKey) throws DataValidationException, InternalException {
        Licence licence = loadLicence(licenceContent, publicKey);
        if(licence instanceof ApplicationRuntimeLicence) {
            return (ApplicationRuntimeLicence) licence;
        }

        throw new DataValidationException(EarmarkingDisabledException.L(""));
    }
}
