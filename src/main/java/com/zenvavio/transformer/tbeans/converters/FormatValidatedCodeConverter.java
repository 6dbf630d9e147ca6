package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.lookup.IDiscoverKeys;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.GenerateDataProperties;

import java.util.Map;
import java.util.Set;

/**
 * Base class for code converters validated against an embedded code table.
 */
public abstract class FormatValidatedCodeConverter extends EmbeddedTableCodeConverter {
    /** The table special 'not applicable' encoding. */
    public static final String NOT_APPLICABLE = "n/a";
    /**
     * Table entries, with a lone "n/a" table counted as 0. Zero turns validation off.
     */
    protected int _realEntryCount;
    /**
     * Determine if a lookup table contains only the special 'not applicable'
     * encoding.
     *
     * @param lt lookup table.
     * @return true or false.
     */
    public static boolean noApplicableValues(LookupTable lt) {
        // True only when the table has exactly one entry and its input is the String "n/a", in any
        // case.
        int entryCount = lt.getTableEntryCount();
        if (entryCount == 1) {
            Object input = lt.getTableEntry(0).getIn();
            return input instanceof String
                    && ((String) input).equalsIgnoreCase(NOT_APPLICABLE);
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getRealEntryCount(LookupTable lt) {
        return noApplicableValues(lt) ? 0 : super.getRealEntryCount(lt);
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties,
            TBeanConfiguration configuration) {
        // "Codes" must be present; a null table fails in getRealEntryCount.
        LookupTable lt = (LookupTable)properties.get("Codes");
        _realEntryCount = getRealEntryCount(lt);
        setLookup(lt.getLookup());
    }

    @Override
    public void validate(SimpleNode node) throws ConverterConstraintException {
        // A table with no real codes accepts any value.
        if (_realEntryCount == 0) {
            return;
        }
        super.validate(node);

    }

    @Override
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
        // The key is compared by identity with the GENERATOR constant. Any other trait gives null.
        if (key == FormatSpecificationTraitKey.GENERATOR) {
            return (T) new CodeGenerator();
        } else {
            return null;
        }
    }

    /**
     * Generator producing values from the keys of the converter's lookup,
     * passed through processGeneratedValue.
     */
    private class CodeGenerator implements Generator {
        @Override
        public String generate(GenerateDataProperties properties) {
            // Values can be generated only when the lookup can list its keys; otherwise null is
            // returned. The keys are cast to String.
            ILookupKeys lu = getLookup();
            if (lu instanceof IDiscoverKeys) {
                IDiscoverKeys dk = (IDiscoverKeys)lu;
                Set set = dk.getKeys();
                Object[] o = set.toArray();
                // A random index falls in 0 to length-1. Otherwise the first key in set iteration
                // order is used. An empty key set throws ArrayIndexOutOfBoundsException.
                if (properties.getRandomChoices()) {
                    return processGeneratedValue((String)o[(int)(Math.random() * o.length)], properties);
                } else {
                    return processGeneratedValue((String)o[0], properties);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Hook allowing derived classes to post-process a generated value.
     *
     * @param value generated code value
     * @param properties generation properties
     * @return the value to use
     */
    protected String processGeneratedValue(String value, GenerateDataProperties properties) {
        return value;
    }





}
