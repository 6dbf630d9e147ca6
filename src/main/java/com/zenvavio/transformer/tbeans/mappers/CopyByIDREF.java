package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.smartreferences.ConverterInfoReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

public class CopyByIDREF extends AER_Aware_ActionFunction {

    /*
     * 
     * Normal behavior:
     * the Input field represents a value of type IDREF
     * Take this as input and try to find the origin node to which this ID refers
     * (i.e. the node with ID=<input>)
     * Copy this node to the Output
     * 
     * 
     */

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        // Assumes the Input property is set; a null value fails on dgetDadNode.
        super.validateConfiguration(owner, configuration);

        String inputPropertyName = "Input";

        NodeSpec mns = (NodeSpec) configuration.getPropertyValue(inputPropertyName);
        DadNode dn = mns.dgetDadNode();

        FormatSpecifications fs = (dn == null) ? null : dn.dgetFormatSpecifications();
        ConverterInfoReference cir = (fs == null) ? null : fs.dgetEffectiveConverterReference();

        String converterName = (cir == null) ? null : cir.toString();
        // Only inputs whose effective converter prints as "IDREF" are accepted; a missing DAD
        // node, format or converter counts as a mismatch.
        if (!"IDREF".equals(converterName)) {
            configuration.setPropertyUnusable(inputPropertyName, inputPropertyName + " is not of type IDREF");
        }
    }

    @Override
    protected boolean doWorkAffectsDestination() {
        // True because doWork writes into the destination itself, leaving updateDestination with
        // nothing to do.
        return true;
    }

    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
            throws ActionException, StructureException, ParseException, SkipAction {
        // The NodeSpec is passed on unresolved, since doWork needs both its value and its node.
        return mns; // return the mns as representation of the input
    }

    @Override
    protected Object doWork(Object input, Object destination, ActionRuntime runtime)
            throws MomNodeException, SkipAction, ActionException {

        NodeSpec inputNS = (NodeSpec) input; // get the NodeSpec from the input

        // The cast assumes the IDREF value is given as a String.
        String ID = (String) runtime.getObjectFromNodeSpec(inputNS); // get the value of the Input NodeSpec (i.e. an ID)

        MomNode momNode  = inputNS.rgetNode(runtime);
        MomNode rootNode = momNode.getRoot(); // the root of the input node's document, searched for the ID
        // Only a complex root can be searched; otherwise, or when no element has the ID, nothing
        // is copied and no error is raised.
        MomNode nodeWithID = (rootNode instanceof ComplexNode) ? ((ComplexNode) rootNode).getElementWithID(ID) : null;

        if (nodeWithID != null) {

            MomNode destinationMom = (MomNode) destination;

            DadNode destDad = destinationMom.getDadNode(); //Destination Dad Node
            DadNode inptDad = nodeWithID.getDadNode(); //Node with ID Dad Node

            // Incompatible types still copy when the destination is loosely defined and an
            // implicit override exists; any other mismatch throws.
            if (!DadNodeUtils.canCopy(inptDad, destDad, true)) {

                if (DadNodeUtils.isLooselyDefined(destDad)
                        && (DadNodeUtils.considerImplicitOverride(inptDad, destDad) != null)) {
                    // loosely defined destination with an implicit override: copy anyway
                } else {
                    throw new ConfigurationRelatedActionException("Action CopyByIDREF Failed. Incompatible Types Used. \nID Refers to Element " + inptDad.getName().toString() + " - Incompatible with Destination " + destDad.getName().toString());
                }
            }
            // The whole element holding the ID is copied, not just its value.
            destinationMom.copyFrom(nodeWithID);
        }

        return null; // the returned value is irrelevant
    }

    @Override
    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) {
        // do nothing
    }

}
