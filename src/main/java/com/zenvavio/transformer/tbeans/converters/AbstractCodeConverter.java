/*
 * Checks code values against a lookup table supplied by a subclass. validate rejects any node
 * whose string is not a key of the table set through setLookup. validateConfiguration builds a
 * table with initLookup to check that a configured width fits every key, and the generator trait
 * returns sample codes from the stored table's keys. The value is the code string unchanged in
 * both plain and XML form, with whitespace preserved.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.lookup.HasLookup;
import com.zenvavio.transformer.lookup.IDiscoverKeys;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.GenerateDataProperties;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

import java.util.Iterator;
import java.util.Set;

public abstract class AbstractCodeConverter extends Converter implements HasLookup {
    public String getBOTName() {
        return "Code";
    }

    public void validate(SimpleNode node) throws ConverterConstraintException {
        String val = node.getStringValue();
        // getValidLookup throws "No lookup table" first if setLookup has not been given a table.
        if (!getValidLookup().containsKey(val)) {
            throw failedLookup(val);
        }
    }

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        // A width of zero or less means no width check is made.
        int checkLength = FixedWidthAssistant.validateOptionalLength(configuration);
        if (checkLength > 0) {
            ILookupKeys<Object> lt = initLookup(configuration);
            // Keys can be scanned only when the table can list them; other tables pass unchecked.
            if (lt instanceof IDiscoverKeys) {
                IDiscoverKeys id = (IDiscoverKeys) lt;
                String biggestFail = null;
                for (Iterator i = id.getKeys().iterator(); i.hasNext();) {
                    String key = (String) i.next();
                    if (key.length() > checkLength) {
                        biggestFail = key;
                        // Raising the limit to each failing key's length leaves the longest one in
                        // biggestFail: with width 3 and keys "AB", "ABCD", "ABCDEF", "ABCD" lifts
                        // it to 4 and then "ABCDEF" lifts it to 6, so "ABCDEF" is reported.
                        checkLength = key.length();
                    }
                }
                if (biggestFail != null) {
                    configuration.setPropertyUnusable("Width",
                            "Width too small for longest table entry: " + biggestFail);
                }
            }
        }
    }

    public Object objectFromString(String value) throws BotConstructionException {
        return value;
    }

    public Object objectFromXmlString(String value) throws BotConstructionException {
        return objectFromString(value);
    }

    public String stringFromObject(Object o) {
        return o.toString();
    }

    public String xmlStringFromObject(Object o) {
        return stringFromObject(o);
    }

    public WhitespaceNormalization getXmlWhitespaceNormalization() {
        // Codes are matched verbatim, so surrounding spaces in XML text become part of the key.
        return WhitespaceNormalization.PRESERVE;
    }

    @Override
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
        if (key == FormatSpecificationTraitKey.GENERATOR) {
            // A fresh generator is made on each call and reads the current table only when it
            // generates; any other trait key gets null.
            return (T) new CodeGenerator();
        } else {
            return null;
        }
    }

    private class CodeGenerator implements Generator {
        public String generate(GenerateDataProperties properties) {
            // Uses the table stored by setLookup; when none is set, or it cannot list its keys,
            // generate returns null.
            ILookupKeys lu = getLookup();
            if (lu instanceof IDiscoverKeys) {
                IDiscoverKeys dk = (IDiscoverKeys) lu;
                Set set = dk.getKeys();
                Object[] o = set.toArray();
                if (properties.getRandomChoices()) {
                    // Math.random() is below 1, so the index stays within 0 to length-1; without
                    // random choices, the first key in the set's iteration order is used.
                    return (String) o[(int) (Math.random() * o.length)];
                } else {
                    return (String) o[0];
                }
            } else {
                return null;
            }
        }
    }

    protected abstract ILookupKeys<Object> initLookup(TBeanConfiguration configuration);

    public ILookupKeys<Object> getLookup() {
        return _ltk;
    }

    protected void setLookup(ILookupKeys<Object> lmap) {
        _ltk = lmap;
    }

    private ILookupKeys<Object> _ltk = null;

    /**
     * validate goes through this checked accessor, while getLookup may return null.
     */
    protected ILookupKeys<Object> getValidLookup() throws ConverterConstraintException {
        if (_ltk == null) {
            throw new ConverterConstraintException("Failed Lookup", "No lookup table");
        }
        return _ltk;
    }

    protected ConverterConstraintException failedLookup(String value) {
        return new ConverterConstraintException("Failed Lookup", "No entry for '" + value
                + "' in lookup table");
    }

  
}
