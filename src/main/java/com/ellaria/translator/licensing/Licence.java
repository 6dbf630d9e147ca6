package com.ellaria.translator.licensing;

import com.ellaria.translator.licensing.enums.LicenceScope;
import com.ellaria.translator.licensing.enums.PropertyName;
import com.zenvavio.licensing.DataValidationException;
import com.zenvavio.licensing.InternalException;
import com.zenvavio.licensing.SignableProperties;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This is the base class we use to construct various licences.
 * The builder pattern is implemented so the licences can be created
 */
public abstract class Licence extends SignableProperties {
    private static final PropertyName[] MANDATORY_PROPERTIES = {PropertyName.LICENCE_ID, PropertyName.COMMENCEMENT_DATE, PropertyName.SCOPE};

    private Date commenceDate;


    //LOADER
    Licence(Properties loadedProperties, PublicKey publicKey) throws DataValidationException, InternalException {
        super(loadedProperties, publicKey);

        this.commenceDate = getDateProperty(PropertyName.COMMENCEMENT_DATE);
    }


    /**
     * Mandatory Properties are those fields that must be present in every {@link Licence}. {@link #checkMandatoryProperties}
     * method uses this method to check for existence of these mandatory properties.
     */
    @Override
    protected Set<PropertyName> getMandatoryProperties() {
        return Stream.of(MANDATORY_PROPERTIES).collect(Collectors.toSet());
    }

    @Override
    public String toString() {
        throw new UnsupportedOperationException();
    }

    public final String displayCommenceDate() {
        return getStringProperty(PropertyName.COMMENCEMENT_DATE);
    }

    public final LicenceScope getLicenceScope() {
        return LicenceScope.valueOf(getStringProperty(PropertyName.SCOPE));
    }

    public final Date getCommenceDate() throws DataValidationException {
        if (commenceDate == null) {
            commenceDate = getDateProperty(PropertyName.COMMENCEMENT_DATE);
        }

        if (commenceDate != null)
            return new Date(commenceDate.getTime());

        return null;
    }

    public final String getLicenceID() {
        return getStringProperty(PropertyName.LICENCE_ID);
    }

    abstract static class LicenceBuilder {
        private String licenceId;
        private Object commencementDate;
        private String comment;

        private LicenceScope scope;

        protected LicenceBuilder(String licenceID) {
            this.licenceId = licenceID;

            if (licenceID == null || licenceID.equals("")) {
                this.licenceId = UUID.randomUUID().toString();
            }
        }

        public LicenceBuilder setCommencementDate(Object commencementDate) {

            this.commencementDate = commencementDate;

            return this;
        }

        public LicenceBuilder setComment(String comment) {

            this.comment = comment;

            return this;
        }

        protected LicenceBuilder setLicenceScope(LicenceScope scope) {

            this.scope = scope;

            return this;
        }


        protected abstract Licence build() throws DataValidationException, InternalException;

        public String asSignedXML(PrivateKey privateKey)
                throws DataValidationException, InternalException {
            return build().asSignedXML(privateKey);
        }

        public void store(File file, PrivateKey privateKey) throws InternalException, IOException, DataValidationException {
            build().saveSignedDocumentFile(file, privateKey);
        }
    }

    /**
     * The builder pattern is used to create the Licence file. This base class will set the basic data
     *
     * @param builder the build pattern
     * @throws DataValidationException if a property cannot be set
     */
    Licence(LicenceBuilder builder) throws DataValidationException {
        super();
        setStringProperty(PropertyName.LICENCE_ID, builder.licenceId);

        setStringProperty(PropertyName.SCOPE, builder.scope.name());

        // The commencement date may be given either as text or as a Date
        if (builder.commencementDate instanceof String) {
            setDateProperty(PropertyName.COMMENCEMENT_DATE, (String) builder.commencementDate);
        } else if (builder.commencementDate instanceof Date) {
            setDateProperty(PropertyName.COMMENCEMENT_DATE, (Date) builder.commencementDate);
        }

        setComment(builder.comment);
    }
}
