/*
 * Fills the GroupReferenceResolver registry with the namespace prefixes and group folders that
 * each reference class may resolve against, then sets how each resolver treats references without
 * a prefix. Message references use prefix Msg over three group kinds, template references use Msg
 * over templates only, mapping references use Map, and DefinitionGroupReference accepts all five
 * of these pairings plus Rul. GroupReference depends on these registrations, since it looks up its
 * resolver by reference class.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.MappingDefinitionGroup;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.RuleDefinitionGroup;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.GroupReferenceResolver;
import com.zenvavio.transformer.dad.smartreferences.MDGTemplateReference;
import com.zenvavio.transformer.dad.smartreferences.MappingDefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;

/**
 * Registers group reference pairings for GroupReference subclasses such as
 * MessageDefinitionGroupReference and MappingDefinitionGroupReference with
 * the GroupReferenceResolver.
 */
public class GroupReferenceResolutionBuilder {
    /**
     * Throwing here also blocks creation through reflection; the class only holds the static setup
     * method.
     */
    private GroupReferenceResolutionBuilder() {
        throw new UnsupportedOperationException("non-instantiable");
    }

    /**
     * This method sets the default referrer/referrant correspondences within Translator.
     */
    public static void buildReferenceResolutionRelationships() {

        // The same prefix Msg is registered against three group names, so one Msg reference can be
        // matched in ordinary, template and inbuilt message groups.
        GroupReferenceResolver.registerCorrespondence(MessageDefinitionGroupReference.class, "Msg",
                MessageDefinitionGroup.class, GroupName.MESSAGE_DEFINITION_GROUPS.toString());

        GroupReferenceResolver.registerCorrespondence(MessageDefinitionGroupReference.class, "Msg",
                MessageDefinitionGroup.class, GroupName.MESSAGE_DEFINITION_GROUP_TEMPLATES.toString());

        GroupReferenceResolver.registerCorrespondence(MessageDefinitionGroupReference.class, "Msg",
                MessageDefinitionGroup.class, GroupName.INBUILT_MESSAGE_DEFINITION_GROUPS.toString());

        GroupReferenceResolver urr =
                GroupReferenceResolver.getResolverForReferenceClass(MessageDefinitionGroupReference.class);
        urr.setImplicitPrefix("Msg");

        // Template references get only the templates folder, so they cannot reach ordinary or
        // inbuilt message groups.
        GroupReferenceResolver.registerCorrespondence(MDGTemplateReference.class, "Msg",
                MessageDefinitionGroup.class, GroupName.MESSAGE_DEFINITION_GROUP_TEMPLATES.toString());
        GroupReferenceResolver judt =
                GroupReferenceResolver.getResolverForReferenceClass(MDGTemplateReference.class);
        judt.setImplicitPrefix("Msg");

        // Mapping references use their own prefix Map and a single group kind.
        GroupReferenceResolver.registerCorrespondence(MappingDefinitionGroupReference.class, "Map",
                MappingDefinitionGroup.class, GroupName.MAPPING_DEFINITION_GROUPS.toString());
        GroupReferenceResolver umr =
                GroupReferenceResolver.getResolverForReferenceClass(MappingDefinitionGroupReference.class);
        umr.setImplicitPrefix("Map");

        // All-purpose matchers
        GroupReferenceResolver.registerCorrespondence(DefinitionGroupReference.class, "Msg",
                MessageDefinitionGroup.class, GroupName.MESSAGE_DEFINITION_GROUPS.toString());
        GroupReferenceResolver.registerCorrespondence(DefinitionGroupReference.class, "Msg",
                MessageDefinitionGroup.class, GroupName.MESSAGE_DEFINITION_GROUP_TEMPLATES.toString());
        GroupReferenceResolver.registerCorrespondence(DefinitionGroupReference.class, "Msg",
                MessageDefinitionGroup.class, GroupName.INBUILT_MESSAGE_DEFINITION_GROUPS.toString());

        GroupReferenceResolver.registerCorrespondence(DefinitionGroupReference.class, "Map",
                MappingDefinitionGroup.class, GroupName.MAPPING_DEFINITION_GROUPS.toString());

        GroupReferenceResolver.registerCorrespondence(DefinitionGroupReference.class, "Rul",
                RuleDefinitionGroup.class, GroupName.RULE_DEFINITION_GROUPS.toString());

        // Unlike the other three classes, this one gets no implicit prefix; its resolver is
        // instead marked to search all its pairings when a reference has no prefix.
        GroupReferenceResolver udr =
                GroupReferenceResolver.getResolverForReferenceClass(DefinitionGroupReference.class);
        udr.setSearchAllWhenNoPrefix(true);

    }

}
