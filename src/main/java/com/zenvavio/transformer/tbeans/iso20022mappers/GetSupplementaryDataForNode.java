/*
 * Mapper function that yields the supplementary data parsed for its input node, typed as the
 * configured Output. Configuration checks that Output is a restricted variant of a document type
 * with a namespace, and collects every rule set referenced among the owner's properties plus an
 * optional default target. At map time it builds an ExtractSupplementaryDataWorker for Output's
 * base type, runs it over the input's tree, and then either replaces the output with a copy of the
 * SD found or removes the output node.
 */
package com.zenvavio.transformer.tbeans.iso20022mappers;

import com.ellaria.translator.tbeans.ObjectNodeMapperFunction;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NamedType;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.ValidationRuleSet;
import com.zenvavio.transformer.dad.smartreferences.RuleSetReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetSupplementaryDataForNode extends ObjectNodeMapperFunction {
    private static final String DEFAULT_PLACE_AND_NAME_PROP = "DefaultPlaceAndName";

    private NodeSpec outputNS;
    private NodeSpec defaultPlcAndNmNS;
    private ValidationRuleSet[] ruleSets;

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        super.validateConfiguration(owner, configuration);

        if (configuration.isValid()) {
            NodeSpec ns = (NodeSpec) configuration.getPropertyValue("Output");

            // The worker matches envelope Documents by the base type's namespace, so a base
            // without one could never match.
            if (!checkOutputIsRestrictedDocument(ns.dgetDadNode())) {
                configuration.setPropertyUnusable("Output", "Output must be a Type which is a restricted variant of the supplementary data document type");
            }
        }
    }

    /**
     * True only for a named type declared as a restricted variant whose referenced base type
     * resolves and has a namespace.
     */
    private boolean checkOutputIsRestrictedDocument(DadNode outputDadNode) {
        if (outputDadNode instanceof NamedComponentType) {
            NamedComponentType nct = (NamedComponentType) outputDadNode;
            NamedType nt = nct.getTypeSpecification().getNamedType();

            if (nt != null && nt.getComplexTypeRestriction() != null &&
                    nt.getComplexTypeRestriction().getVariant()) {
                NamedComponentType base =
                        (NamedComponentType) nt.getTypeReference().getObject();

                return base != null && base.getNamespace() != null;
            }
        }

        return false;
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);

        outputNS = (NodeSpec) properties.get("Output");
        ruleSets = loadRuleSets(owner);
        defaultPlcAndNmNS = (NodeSpec) properties.get("DefaultPlaceAndName");
    }

    /**
     * Every owner property whose value is a rule set reference contributes, whatever the property
     * is named, and each reference is resolved to its rule set.
     */
    private ValidationRuleSet[] loadRuleSets(ConfigObject owner) {
        List<RuleSetReference> list = new ArrayList<>();
        PropertySet ps = ((PropertyValueSet) owner).dgetPropertySet();

        for (int i = 0; i < ps.size(); i++) {
            Property p = ps.getEffectiveProperty(i);

            if (p != null && p.getValue() instanceof RuleSetReference) {
                list.add((RuleSetReference) p.getValue());
            }
        }

        return list.stream()
                .map(SmartReference::getObject)
                .map(ValidationRuleSet.class::cast)
                .toArray(ValidationRuleSet[]::new);
    }

    @Override
    public void mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input, MomNode output)
            throws MomNodeException, SkipAction, ActionException {
        // The input arrives as an array, and only its first element, the node whose SD is wanted,
        // is used.
        Object[] inputArray = (Object[]) input;
        MomNode inputMN = (MomNode) inputArray[0];
        MomNode defaultPlcAndNmMN = (MomNode)getValidObject(defaultPlcAndNmNS,runtime);
        DadNode destinationDad = output.getDadNode();
        NamedComponentType restrictedNCT = (NamedComponentType) destinationDad;
        // The worker needs the base supplementary document type to recognise SD elements; the
        // variant for each target is derived inside the worker.
        NamedComponentType sdNCT = restrictedNCT.getTypeSpecification().dgetBaseNamedComponentType();

        ExtractSupplementaryDataWorker worker =
                new ExtractSupplementaryDataWorker(inputMN, runtime, sdNCT, ruleSets, defaultPlcAndNmMN);

        worker.extractSupplementaryData();
        // Results are kept in the tree's userdata, so later calls for other nodes of the same tree
        // and type reuse this extraction.
        MomNode supplementaryData = worker.getSupplementaryData(inputMN);

        if (supplementaryData != null) {
            // The variant is chosen by the target's path, so Output must be the variant for this
            // particular input node.
            if (!supplementaryData.getDadNode().equals(destinationDad)) {
                throw new ConfigurationRelatedActionException("Destination type for this input must be '" +
                        destinationDad.getName() + "'");
            }

            // A clone keeps the output from sharing the node held in the input's userdata.
            replaceOutput(output, supplementaryData.cloneNode(), runtime);
        } else {
            // When the node has no SD, the output node is removed rather than left empty.
            outputNS.rremoveNode(runtime, getExceptionMask());
        }
    }
}
