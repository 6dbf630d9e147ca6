/*
 * Resolves a group name held by a SmartReference to a ConfigFileGroup and, through that group's
 * properties file, to its root object. Each lookup picks the GroupReferenceResolver registered for
 * the concrete subclass, so a subclass resolves only against the group kinds registered for it.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.dad.smartreferences.GroupReferenceResolver;

/**
 * The GroupReference is a special form of SmartReference that resolves
 * to a ConfigFileGroup via a GroupReferenceResolver.
 * <p/>
 * In addition to resolving to a ConfigFileGroup, the properties object retrieved
 * via this reference implements GroupPropertiesObject.
 */
public abstract class GroupReference<T extends GroupPropertiesObject>
        extends SmartReference {

    protected GroupReference(
            ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    /**
     * Nothing is cached: each call asks the resolver again, using the project group and the
     * namespace and local names held by the SmartReference.
     */
    public final ConfigFileGroup configFileGroupForName() {
        ProjectGroup pg = getProjectGroup();
        GroupReferenceResolver grr =
                GroupReferenceResolver.getResolverForReferenceClass(getClass());
        return grr.getConfigFileGroup(pg, _namespaceName, _localName);
    }

    @Override
    public ConfigFile configFileForName() {
        ConfigFileGroup dgGroup = this.configFileGroupForName();
        if (dgGroup == null) {
            return null;
        }
        return dgGroup.getPropertiesFile();
    }

    @Override
    public ConfigFile getConfigFile() {
        // A file resolved by SmartReference wins; the group's properties file is used only when
        // that gives null.
        ConfigFile cf = super.getConfigFile();
        return (cf == null) ? configFileForName() : cf;
    }

    @Override
    public ConfigObject getObject() {
        ConfigFile cf = this.getConfigFile();
        if (cf == null) {
            return null;
        }
        return cf.getObject();
    }

    public abstract Class<T> getGroupPropertiesClass();

    public final String getGroupReferenceString(ConfigFileGroup g) {
        GroupReferenceResolver grr =
                GroupReferenceResolver.getResolverForReferenceClass(getClass());
        return grr.getGroupReferenceString(g);
    }

    /**
     * Finds the group properties for any object: its root object if that is itself a
     * GroupPropertiesObject, otherwise the object behind a GroupRelated root's reference; null for
     * a null object, a root of neither kind, or a missing reference.
     */
    public static ConfigObject getGroupPropertiesForObject(ConfigObject co) {
        if (co == null) {
            return null;
        }
        ConfigObject rootObject = co.getRootObject();
        if (rootObject instanceof GroupPropertiesObject) {
            return rootObject;
        } else if (rootObject instanceof GroupRelated) {
            GroupReference gRef = ((GroupRelated) rootObject)
                    .getGroupReference();
            if (gRef != null) {
                return gRef.getObject();
            }
        }
        return null;
    }

    @Override
    public String getTextRepresentationForGUI() {
        // An unresolved group falls back to toString, so the GUI still has text to show.
        ConfigFileGroup cfg = this.configFileGroupForName();
        return (cfg == null)
                ? this.toString()
                : GroupReferenceResolver
                        .getResolverForReferenceClass(getClass())
                        .getGUIRepresentation(cfg);
    }

}
