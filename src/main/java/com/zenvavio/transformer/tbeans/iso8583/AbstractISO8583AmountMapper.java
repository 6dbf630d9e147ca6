/*
 * Resolves how many decimal places a currency uses from two lookup tables read from the
 * configuration, for subclasses that convert amounts. setProperties must run first, because
 * lookupDecimalPlaces relies on both tables being loaded.
 */
package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.NamedLookupTable;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.smartreferences.LookupTableReference;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;

import java.util.Map;

public abstract class AbstractISO8583AmountMapper extends ObjectMapperFunction {

    private static final String CUDP_NAME = "CurrencyDP";
    private static final String CUNT_NAME = "CurrencyNumber";
    private NamedLookupTable _cudp;
    private NamedLookupTable _cunt;

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // Read in tables etc
        LookupTableReference ref = (LookupTableReference) configuration.getPropertyValue(CUDP_NAME);
        _cudp = (NamedLookupTable) ref.getObject();
        ref = (LookupTableReference) configuration.getPropertyValue(CUNT_NAME);
        _cunt = (NamedLookupTable) ref.getObject();
    }

    protected String lookupDecimalPlaces(String currency) throws DataStateException {
        // The CurrencyNumber table maps the given code to a key for the CurrencyDP table. If there
        // is no entry, the code itself is used as that key.
        String curName = (String)_cunt.getValue(currency);
        if (curName == null) {
            curName = currency;
        }
        String places = (String)_cudp.getValue(curName);
        // Missing decimal places are an error. The result stays a string for the caller to parse.
        if (places == null) {
            throw new DataStateException("Not a recognized currency: " + currency);
        }
        return places;
    }

}
