package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.mom.ConverterConstraintException;

/**
 * Code converter validating values against a configured Currency table.
 */
public class CurrencyConverter
    extends NamedTableCodeConverter {
    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    public String getBOTName() {
        return "Currency";
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    protected ILookupKeys<Object> getValidLookup()
        throws ConverterConstraintException {
        // An unconfigured table fails each lookup with a constraint error rather than letting
        // every value pass.
        ILookupKeys<Object> ltk = getLookup();
        if (ltk == null) {
            throw new ConverterConstraintException("Currency",
                "table is not configured");
        }
        return ltk;
    }

    /**
     * {@inheritDoc}
     *
     * @param value {@inheritDoc}
     * @return {@inheritDoc}
     */
    protected ConverterConstraintException failedLookup(String value) {
        return new ConverterConstraintException("Currency",
            "No entry for '" + value + "' in Currency table");
    }
}
