/*
 * A group reference typed to MessageDefinitionGroup, with a static lookup that accepts display
 * text as well as reference strings.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupReference;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;

public class MessageDefinitionGroupReference extends GroupReference<MessageDefinitionGroup> {

    public MessageDefinitionGroupReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public Class<MessageDefinitionGroup> getGroupPropertiesClass() {
        return MessageDefinitionGroup.class;
    }

    /**
     * Uses the resolver registered for this class. Display text such as "Foo (ABC)" becomes
     * "ABC:Foo" and is then resolved in the project, while bare and qualified names go through the
     * same conversion unchanged or canonicalised.
     */
    public static ConfigFileGroup configFileGroupForName(ProjectGroup pg, String name) {
        GroupReferenceResolver grr = GroupReferenceResolver.getResolverForReferenceClass(MessageDefinitionGroupReference.class);
        return grr.getConfigFileGroup(pg, grr.interpretTextRepresentationFromGUI(pg, name));
    }
}
