/*
 * Strategy NarrowDadNode uses to narrow a node either by type or by element. The two shared
 * instances differ in five ways: how the base named definition is found, which property holds the
 * override name ("Type" or "ElementRef"), the definition kind shown in messages, the property type
 * used for any-node targets, and whether the override is built as a TypeOverriddenDadNode or a
 * SubstitutedDadNode. The string constants name configuration properties that both instances read.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.NamedComponentDefinition;
import com.zenvavio.transformer.dad.OverriddenDadNode;
import com.zenvavio.transformer.dad.ReferenceResolutionException;
import com.zenvavio.transformer.dad.SubstitutedDadNode;
import com.zenvavio.transformer.dad.TypeOverriddenDadNode;

/**
 * Provides behaviour for TBeans which implement it
 * common to TBeans which narrow dad node - Type, Element ...
 */
public interface NarrowingTBeanBehaviour {
    public static final String TYPE_NAME = "Type";
    public static final String ELEMENT_NAME = "ElementRef";
    /**
     * Holds the NodeSpec of the node to narrow. Validation, property definitions and runtime setup
     * all read it.
     */
    public static final String NODE_NAME = "PathToNode";
    /**
     * Boolean property. NarrowDadNode passes its negation to getOverrideStrings when listing
     * overrides.
     */
    public static final String SHOW_ABSTRACT_NAME = "ShowAbstract";

    /**
     * specific instances for Type and Element
     */
    public static final NarrowingTBeanBehaviour TYPE_BEHAVIOUR = new NarrowingTBeanBehaviour() {
        // Type narrowing starts from the named component type that defines the node, and element
        // narrowing from the named component itself.
        public NamedComponentDefinition getBaseDefinition(DadNode base) {
            return DadNodeUtils.getDefiningNamedComponentType(base);
        }

        public String getNarrowNamePropertyName() {
            return TYPE_NAME;
        }

        public DefinitionKind getDefinitionKind() {
            return DefinitionKind.ComponentType;
        }

        public String getNamedComponentDefinitionPropertyType() {
            return "namedcomponenttype";
        }

        // Throws ReferenceResolutionException when the name cannot be resolved. NarrowDadNode
        // shows that as a configuration error during validation and as a runtime exception during
        // the action.
        public OverriddenDadNode getOverriddenDadNode(DadNode base, String narrowName) throws ReferenceResolutionException {
            return TypeOverriddenDadNode.getTODN(base, narrowName);
        }
    };

    public static final NarrowingTBeanBehaviour ELEMENT_BEHAVIOUR = new NarrowingTBeanBehaviour() {
        public NamedComponentDefinition getBaseDefinition(DadNode base) {
            return DadNodeUtils.getDefiningNamedComponent(base);
        }

        public String getNarrowNamePropertyName() {
            return ELEMENT_NAME;
        }

        public DefinitionKind getDefinitionKind() {
            return DefinitionKind.Component;
        }

        public String getNamedComponentDefinitionPropertyType() {
            return "namedcomponent";
        }

        public OverriddenDadNode getOverriddenDadNode(DadNode base, String narrowName) throws ReferenceResolutionException {
            return SubstitutedDadNode.getSDN(base, narrowName);
        }
    };

    /**
     * May return null, and NarrowDadNode then marks the node property unusable.
     */
    public NamedComponentDefinition getBaseDefinition(DadNode base);

    public DefinitionKind getDefinitionKind();

    public OverriddenDadNode getOverriddenDadNode(DadNode base, String narrowName) throws ReferenceResolutionException;

    public String getNarrowNamePropertyName();

    /**
     * Read only when the target node is an any-node, to retype the override property.
     */
    public String getNamedComponentDefinitionPropertyType();

}
