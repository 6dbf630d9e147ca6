/*
 * A message-definition-group-related reference whose folder is the message-content-factories key
 * nested under functions, built with the project group's fullKey.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

public class MessageContentFactoryInfoReference extends MDGRelatedReference {

    public MessageContentFactoryInfoReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }


    @Override
    public String getFolderName() {
        return getProjectGroup().fullKey(GroupName.FUNCTIONS.toString(),
                GroupName.MESSAGE_CONTENT_FACTORIES.toString());
    }

}
