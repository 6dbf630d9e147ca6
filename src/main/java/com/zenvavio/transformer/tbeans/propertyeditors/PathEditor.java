/*
 * Validates Path property values against the metaproperties on their definition. addContextToValue
 * reads REPEAT_COUNT and BOT, checks the shape of the path, resolves it, and then checks the
 * business object type of the node it addresses. A path is resolved against an enclosing path when
 * one is found, or else against a context node. The public static helpers pick that enclosing
 * path, context node and resolver, and three of them use the NodeSpec property named by
 * CONTEXT_NODESPEC. Problems are recorded on the property with setContextError rather than thrown.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.PathSpecificationResolver;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.simpletypes.Path;

import java.util.Map;

public class PathEditor implements SimplePropertyEditor {
    public static final String BOT_META_PROPERTY = "BOT";
    public static final String REPEATCOUNT_META_PROPERTY = "REPEAT_COUNT";
    public static final String CONTEXTISROOT_META_PROPERTY = "CONTEXT_IS_ROOT";
    public static final String CONTEXT_NODESPEC_META_PROPERTY = "CONTEXT_NODESPEC";
    /**
     * Filled by the static block below in the order BOT, REPEAT_COUNT, CONTEXT_IS_ROOT,
     * CONTEXT_NODESPEC. getMetaPropertyDefinitions returns this same array, so every caller shares
     * it.
     */
    private static final PropertyDefinition[] METAPROPS = new PropertyDefinition[4];

    static {
        String description = "If this metaproperty is specified, the business object type of the path addressee must have the specified BOT name.";
        PropertyDefinition pd = PropertyDefinition.createOptionalDefinition(BOT_META_PROPERTY, "string", description);
        METAPROPS[0] = pd;
        description = "If this metaproperty is true, the path must be in the form of a repeat count expression.";
        pd = PropertyDefinition.makeBooleanMetaPropertyDefinition(REPEATCOUNT_META_PROPERTY, false, description);
        // REPEAT_COUNT is optional with a default of false, so an unset value means the path must
        // address a single node.
        pd.setOptional(true, null);

        METAPROPS[1] = pd;
        description = "If this metaproperty is true, the path is relative to the root of the structure that contains the  property.  If it is set to false, the path is relative to node on which the path is configured.";
        pd = PropertyDefinition.makeBooleanMetaPropertyDefinition(CONTEXTISROOT_META_PROPERTY, true, description);
        // CONTEXT_IS_ROOT is made non-optional with a default of true, which matches the fallback
        // in getContextFromMetaProperties.
        pd.setOptional(false, null);
        METAPROPS[2] = pd;
        description = "If this metaproperty is specified, then the context will be retrieved from this NodeSpec Property";
        pd = PropertyDefinition.createOptionalDefinition(CONTEXT_NODESPEC_META_PROPERTY, "string", description);
        METAPROPS[3] = pd;
    }

    @Override
    public boolean isInstance(Object o) {
        return o instanceof Path;
    }

    @Override
    public String getErrorMessage(Object o) {
        if (o instanceof Path) {
            return ((Path) o).getValidationMessage();
        } else {
            return "Object is not a Path";
        }
    }

    @Override
    public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex) {

        // Stays false when the definition has no REPEAT_COUNT metaproperty.
        boolean repeatCount = false;
        Property repeatCountP = pDef.getMetaProperty(REPEATCOUNT_META_PROPERTY);
        if (repeatCountP != null) {
            repeatCount = (Boolean) repeatCountP.getValue();
        }

        String botName = null;
        Property metaBotP = pDef.getMetaProperty(BOT_META_PROPERTY);
        if (metaBotP != null) {
            botName = (String) metaBotP.getValue();
        }

        Path path = (Path) property.getValue();

        // The shape check does not return, so resolution below still runs after a shape error.
        // With repeat count off, a path ending in [] is rejected; with it on, only a repeat count
        // expression passes.
        if (!repeatCount && !path.isSingleNode()) {
            property.setContextError("Field must not end with []");
        } else if (repeatCount && !path.isRepeatCount()) {
            property.setContextError("Field must be a repeat count");
        }

        // All three lookups run, but the context node is used only when there is no enclosing
        // path, and the resolver is passed either way.
        Path enclosingPath = getParentPathFromMetaProperties(pDef, invocation);
        DadNode context = getContextFromMetaProperties(pDef, invocation);
        PathSpecificationResolver resolver = getResolverFromMetaProperties(pDef, invocation);

        if (enclosingPath == null) {
            path.setContextNode(context, resolver);
        } else {
            path.setEnclosingPath(enclosingPath, resolver);
        }
        // Stops here on an invalid path, so the business object type check below only runs once
        // the path has resolved and getAddressee has been reached.
        if (!path.isValid()) {
            property.setContextError(path.getValidationMessage());
            return;
        }

        DadNode addressee = path.getAddressee();
        // "AnySimple" accepts any addressee with a non-null effective BOT name. Any other name
        // must match exactly: with botName "Invoice" and an addressee of type "Order", the error
        // reads "Field must be of business object type Invoice". A null effective name always
        // fails.
        if (botName != null) {
            if (addressee.dgetEffectiveBOTName() == null) {
                if ("AnySimple".equals(botName)) {
                    property.setContextError("Field must be a simple business object type");
                } else {
                    property.setContextError("Field must be of business object type " + botName);
                }
            } else if (!"AnySimple".equals(botName) && !addressee.dgetEffectiveBOTName().equals(botName)) {
                property.setContextError("Field must be of business object type " + botName);
            }
        }

    }

    @Override
    public boolean valuesAreShareable() {
        return false;
    }

    @Override
    public PropertyDefinition[] getMetaPropertyDefinitions() {
        return METAPROPS;
    }

    /**
     * @see SimplePropertyEditor#makeFromString(String)
     */
    @Override
    public Object makeFromString(String valueString) {
        return new Path(valueString);
    }

    /**
     * Returns the NAS path of the PathNodeSpec held by the NodeSpec property named in
     * CONTEXT_NODESPEC. It returns null when that metaproperty or its value is missing, when co is
     * not a PropertyValueSet, when the map has no such entry, or when the NodeSpec has no
     * PathNodeSpec. The lookup repeats getNodeSpecFromMetaProperties.
     */
    public static Path getParentPathFromMetaProperties(PropertyDefinition pdef, ConfigObject co) {
        Property contextFromNodeSpec = pdef.getMetaProperty(CONTEXT_NODESPEC_META_PROPERTY);
        if (contextFromNodeSpec != null) {
            String propertyName = (String) contextFromNodeSpec.getValue();
            if (propertyName != null && co instanceof PropertyValueSet) {
                PropertyValueSet pvs = (PropertyValueSet) co;
                Map map = pvs.dgetPropertiesMap();
                NodeSpec ns = (NodeSpec) map.get(propertyName);
                if (ns != null && ns.getPathNodeSpec() != null) {
                    return ns.getPathNodeSpec().dgetPathInNAS();
                }
            }
        }
        return null;
    }

    /**
     * Picks the context in this order. If the named NodeSpec exists, its DadNode is used, and the
     * result is null if that node is null; there is no fallback to the root in that case.
     * Otherwise, when CONTEXT_IS_ROOT is false or co is null, ComponentDefinition.getDadNode(co)
     * is used. When neither applies, the root object is used, but only if it is a DadNode.
     */
    public static DadNode getContextFromMetaProperties(PropertyDefinition pdef, ConfigObject co) {
        boolean contextIsRoot = true;
        Property metaRootContextP = pdef.getMetaProperty(CONTEXTISROOT_META_PROPERTY);
        if (metaRootContextP != null) {
            contextIsRoot = (Boolean) metaRootContextP.getValue();
        }
        NodeSpec ns = getNodeSpecFromMetaProperties(pdef, co);
        DadNode context = null;
        if (ns != null) {
            DadNode dn = ns.dgetDadNode();
            if (dn != null) {
                context = dn;
            }
        } else {
            if (!contextIsRoot || co == null) {
                context = ComponentDefinition.getDadNode(co);
            } else {
                ConfigObject root = co.getRootObject();
                if (root instanceof DadNode) {
                    context = (DadNode) root;
                }
            }
        }
        return context;
    }

    /**
     * Returns a resolver only when the root object is a NamedActionSet and the named NodeSpec has
     * a PathNodeSpec. In every other case it returns null. pdef is used only to find that
     * NodeSpec.
     */
    public static PathSpecificationResolver getResolverFromMetaProperties(PropertyDefinition pdef, ConfigObject co) {
        if (co != null) {
            if (co.getRootObject() instanceof NamedActionSet) {
                NamedActionSet nas = (NamedActionSet) co.getRootObject();
                NodeSpec ns = getNodeSpecFromMetaProperties(pdef, co);
                if (ns != null) {
                    PathNodeSpec pns = ns.getPathNodeSpec();
                    if (pns != null) {
                        return nas.getPathSpecificationResolver(false, co);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the invocation's property map under the name held in CONTEXT_NODESPEC. It returns null
     * if the metaproperty or its value is missing, if co is not a PropertyValueSet, or if there is
     * no entry under that name.
     */
    public static NodeSpec getNodeSpecFromMetaProperties(PropertyDefinition pdef, ConfigObject co) {
        Property contextFromNodeSpec = pdef.getMetaProperty(CONTEXT_NODESPEC_META_PROPERTY);
        if (contextFromNodeSpec != null) {
            String propertyName = (String) contextFromNodeSpec.getValue();
            if (propertyName != null && co instanceof PropertyValueSet) {
                PropertyValueSet pvs = (PropertyValueSet) co;
                Map map = pvs.dgetPropertiesMap();
                NodeSpec ns = (NodeSpec) map.get(propertyName);
                return ns;
            }
        }
        return null;
    }
}
