/*
 * Checks and converts COBOL text fields whose values must be keys of a lookup table that
 * subclasses build through initLookup. setLookup stores the table that getLookup, validate and the
 * sample generator read, and validate rejects any node whose string is not a key. Strings pass
 * through unchanged in both directions, and objects become text through toString. The generator
 * trait draws sample values from the table's keys when the table can list them.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.lookup.IDiscoverKeys;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.GenerateDataProperties;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.CobolType;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;
import com.zenvavio.transformer.tbeans.converters.FixedWidthAssistant;

import java.util.Set;

public abstract class AbstractCodeConverter extends BaseCobolConverter {
    /**
     * Holds null until setLookup is called, and getValidLookup turns that null into a constraint
     * failure.
     */
    private ILookupKeys<Object> _ltk;

    protected abstract ILookupKeys<Object> initLookup(TBeanConfiguration configuration);


    @Override
    public String getBOTName() {
        return "Code";
    }

    protected void setLookup(ILookupKeys<Object> lmap) {
        _ltk = lmap;
    }

    public ILookupKeys<Object> getLookup() {
        return _ltk;
    }

    /**
     * validate calls this so that a missing table gives a ConverterConstraintException instead of
     * a NullPointerException, and subclasses can override it to change the message.
     */
    protected ILookupKeys<Object> getValidLookup() throws ConverterConstraintException {
        if( _ltk == null )throw new ConverterConstraintException("Failed Lookup", "No lookup table");
        return _ltk;
    }

    @Override
    public void validate(SimpleNode node) throws ConverterConstraintException {
        String val = node.getStringValue();
        // The raw string value is looked up as it stands, with no trimming or case change, so
        // "usd" fails against a table that only holds "USD".
        if (!getValidLookup().containsKey(val)) throw failedLookup(val);
    }

    /**
     * The error is built in its own method so that subclasses can word it differently, as the
     * currency converter does.
     */
    protected ConverterConstraintException failedLookup(String value) {
        return new ConverterConstraintException("Failed Lookup", "No entry for '" + value + "' in lookup table");
    }


    @Override
    protected void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration, XsdDataItem xdi) {
        CobolType type = xdi.getCobolType();
        // Only text pictures can hold a code, so any other type marks PIC unusable and returns
        // before the key-length check.
        if (!(type == CobolType.ALPHANUMERIC_ITEM || type == CobolType.ALPHABETIC_ITEM ||
                type == CobolType.ALPHANUMERIC_EDITED_ITEM)) {
            configuration.setPropertyUnusable("PIC", "PICTURE incompatible with Business Object Type");
            return;
        }
        // The key-length check runs only for a positive length and only for tables that can list
        // their keys.
        int checkLength = FixedWidthAssistant.validateOptionalLength(configuration);
        if (checkLength > 0) {
            ILookupKeys<Object> lt = initLookup(configuration);
            if (lt instanceof IDiscoverKeys) {
                IDiscoverKeys id = (IDiscoverKeys) lt;
                String biggestFail = null;
                // checkLength rises to the length of each longer key, so biggestFail ends as a
                // longest key. For example, a length of 3 with keys "AB", "ABCD" and "ABCDEF"
                // moves checkLength to 4 and then to 6, and reports "ABCDEF".
                for (Object k : id.getKeys()) {
                    String key = (String) k;
                    if (key.length() > checkLength) {
                        biggestFail = key;
                        checkLength = key.length();
                    }
                }
                if (biggestFail != null)
                    configuration.setPropertyUnusable("PIC", "PICTURE length too small for longest table entry: " + biggestFail);
            }
        }
    }

    @Override
    public Object objectFromString(String value) throws BotConstructionException {
        return value;
    }

    @Override
    public Object objectFromXmlString(String value) throws BotConstructionException {
        return objectFromString(value);
    }

    @Override
    public String stringFromObject(Object o) {
        return o.toString();
    }

    @Override
    public String xmlStringFromObject(Object o) {
        return stringFromObject(o);
    }

    @Override
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
        // Only the generator trait is supplied, and every other key gives null.
        if( key == FormatSpecificationTraitKey.GENERATOR) return (T) new CodeGenerator();
        return null;
    }


    /**
     * Builds sample values from the table held at generation time, not from the one initLookup
     * built during validation.
     */
    private class CodeGenerator implements Generator {

        @Override
        public String generate(GenerateDataProperties properties) {
            ILookupKeys lu = getLookup();
            // A null table fails the instanceof test, so the generator returns null when no table
            // is set or when the table can't list its keys.
            if (lu instanceof IDiscoverKeys) {
                IDiscoverKeys dk = (IDiscoverKeys) lu;
                Set set = dk.getKeys();
                // Both branches index the array, so the key set must not be empty. A random choice
                // takes index floor(random × size), for example 0 to 3 for four keys; otherwise
                // the first key in the set's iteration order is returned.
                Object[] o = set.toArray();
                if (properties.getRandomChoices())
                    return (String) o[(int) (Math.random() * o.length)];
                else
                    return (String) o[0];
            }
            return null;
        }
    }
}
