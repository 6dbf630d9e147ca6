/*
 * Applies the named-table code conversion to currency values. It rewords the missing-table and
 * missing-entry errors with a "Currency" label and allows only alphanumeric or alphabetic
 * pictures.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.CobolType;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;

public class CurrencyConverter extends NamedTableCodeConverter {

    @Override
    public String getBOTName() {
        return "Currency";
    }


    @Override
    protected ILookupKeys<Object> getValidLookup() throws ConverterConstraintException {
        ILookupKeys<Object> ltk = getLookup();
        if( ltk == null )throw new ConverterConstraintException("Currency", "table is not configured");
        return ltk;
    }

    @Override
    protected ConverterConstraintException failedLookup(String value) {
        return new ConverterConstraintException("Currency", "No entry for '" + value + "' in Currency table");
    }


    @Override
    protected void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration, XsdDataItem xdi) {
        // Allows fewer types than AbstractCodeConverter, because alphanumeric-edited pictures,
        // which that class accepts, are refused here.
        super.validateConfiguration(owner, configuration, xdi);
        CobolType type = xdi.getCobolType();
        if (!(type == CobolType.ALPHANUMERIC_ITEM || type == CobolType.ALPHABETIC_ITEM)) {
            configuration.setPropertyUnusable("PIC", "PICTURE incompatible with Business Object Type");
        }
    }
}
