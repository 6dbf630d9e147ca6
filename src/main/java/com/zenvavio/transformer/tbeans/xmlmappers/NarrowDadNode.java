/*
 * Narrows the definition attached to a runtime node to a named override of that node's base
 * definition. The work happens in three stages. validateConfiguration checks that the node given
 * by PathToNode has a named base definition and that the chosen override resolves.
 * getDynamicPropertyDefinitions builds the override property's choices from the overrides that can
 * be discovered. setProperties stores the node spec and builds a DadNodeProvider, which doFunction
 * then uses at run time to compute and apply the narrowed definition. The behaviour returned by
 * getBehaviour decides whether types or elements are narrowed, and setProperties must run before
 * doFunction because doFunction reads the fields it sets.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.DefinitionGroup;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponentDefinition;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.OverriddenDadNode;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.ReferenceResolutionException;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ActionFunction;
import com.zenvavio.transformer.tbeans.mappers.SetDefinitionBehaviour;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * narrows the definition of a node to a named override
 * - effectively changing the type of the node
 */
public abstract class NarrowDadNode extends ActionFunction {

    /**
     * Reports problems by marking properties unusable rather than by throwing. The node property
     * is marked when its target has no named base definition or no definition group. The override
     * property is marked when resolving the chosen name fails or gives a validity failure. An
     * any-node target, or an override value that is absent or not an option value, ends the checks
     * early.
     */
    public static void validateConfiguration(TBeanConfiguration configuration, NarrowingTBeanBehaviour behaviour) {
        DadNode dad = null;
        NamedComponentDefinition baseDef = null;
        Property nodeProperty = configuration.getProperty(NarrowingTBeanBehaviour.NODE_NAME);
        NodeSpec nodeSpec = (NodeSpec) nodeProperty.getValue();
        PathNodeSpec pathNodeSpec = nodeSpec.getPathNodeSpec();
        if (pathNodeSpec != null) {
            dad = nodeSpec.dgetDadNode();
            if (dad != null) {
                baseDef = behaviour.getBaseDefinition(dad);
            }
        }
        // The any-node test comes before the base-definition test, so an any-node target is
        // accepted even when baseDef is still null.
        if (DadNodeUtils.isAnyNode(dad)) {
            // no further checks necessary
            // because we don't know what type this is going to be
            return;
        }
        // baseDef is null here when there is no path spec, when the spec gives no dad node, or
        // when the behaviour finds no named definition for it.
        if (baseDef == null) {
            nodeProperty.setUnusable("Must refer to a node defined with a named " + behaviour.getDefinitionKind());
        } else {
            String overridePropertyName = behaviour.getNarrowNamePropertyName();
            DefinitionGroup dg = DefinitionGroup.getGroupForObject(pathNodeSpec);
            if (dg == null) {
                nodeProperty.setUnusable("Must refer to a valid definition group");
            } else {
                // now check for invalid overrides
                MessageDefinitionGroup mdg = dg.getUnqualifiedMDG(pathNodeSpec.getSpecType());
                Boolean showAbstract = (Boolean) configuration.getPropertyValue(NarrowingTBeanBehaviour.SHOW_ABSTRACT_NAME);
                List<String> typesList;
                // When the base definition does not discover overrides, the suggestion list is
                // empty, so a later resolution failure reports the exception's own message instead
                // of a suggestion.
                if (baseDef.discoverOverrides()) {
                    // The negated ShowAbstract value is passed here, the same way
                    // getDynamicPropertyDefinitions passes it, so validation and the option list
                    // use the same override set.
                    typesList = baseDef.getOverrideStrings(mdg, !showAbstract);
                } else {
                    typesList = Collections.emptyList();
                }
                Property typeP = configuration.getProperty(overridePropertyName);
                // Only option values are checked here; any other kind of override value skips the
                // resolution check.
                if (typeP == null || !(typeP.getValue() instanceof OptionPropertyValue)) {
                    return;
                }
                OptionPropertyValue opv = (OptionPropertyValue) typeP.getValue();
                String typeString = opv.value;
                String errorMessage = null;
                try {
                    // A lookup that resolves can still carry a validity failure, and that
                    // failure's message becomes the error.
                    OverriddenDadNode odn = behaviour.getOverriddenDadNode(dad, typeString);
                    if (odn.getValidityFailure() != null) {
                        errorMessage = odn.getValidityFailure().getMessage();
                    }
                } catch (ReferenceResolutionException e) {
                    if (typesList == null || typesList.isEmpty()) {
                        errorMessage = e.getMessage();
                    } else {
                        // For example, with typesList ["A", "B"] and a name that does not resolve,
                        // the message is "Unrecognised " followed by the definition kind, then " -
                        // should be something like 'A'".
                        errorMessage = "Unrecognised " + behaviour.getDefinitionKind() + " - should be something like '" + typesList.get(0) + "'";
                    }
                }
                if (errorMessage != null) {
                    configuration.setPropertyUnusable(overridePropertyName, errorMessage);
                }
            }
        }
    }

    /**
     * Instance entry point: it passes this subclass's behaviour to the static version and ignores
     * owner.
     */
    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration configuration) {
        return getDynamicPropertyDefinitions(configuration, getBehaviour());
    }

    /**
     * Returns the result of cloneSelf on the property set taken from the configuration's
     * reference, with the override property's definition adjusted. That property is made mandatory
     * in every case.
     */
    public static PropertyDefinitionSet getDynamicPropertyDefinitions(TBeanConfiguration configuration, NarrowingTBeanBehaviour behaviour) {
        DadNode dad = null;
        NamedComponentDefinition baseDef = null;
        PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) configuration.getReference().getObject();
        Property nodeProperty = configuration.getProperty(NarrowingTBeanBehaviour.NODE_NAME);
        Object nodeSpecObj = nodeProperty.getValue();
        PathNodeSpec pathNodeSpec = null;
        // Unlike validateConfiguration, this accepts a node property value that is not a NodeSpec.
        // In that case dad and baseDef stay null and the property gets an empty options list.
        if (nodeSpecObj instanceof NodeSpec) {
            NodeSpec nodeSpec = (NodeSpec) nodeSpecObj;
            pathNodeSpec = nodeSpec.getPathNodeSpec();
            if (pathNodeSpec != null) {
                dad = nodeSpec.dgetDadNode();
                if (dad != null) {
                    baseDef = behaviour.getBaseDefinition(dad);
                }
            }
        }
        String overridePropertyName = behaviour.getNarrowNamePropertyName();
        PropertyDefinitionSet newDefinitionSet = (PropertyDefinitionSet) baseDefinitionSet.cloneSelf();
        PropertyDefinition newPdef = newDefinitionSet.getPropertyDefinition(overridePropertyName);
        // An any-node has no fixed list of overrides, so instead of an options list the property's
        // type is set to the behaviour's named-component property type.
        if (DadNodeUtils.isAnyNode(dad)) {
            String pType = behaviour.getNamedComponentDefinitionPropertyType();
            newPdef.setType(new Name(pType), null);
        } else {
            List<String> typesList = null;
            if (baseDef != null && baseDef.discoverOverrides()) {
                // now get a valid list of overrides - use the [MDG],Version from the path
                DefinitionGroup dg = DefinitionGroup.getGroupForObject(pathNodeSpec);
                if (dg != null) {
                    MessageDefinitionGroup mdg = dg.getUnqualifiedMDG(pathNodeSpec.getSpecType());
                    Boolean showAbstract = (Boolean) configuration.getPropertyValue(NarrowingTBeanBehaviour.SHOW_ABSTRACT_NAME);
                    typesList = baseDef.getOverrideStrings(mdg, !showAbstract);
                }
            }
            ListPropertyValue newLpv = new ListPropertyValue();
            // typesList stays null when there is no base definition, when overrides are not
            // discovered, or when there is no group. It becomes an empty list, so the Options
            // meta-property is still set.
            newLpv.setListValues(typesList == null ? new ArrayList() : typesList);
            Property metap = newPdef.getMetaProperty("Options");
            metap.setValue(newLpv, null);
        }
        newPdef.setOptional(false, null);
        return newDefinitionSet;
    }

    /**
     * Subclasses return TYPE_BEHAVIOUR or ELEMENT_BEHAVIOUR. The same instance drives validation,
     * property definitions and runtime setup.
     */
    protected abstract NarrowingTBeanBehaviour getBehaviour();

    /**
     * this behaviour is used to construct the definition that will be set by doFunction
     */
    public static abstract class DadNodeProvider {
        /**
         * Definition of the configured node, read once when the provider is built. Used by
         * getDefinitionToCheck in the name-based provider.
         */
        final DadNode _baseNode;
        final NarrowingTBeanBehaviour _behaviour;

        protected DadNodeProvider(DadNode baseNode, NarrowingTBeanBehaviour behaviour) {
            _baseNode = baseNode;
            _behaviour = behaviour;
        }

        /**
         * create behaviour instance from configuration
         */
        public static DadNodeProvider fromConfiguration(TBeanConfiguration configuration, NarrowingTBeanBehaviour behaviour) {
            // Chooses the provider from the kind of override value. A SmartReference gives a
            // provider holding the referenced DadNode. Any other value is cast to
            // OptionPropertyValue, and its name is resolved per node at run time.
            NodeSpec nodeSpec = (NodeSpec) configuration.getPropertyValue(NarrowingTBeanBehaviour.NODE_NAME);
            DadNode baseNode = nodeSpec.dgetDadNode();
            String overridePropertyName = behaviour.getNarrowNamePropertyName();
            Object propertyValue = configuration.getPropertyValue(overridePropertyName);
            if (propertyValue instanceof SmartReference) {
                SmartReference ref = (SmartReference) propertyValue;
                // The referenced object's references are instantiated here, because the
                // direct-reference provider keeps this object and does not resolve it again.
                ref.getObject().instantiateAllReferences();
                DadNode requiredDad = (DadNode) ref.getObject();
                return new DadNodeProviderByDirectReference(baseNode, behaviour, requiredDad);
            } else {
                String overrideName = ((OptionPropertyValue) propertyValue).getValue();
                return new DadNodeProviderByAdHocReferencesManager(baseNode, behaviour, overrideName);
            }
        }

        /**
         * get the definition to set on the given current node
         */
        abstract DadNode getDefinitionToSet(DadNode currentDad);

        /**
         * get the definition that should be checked against
         */
        public abstract DadNode getDefinitionToCheck();
    }

    /**
     * a behaviour that relies on the references having been instantiated when it was created
     */
    final static class DadNodeProviderByDirectReference extends DadNodeProvider {
        /**
         * Fixed at construction and reused for every node the action narrows.
         */
        final DadNode _requiredDad;

        DadNodeProviderByDirectReference(DadNode baseNode, NarrowingTBeanBehaviour behaviour,
                                         DadNode requiredDad) {
            super(baseNode, behaviour);
            _requiredDad = requiredDad;
        }

        DadNode getDefinitionToSet(DadNode currentDad) {
            // Combines the current node's definition with the fixed required definition through
            // ANY_NODE_BEHAVIOUR, so the result can differ from node to node even though
            // _requiredDad does not.
            return SetDefinitionBehaviour.ANY_NODE_BEHAVIOUR.getOverridingDefinition(currentDad, _requiredDad);
        }

        public DadNode getDefinitionToCheck() {
            // The check target is the required definition itself and does not depend on any
            // current node.
            return _requiredDad;
        }
    }

    /**
     * a behaviour that dynamically applies an override each time it is called
     */
    static final class DadNodeProviderByAdHocReferencesManager extends DadNodeProvider {

        /**
         * Resolved again through the behaviour on each call, against whichever node definition is
         * passed in.
         */
        final String _overrideName;

        DadNodeProviderByAdHocReferencesManager(DadNode baseNode, NarrowingTBeanBehaviour behaviour,
                                                String overrideName) {
            super(baseNode, behaviour);
            _overrideName = overrideName;
        }

        DadNode getDefinitionToSet(DadNode currentDad) {
            // The override name is applied to the definition the node has at run time, not to the
            // one read at configuration time.
            return getODN(currentDad);
        }

        public DadNode getDefinitionToCheck() {
            // the override is applied to _baseNode rather than to a current node
            OverriddenDadNode odn = getODN(_baseNode);
            // Returns the overriding definition rather than the OverriddenDadNode wrapper that
            // getDefinitionToSet returns.
            return odn.getOverridingDefinition();
        }

        private OverriddenDadNode getODN(DadNode currentDad) {
            OverriddenDadNode odn;
            try {
                odn = _behaviour.getOverriddenDadNode(currentDad, _overrideName);
            } catch (ReferenceResolutionException ex) {
                // should never get here because the override was checked
                // when the configuration was validated
                throw new RuntimeException("failure in doFunction should be impossible since validateConfiguration has already succeeded", ex);
            }
            return odn;
        }
    }

    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        validateConfiguration(configuration, getBehaviour());
    }

    /**
     * Both fields are null until setProperties runs, and doFunction dereferences both.
     */
    private NodeSpec _nodeSpec;
    private DadNodeProvider _dadNodeProvider;

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        _nodeSpec = (NodeSpec) configuration.getPropertyValue(NarrowingTBeanBehaviour.NODE_NAME);
        _dadNodeProvider = DadNodeProvider.fromConfiguration(configuration, getBehaviour());
    }

    public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws ActionException, SkipAction, MomNodeException {
        // The target node is created if it does not exist. When no node comes back, the action
        // does nothing.
        MomNode mom = _nodeSpec.rgetOrCreateNode(runtime);
        if (mom != null) {
            try {
                DadNode odn = _dadNodeProvider.getDefinitionToSet(mom.getDadNode());
                // A null definition from the provider leaves the node's current definition in
                // place.
                if (odn != null) {
                    mom.narrowDadNode(odn);
                }
            } catch (OverriddenDadNode.IllegalBaseNodeException e) {
                // An illegal base node is reported as a configuration error and keeps the original
                // message.
                throw new ConfigurationRelatedActionException(e.getMessage());
            }
        }
    }
}
