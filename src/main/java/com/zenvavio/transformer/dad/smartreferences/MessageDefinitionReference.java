/*
 * A message-definition-group-related reference that resolves names in the message definitions
 * folder, a plain folder name.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

public class MessageDefinitionReference extends MDGRelatedReference {

    @Override
    public String getFolderName() {
        return GroupName.MESSAGE_DEFINITIONS.toString();
    }
    public MessageDefinitionReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }
}
