/*
 * Maps a code value to its description, looked up in the code table attached to the input node's
 * metadata. validateConfiguration rejects an Input node whose lookup map cannot supply
 * descriptions. mapNode repeats the same lookup at run time and writes the description, or null,
 * into the output node.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.metadata.DadNodeMetadataUtils;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.lookup.ILookupKeysAndValues;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.NodeMapperFunction;

import java.util.Map;

public class DescriptionOfCode extends NodeMapperFunction {


    public DescriptionOfCode() {
    }

    /**
     * This method should 'validate' the configuration, just in case some illegal
     * configuration has been specified.
     *
     * @param configuration the TBeanConfiguration
     */
    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        NodeSpec inputMNS = (NodeSpec) configuration.getPropertyValue("Input");
        // A node with no BOT is rejected outright, before its metadata is consulted.
        if (inputMNS.getBOT() == null){
            configuration.setPropertyUnusable("Input", "Must be a Code or a Currency");
        }
        else {
            DadNode dn = inputMNS.dgetDadNode();
            ILookupKeys<Object> l;
            l = DadNodeMetadataUtils.getLookupMapForCodes(dn);
            // Only a lookup map that also holds values can yield descriptions. The two messages
            // distinguish a code table with keys only (a non-null map) from a node with no code
            // table at all (a null map).
            if (! (l instanceof ILookupKeysAndValues)){
                if (l != null){
                    configuration.setPropertyUnusable("Input", "Must be a Code or a Currency with a Description");
                }
                else {
                    configuration.setPropertyUnusable("Input", "Must be a Code or a Currency");
                }
            }
        }
    }

    /**
     * Method takes a source node
     * and 'maps' it to the destination node.
     *
     * @param inputMOM the incoming mom structure
     */
    @Override
    public void mapNode(FunctionCall owner, Map properties, ActionRuntime runtime, MomNode inputMOM, MomNode outputMOM) throws MomNodeException, SkipAction, ActionException {
        // A null input node leaves the output untouched, while a present node with a null string
        // value writes null to the output.
        if (inputMOM != null){
            String s = ((SimpleNode) inputMOM).getStringValue();
            if (s == null){
                ((SimpleNode) outputMOM).setObjectValue(null, getExceptionMask());
            }
            else {
                // the description is only available if the lookup map has values as well as keys
                ILookupKeys<Object> lm = DadNodeMetadataUtils.getLookupMapForCodes(inputMOM.getDadNode());
                Object description = null;
                // If the map is null or holds keys only, description stays null and null is
                // written to the output instead of raising an error.
                if (lm instanceof ILookupKeysAndValues) {
                    description = ((ILookupKeysAndValues) lm).getValue(s);
                }
                ((SimpleNode) outputMOM).setObjectValue(description, getExceptionMask());
            }
        }
    }
}
