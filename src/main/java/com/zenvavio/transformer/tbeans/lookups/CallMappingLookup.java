/*
 * Exposes a configured mapping as a key-to-value lookup. setProperties resolves the mapping
 * reference and marks the configuration unusable unless the mapping has exactly one output and
 * every input and the output resolve to a node with an effective BOT name. Each lookup made by
 * createLookup reads the shared _mapping field, so setProperties must run first. Every getValue
 * call runs the mapping once, feeding the key in as its inputs and reading the single output node
 * back as the value.
 */
package com.zenvavio.transformer.tbeans.lookups;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.InputOutputDefinition;
import com.zenvavio.transformer.dad.MappingDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.smartreferences.MappingDefinitionReference;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.lookup.ILookupKeysAndValues;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.LookupProviderTBean;

import java.util.Map;

public class CallMappingLookup extends LookupProviderTBean {

    private static final String MAPPING = "Mapping";

    /**
     * Resolved in setProperties and read by every MappingLookup; stays null when the reference is
     * missing or resolves to nothing.
     */
    private MappingDefinition _mapping;


    public ILookupKeys<Object> createLookup() {
        return new MappingLookup();
    }

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        MappingDefinitionReference ref = (MappingDefinitionReference) properties.get(MAPPING);
		if (ref != null) {
			_mapping = (MappingDefinition) ref.getObject();
        } else {
        	// With no reference at all only this message is recorded, since the later null branch
        	// reports only when a reference existed.
        	configuration.setReferenceUnusable("Mapping must be defined");
        }
        if (_mapping != null) {
            // References are instantiated before the checks below, which read each input's and the
            // output's referenced node.
            _mapping.instantiateAllReferences();
            if (_mapping.getOutputDefinitionCount() != 1) {
                configuration.setPropertyUnusable(MAPPING, "Mapping must have exactly 1 output");
            }
            for (int i = 0; i < _mapping.getInputDefinitionCount(); i++) {
                InputOutputDefinition iod = _mapping.getInputDefinition(i);
                DadNode dn = iod.getDadReferee();
                // An input counts as simple only when it resolves to a node with an effective BOT
                // name; the first failing input is reported once and the loop stops.
                if (dn == null || dn.dgetEffectiveBOTName() == null) {
                    configuration.setPropertyUnusable(MAPPING, "All Inputs must be Simple");
                    break;
                }
            }
            InputOutputDefinition iod = _mapping.getOutputDefinition(0);
            DadNode dn = iod.getDadReferee();
            if (dn == null || dn.dgetEffectiveBOTName() == null) {
                configuration.setPropertyUnusable(MAPPING, "The Output must be Simple");
            }
        } else {
            if (ref != null) {
                // Reached when a reference exists but its getObject yields null.
                configuration.setPropertyUnusable(MAPPING, "The Mapping is invalid");
            }
        }
	}

    private class MappingLookup implements ILookupKeys<Object>, ILookupKeysAndValues {

        public Class getValueClass() {
            return Object.class;
        }

        public boolean containsKey(Object key) {
            // A null result and an absent key look the same, so a key that maps to a null value
            // reads as not contained.
            return getValue(key) != null;
        }

        public Object getValue(Object key) {
            Object[] rtn = new Object[1];
            try {
                // An Object[] key supplies one argument per mapping input; any other key becomes a
                // one-element input array, e.g. key 42 becomes {42}.
                if (key instanceof Object[]) {
                    _mapping.doUpdate((Object[]) key, rtn);
                }
                else {
                    _mapping.doUpdate(new Object[]{key}, rtn);
                }
            } catch (ActionException ae) {
                throw new RuntimeException("Error invoking Mapping", ae);
            }
            // The mapping writes its single output into slot 0, which is cast to SimpleNode and
            // unwrapped to its plain value.
            SimpleNode sn = (SimpleNode) rtn[0];
            if (sn != null) {
                return sn.getObjectValue();
            } else {
                return null;
            }
        }

        public Class getKeyClass() {
            return Object.class;
        }

        public PropertyDefinitionSet getKeyAndValuePropertyDefinitionSet() {
            return _mapping.getInputOutputPropertyDefinitionSet();
        }

        /**
         * Nothing is cached here, so there is nothing to reset.
         */
        public void resetCache() {
        }
    }
}
