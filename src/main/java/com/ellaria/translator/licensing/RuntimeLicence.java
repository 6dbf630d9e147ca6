package com.ellaria.translator.licensing;

import com.ellaria.translator.licensing.enums.LicenceScope;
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
 * This is the base class we use to construct the runtime licences.
 */
public abstract class RuntimeLicence extends Licence {
    private static final PropertyName[] MANDATORY_PROPERTIES = { PropertyName.USAGE, PropertyName.PARTNER };

    RuntimeLicence(Properties loadedProperties, PublicKey publicKey) throws DataValidationException, InternalException {
        super(loadedProperties, publicKey);
    }

    public final rtM getRuntimeLicenceUsage() {
        return rtM.valueOf(getStringProperty(PropertyName.USAGE));
    }

    /**
     * Mandatory Properties are those fields that must be present in every {@link Licence}. {@link #checkMandatoryProperties}
     * method uses this method to check for existence of these mandatory properties.
     */
    @Override
    protected Set<PropertyName> getMandatoryProperties() {
        return Stream.concat(Stream.of(MANDATORY_PROPERTIES), super.getMandatoryProperties().stream()).collect(Collectors.toSet());
    }

    public final String getPartner() {
        return getStringProperty(PropertyName.PARTNER);
    }

    RuntimeLicence(RuntimeLicenceBuilder builder) throws DataValidationException {
        super(builder);
        setStringProperty(PropertyName.USAGE, builder.usage.name());
        setStringProperty(PropertyName.PARTNER, builder.partner);
    }

    /**
     * The builder pattern is used to create the Licence file. The Build operation will invoke the parent Builders
     * We create this additional level of Builders as this will be common behaviour to a few runtime Licences
     */
    abstract static class RuntimeLicenceBuilder extends LicenceBuilder {
        private rtM usage;
        private String partner;

        protected RuntimeLicenceBuilder(String licenceId) {
            super(licenceId);
            this.setLicenceScope(LicenceScope.RUNTIME);
        }

        protected RuntimeLicenceBuilder setRuntimeLicenceUsage(rtM usage) {
            this.usage = usage;

            return this;
        }

        public RuntimeLicenceBuilder setPartner(String partner) {
            this.partner = partner;

            return this;
        }
    }

}
