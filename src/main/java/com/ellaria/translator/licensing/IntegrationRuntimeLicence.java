package com.ellaria.translator.licensing;

import com.ellaria.translator.licensing.enums.PropertyName;
import com.ellaria.translator.licensing.enums.rtM;
import com.zenvavio.licensing.DataValidationException;
import com.zenvavio.licensing.InternalException;

import java.security.PublicKey;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An Integration Runtime Licence is a Runtime Licence with an Usage property value of C.
 * For more information, one should look at class Licence and RuntimeLicence
 *
 * In addition to the Runtime Licence properties it requires the licensee and the licensee e-mail.
 */
public class IntegrationRuntimeLicence extends RuntimeLicence {
    private static final PropertyName[] MANDATORY_PROPERTIES = { PropertyName.LICENSEE, PropertyName.LICENSEE_EMAIL };

    IntegrationRuntimeLicence(Properties properties, PublicKey publicKey) throws DataValidationException, InternalException {
        super(properties, publicKey);

        checkMandatoryProperties();
    }

    public final String getLicenseeEmail() {
        return getStringProperty(PropertyName.LICENSEE_EMAIL);
    }

    /**
     * The builder pattern is used to create the Licence file. The Build operation will invoke the parent Builders
     * @param builder the build pattern
     */
    private IntegrationRuntimeLicence(IntegrationRuntimeLicenceBuilder builder) throws DataValidationException {
        super(builder); // As this will call the base class Builders
        setStringProperty(PropertyName.LICENSEE, builder.licensee);
        setStringProperty(PropertyName.LICENSEE_EMAIL, builder.licenseeEmail);
    }

    public final String getLicensee() {
        return getStringProperty(PropertyName.LICENSEE);
    }

    /**
     * Adds the licensee properties to the inherited mandatory properties
     */
    @Override
    protected Set<PropertyName> getMandatoryProperties() {
        return Stream.concat(Stream.of(MANDATORY_PROPERTIES), super.getMandatoryProperties().stream()).collect(Collectors.toSet());
    }


    /**
     * The builder pattern is used to create the Licence file. The Build operation will invoke the parent Builders
     * This builder supports Integration Runtime Licence additional properties
     */
    public static class IntegrationRuntimeLicenceBuilder extends RuntimeLicenceBuilder {
        private String licensee;
        private String licenseeEmail;

        public IntegrationRuntimeLicenceBuilder(String licenceID) {
            super(licenceID);
            this.setRuntimeLicenceUsage(rtM.C);
        }

        public IntegrationRuntimeLicenceBuilder setLicenseeEmail(String licenseeEmail) {

            this.licenseeEmail = licenseeEmail;

            return this;
        }

        public IntegrationRuntimeLicenceBuilder setLicensee(String licensee) {

            this.licensee = licensee;

            return this;
        }


        @Override
        public Licence build() throws DataValidationException {
            return new IntegrationRuntimeLicence(this);
        }
    }



}
