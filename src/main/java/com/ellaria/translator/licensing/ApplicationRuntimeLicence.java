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
 * This supports the creation of a Licence designated for Application Use.
 * In addition to the mandatory properties already specified at RuntimeLicence level, it will require an applicationId
 * and be flagged for 'E' usage.
 */
public class ApplicationRuntimeLicence extends RuntimeLicence {
    private static final PropertyName[] MANDATORY_PROPERTIES = { PropertyName.APPLICATION_ID };

    @Override
    protected Set<PropertyName> getMandatoryProperties() {
        return Stream.concat(Stream.of(MANDATORY_PROPERTIES), super.getMandatoryProperties().stream()).collect(Collectors.toSet());
    }

    ApplicationRuntimeLicence(Properties properties, PublicKey publicKey) throws DataValidationException, InternalException {
        super(properties, publicKey);

        checkMandatoryProperties();
    }


    /**
     * The builder pattern is used to create the Licence file. The Build operation will invoke the parent Builders
     * @param builder the build pattern
     */
    private ApplicationRuntimeLicence(ApplicationRuntimeLicenceBuilder builder) throws DataValidationException {
        super(builder); // This will be the Runtime Builder
        setStringProperty(PropertyName.APPLICATION_ID, builder.applicationId);
    }

    public final String getApplicationId() {
        return getStringProperty(PropertyName.APPLICATION_ID);
    }

    /*
	 * Overriding Builder class, which implements Builder pattern.
	 */
    public static class ApplicationRuntimeLicenceBuilder extends RuntimeLicenceBuilder {

        private String applicationId;

        public ApplicationRuntimeLicenceBuilder(String licenceID) {
            super(licenceID);
            setRuntimeLicenceUsage(rtM.E);
        }

        public ApplicationRuntimeLicenceBuilder setApplicationId(String applicationId) {

            this.applicationId = applicationId;

            return this;
        }


        @Override
        public Licence build() throws DataValidationException {
            return new ApplicationRuntimeLicence(this);
        }
    }

}
