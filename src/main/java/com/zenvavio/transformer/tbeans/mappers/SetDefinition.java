/*
 * Changes, at run time, which definition a target message node follows: a named component type, a
 * named component or a message definition. getBehaviour chooses a SetDefinitionBehaviour from how
 * the target node is defined and from the configured definition kind. validateConfiguration
 * rejects targets that have no behaviour, and for a literal name it resolves the definition and
 * trial-builds the override so that errors show up at configuration time. setProperties repeats
 * that choice and stores it with the node specs, and doFunction reads the name, resolves the
 * definition through getDefinition and narrows the node to the override.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.NamespaceRelatedReference;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.DefinitionGroup;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.OverriddenDadNode;
import com.zenvavio.transformer.dad.ReferenceResolutionException;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;
import com.zenvavio.transformer.dad.smartreferences.MDGRelatedReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.ActionFunction;
import com.zenvavio.transformer.tbeans.xmlmappers.DefinitionKind;
import com.zenvavio.util.StringUtils;

import java.util.Map;

public class SetDefinition extends ActionFunction {

    /**
     * Chosen in setProperties by getBehaviour, and never null once setProperties returns normally.
     */
    private SetDefinitionBehaviour _behaviour;
    private DefinitionKind _definitionKind;
    /**
     * Supplies the definition name at run time; it may be a literal or a path.
     */
    private NodeSpec _definitionNameNodeSpec;
    private NodeSpec _outputNodeSpec;


    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        NodeSpec outputNodeSpec = (NodeSpec) configuration.getPropertyValue("PathToNode");
        NodeSpec definitionNameNodeSpec = (NodeSpec) configuration.getPropertyValue("DefinitionName");
        DefinitionKind definitionKind = DefinitionMapperUtils.getDefinitionKind(configuration);
        SetDefinitionBehaviour definitionBehaviour = getBehaviour(outputNodeSpec, definitionKind);
        // Null means the target allows no change of this kind: message definitions need an anyNode
        // target, and the other kinds need a defining type or component.
        if (definitionBehaviour == null) {
            if (definitionKind == DefinitionKind.MessageDefinition) {
                configuration.setPropertyUnusable("PathToNode", "Cannot set " + definitionKind + "  - output is not defined as 'anyNode'");
            } else {
                configuration.setPropertyUnusable("PathToNode", "Cannot set " + definitionKind + " definition - output is not defined by a " + definitionKind);
            }
        } else if (definitionNameNodeSpec.getLiteral() != null) {
            String defName = definitionNameNodeSpec.getLiteral().toString();
            try {
                DadNode defDadNode = getDefinition(outputNodeSpec, defName, definitionKind);
                // Building the override here catches base nodes that cannot take this definition,
                // whether the problem is raised as an exception or recorded as a validity failure
                // on the OverriddenDadNode.
                DadNode override = definitionBehaviour.getOverridingDefinition(outputNodeSpec.dgetDadNode(), defDadNode);
                if (override instanceof OverriddenDadNode) {
                    OverriddenDadNode odn = (OverriddenDadNode) override;
                    if (odn.getValidityFailure() != null)
                        configuration.setPropertyUnusable("DefinitionName", odn.getValidityFailure().getMessage());
                }
            } catch (ActionException e) {
                configuration.setPropertyUnusable("DefinitionName", e.getShortMessage());
            } catch (ReferenceResolutionException e) {
                configuration.setPropertyUnusable("DefinitionName", e.getMessage());
            } catch (OverriddenDadNode.IllegalBaseNodeException e) {
                configuration.setPropertyUnusable("DefinitionName", e.getMessage());
            }
        }
    }


    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // Values are read from the configuration, so the properties map is not used here.
        _outputNodeSpec = (NodeSpec) configuration.getPropertyValue("PathToNode");
        _definitionNameNodeSpec = (NodeSpec) configuration.getPropertyValue("DefinitionName");
        _definitionKind = DefinitionMapperUtils.getDefinitionKind(configuration);
        _behaviour = getBehaviour(_outputNodeSpec, _definitionKind);
        // The same inputs gave a null behaviour in validateConfiguration, which marks PathToNode
        // unusable; this guard keeps doFunction from running without a behaviour.
        if (_behaviour == null)
            throw new IllegalStateException("Passed validateConfiguration but behaviour is null in setProperties");
    }



    public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws ActionException, SkipAction, MomNodeException {
        String definitionName = runtime.getStringFromNodeSpec(_definitionNameNodeSpec);
        // An absent name is raised as a ConfigurationRelatedActionException, while an unknown name
        // becomes a MessageProcessingActionException below.
        if (definitionName == null)
            throw new ConfigurationRelatedActionException("Attempt to SetDefinition when definition name is null or absent");

        // The target is created if absent; if the NodeSpec still yields no node, the action does
        // nothing.
        MomNode mom = _outputNodeSpec.rgetOrCreateNode(runtime);
        if (mom != null) {
            try {
                DadNode definitionDadNode = getDefinition(_outputNodeSpec, definitionName, _definitionKind);
                // The live node's DadNode is used as the base, not the configured one used during
                // validation.
                DadNode override = _behaviour.getOverridingDefinition(mom.getDadNode(), definitionDadNode);
                // Null comes from the anyNode behaviour when the node already has this definition,
                // and leaves the node untouched.
                if (override != null)
                    mom.narrowDadNode(override);
            } catch (ReferenceResolutionException ex) {
                // Only the Name's local part is passed to the UnrecognizedMessageException,
                // together with the full message text.
                Name n = new Name(definitionName);
                throw new MessageProcessingActionException(
                        new UnrecognizedMessageException("Attempt to SetDefinition to invalid " + _definitionKind + " name - " + definitionName, n
                                .getLocalName()));
            } catch (OverriddenDadNode.IllegalBaseNodeException ex) {
                throw new ConfigurationRelatedActionException("Attempt to SetDefinition to invalid destination: " + ex.getMessage());
            }
        }
    }


    /**
     * An anyNode defining type takes priority over the configured kind. Otherwise ComponentType
     * needs a defining NamedComponentType and Component needs a defining NamedComponent, while
     * MessageDefinition has no behaviour for a node that is not anyNode.
     */
    private static SetDefinitionBehaviour getBehaviour(NodeSpec outputNS, DefinitionKind definitionKind) {
        DadNode dn = outputNS.dgetDadNode();
        NamedComponentType nct = DadNodeUtils.getDefiningNamedComponentType(dn);
        NamedComponent nc = DadNodeUtils.getDefiningNamedComponent(dn);

        boolean isAnyNode = nct != null && nct.isAnyNode();
        if (isAnyNode)
            return SetDefinitionBehaviour.ANY_NODE_BEHAVIOUR;


        switch (definitionKind) {
            case ComponentType:
                if (nct != null)
                    return SetDefinitionBehaviour.TYPE_OVERRIDE_BEHAVIOUR;
                break;
            case Component:
                if (nc != null)
                    return SetDefinitionBehaviour.SUBSTITUTE_BEHAVIOUR;
                break;
            case MessageDefinition:
                break;
            default:
                throw new IllegalStateException("Unsupported definition kind: " + definitionKind);
        }
        return null;
    }


    /**
     * Finds the config file that should hold the name and builds the name to resolve from the
     * action set and that file. It then resolves that name according to the kind, and resolution
     * failures propagate as ReferenceResolutionException.
     */
    private DadNode getDefinition(NodeSpec ns, String definitionName, DefinitionKind definitionKind) throws ActionException, ReferenceResolutionException {
        NamedActionSet nas = (NamedActionSet) ns.getRootObject();
        ConfigFile cf = getConfigFileForName(ns, definitionKind, definitionName);

        String qualifiedDefinitionName = NamespaceRelatedReference.getNameStringForFile(nas, cf);
        switch (definitionKind) {
            case ComponentType:
                return nas.resolveComponentTypeName(qualifiedDefinitionName);
            case Component:
                return nas.resolveComponentName(qualifiedDefinitionName);
            case MessageDefinition:
                return nas.resolveMessageDefinitionName(qualifiedDefinitionName);
            default:
                throw new IllegalStateException("Unsupported definition kind: " + definitionKind);
        }
    }


    /**
     * The file is picked from the namespace and local parts of the name, the kind's folder and the
     * definition group's unqualified group for the node's spec type.
     */
    private static ConfigFile getConfigFileForName(NodeSpec outputNodeSpec, DefinitionKind definitionKind, String definitionName) throws ActionException {
        Name n = new Name(definitionName);
        NamedActionSet nas = (NamedActionSet) outputNodeSpec.getRootObject();
        DefinitionGroup dg = (DefinitionGroup) nas.getGroupReference().getObject();
        NodeSpecType nsType = outputNodeSpec.getPathNodeSpec().getSpecType();
        MessageDefinitionGroup unqualifiedMDG = dg.getUnqualifiedMDG(nsType);
        ConfigFile cf = MDGRelatedReference.configFileForName(dg, unqualifiedMDG, definitionKind.getFolderName(), n
                .getNamespaceName(), n.getLocalName());

        if (cf == null) {
            // throwInvalidDefinitionName always throws, so a returned file is never null.
            throwInvalidDefinitionName(definitionKind, definitionName, nsType);
        }

        return cf;
    }


    private static void throwInvalidDefinitionName(DefinitionKind definitionKind, String definitionName, NodeSpecType nsType) throws ActionException {
        Name n = new Name(definitionName);
        UnrecognizedMessageException ume = new UnrecognizedMessageException("'" + definitionName + "' does not refer to a " + definitionKind + " which can be used as the definition of a '" + getDataType(nsType) + "' node", n
                .getLocalName());
        throw new MessageProcessingActionException(ume);
    }

    /**
     * Lowercases the spec type name and lets StringUtils turn it into title-case words for the
     * error text, passing ' ' and '_' as the separator arguments.
     */
    private static String getDataType(NodeSpecType nsType) {
        return StringUtils.processCamelizedString(nsType.toString().toLowerCase(), StringUtils.StringCase.TITLE, ' ', '_');
    }
}
