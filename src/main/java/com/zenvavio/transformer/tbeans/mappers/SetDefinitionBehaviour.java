/*
 * Strategies that build the definition a SetDefinition call narrows a node to. The choices are a
 * type override, a component substitution or, for anyNode outputs, one of these two picked by the
 * definition's class. Only the anyNode strategy can return null, which it does when the node
 * already has that definition.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.OverriddenDadNode;
import com.zenvavio.transformer.dad.SubstitutedDadNode;
import com.zenvavio.transformer.dad.TypeOverriddenDadNode;

public interface SetDefinitionBehaviour {

    public DadNode getOverridingDefinition(DadNode base, DadNode definition) throws OverriddenDadNode.IllegalBaseNodeException;

    public static SetDefinitionBehaviour TYPE_OVERRIDE_BEHAVIOUR = new SetDefinitionBehaviour() {
        public DadNode getOverridingDefinition(DadNode base, DadNode definition) {
            // Callers pass a NamedComponentType here; any other definition fails the cast with a
            // ClassCastException.
            return new TypeOverriddenDadNode(base, (NamedComponentType) definition);
        }
    };

    public static SetDefinitionBehaviour SUBSTITUTE_BEHAVIOUR = new SetDefinitionBehaviour() {
        public DadNode getOverridingDefinition(DadNode base, DadNode definition) {
            return new SubstitutedDadNode(base, (NamedComponent) definition);
        }
    };

    public static SetDefinitionBehaviour ANY_NODE_BEHAVIOUR = new SetDefinitionBehaviour() {
        public DadNode getOverridingDefinition(DadNode base, DadNode definition) throws OverriddenDadNode.IllegalBaseNodeException {

            // An anyNode base takes the resolved definition as it is, with no wrapping.
            if (DadNodeUtils.isAnyNode(base)) {
                return definition;
            } else if (definition instanceof NamedComponentType) {
                NamedComponentType nct = (NamedComponentType) definition;
                if (nct.equals(DadNodeUtils.getDefiningNamedComponentType(base))) {
                    // Null tells the caller that the node already has this type, so no narrowing
                    // happens.
                    return null;
                } else {
                    return TYPE_OVERRIDE_BEHAVIOUR.getOverridingDefinition(base, definition);
                }
            } else {
                // Any definition that is not a NamedComponentType is treated as a NamedComponent
                // and is substituted unless it already defines the base.
                NamedComponent nc = (NamedComponent) definition;
                if (nc.equals(DadNodeUtils.getDefiningNamedComponent(base))) {
                    return null;
                } else {
                    return SUBSTITUTE_BEHAVIOUR.getOverridingDefinition(base, definition);
                }
            }
        }
    };

}
