/*
 * Property set for a licence request, built on SignableProperties: REQUEST holds a request object
 * as text, while licence id and expiry date are not mandatory. One constructor hands raw data and
 * a public key to the superclass; the other stores pR.toString() under REQUEST.
 */
package com.zenvavio.licensing;

import com.ellaria.translator.licensing.enums.PropertyName;

import java.security.PublicKey;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class rtB
        extends SignableProperties
{

    private static final PropertyName[] MANDATORY_PROPERTIES = {PropertyName.REQUEST};

    public rtB(byte[] data, PublicKey pk)
            throws DataValidationException, InternalException
    {
        super(data, pk);
    }

    public rtB(rtB$1 pR)
    {
        setStringProperty(PropertyName.REQUEST, pR.toString());
    }

    /**
     * REQUEST is the only mandatory property; a new Set is built on each call.
     */
    @Override
    protected Set<PropertyName> getMandatoryProperties()
    {
        return Stream.of(MANDATORY_PROPERTIES).collect(Collectors.toSet());
    }

    public rtB$1 getRequest()
    {
        return rtB$1.L(getStringProperty(PropertyName.REQUEST));
    }

    public void setLicenceId(String bid)
    {
        setStringProperty(PropertyName.LICENCE_ID, bid);
    }

    public String getLicenceId()
    {
        return getStringProperty(PropertyName.LICENCE_ID);
    }

    public void setExpiryDate(long expiryDate)
    {
        setLongProperty(PropertyName.EXPIRY_DATE, expiryDate);
    }

    public long getExpiryDate()
    {
        return getLongProperty(PropertyName.EXPIRY_DATE);
    }
}
