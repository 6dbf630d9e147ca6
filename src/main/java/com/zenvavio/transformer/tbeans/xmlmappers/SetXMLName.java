/*
 * Base for actions that copy a string from one source node into the name of one destination node
 * whose definition is an UndefinedDadNode. Validation compares the destination definition's schema
 * equivalent with the values a subclass allows. At run time the source is read as a string, doWork
 * returns it unchanged, and updateDestination writes it as the destination definition's name.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.UndefinedDadNode;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

public abstract class SetXMLName extends AER_Aware_ActionFunction {

    public abstract void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration);
    
    /**
     * Marks the "Output" property unusable unless the destination's schema equivalent equals one
     * of allowedTSEs. An empty allowed list therefore always fails, and allowedTSEMessage
     * completes the error sentence.
     */
    protected void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration, String allowedTSEMessage, int...allowedTSEs) {
        FunctionCall fc = (FunctionCall) owner;
        NodeSpec destinationSpec = fc.dgetSingleOutputMNS();
        DadNode destinationDad = destinationSpec.dgetDadNode();
        // without a destination definition, use a value that matches none of the allowed ones
        int actualTse = destinationDad == null ? -2232 : destinationDad.getSchemaEquivalentAsInt();
        boolean itsOK = false;
        for(int allowedTse : allowedTSEs) {
            if (allowedTse == actualTse) {
                itsOK = true;
                break;
            }
        }
        if (!itsOK) {
            configuration.setPropertyUnusable("Output", "Can only set the name of "+allowedTSEMessage);
        }
    }

    protected boolean doWorkAffectsDestination() {
        return false;
    }

    protected boolean isSingleSource() {
        return true;
    }

    protected boolean isSingleDestination() {
        return true;
    }

    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, SkipAction {
        // The source is always read as a string, which updateDestination later casts back to
        // String.
        return runtime.getStringFromNodeSpec(mns);
    }

    protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException {
        // No transformation: the source string is passed through as the new name.
        return input;
    }

    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException {
        DadNode dad = ((MomNode) destination).getDadNode();
        // The cast assumes the destination definition is an UndefinedDadNode, which the wildcard
        // check in validation is there to ensure.
        UndefinedDadNode wildDad = (UndefinedDadNode) dad;
        wildDad.setName((String) input);
    }

}
