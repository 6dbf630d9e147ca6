/*
 * Supplies constants from JVM system properties: each provider it creates builds a dotted key from
 * project, group and constant and returns System.getProperty for that key, or null when unset.
 */
package com.zenvavio.transformer.plugin;

import com.zenvavio.transformer.configfiles.GroupName;

public class SystemPropertyProviderFactory implements PluggableConstantProviderFactory{

    @Override
    public PluggableConstantProvider createPluggableConstantProvider() {
        return new SystemPropertyProvider();
    }

    class SystemPropertyProvider implements  PluggableConstantProvider{

        @Override
        public String retrieveValue(String projectKey, String groupName, String constant) {
            String key = getKey(projectKey, groupName, constant);
            return System.getProperty(key);
        }
        private String getKey(String projectKey, String groupName, String constant){
            // A null projectKey gives the prefix txfrmr, and the global group adds no segment; for
            // example proj, g1, host gives proj.g1.host. groupName must be non-null.
            String prefix;
            if (projectKey==null)
                prefix = "txfrmr";
            else
                prefix = projectKey;
            StringBuilder sb = new StringBuilder();
            sb.append(prefix);
            sb.append(".");
            if (!groupName.equals(GroupName.GLOBAL_GROUP_NAME_STRING)){
                sb.append(groupName);
                sb.append(".");
            }
            sb.append(constant);
            return sb.toString();
        }
    }
}
