/*
 * A definition-group-related reference whose folder is a three-level key, with publishers under
 * publishing under functions, passed to the project group's fullKey as a string array.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

public class PublisherInfoReference extends DGRelatedReference {

    public PublisherInfoReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }


    @Override
    public String getFolderName() {
        return getProjectGroup().fullKey(
                new String[]{
                        GroupName.FUNCTIONS.toString(),
                        GroupName.PUBLISHING.toString(),
                        GroupName.PUBLISHERS.toString()
                });

    }

}
