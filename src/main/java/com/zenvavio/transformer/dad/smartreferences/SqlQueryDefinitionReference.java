/*
 * A DGRelatedReference whose folder name is the SQL queries group name; everything else it
 * inherits unchanged.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

public class SqlQueryDefinitionReference extends DGRelatedReference {
    public SqlQueryDefinitionReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public String getFolderName() {
        return GroupName.SQL_QUERIES.toString();
    }
}
