/*
 * Maps each group-reference class to a resolver that converts between groups and the
 * prefix-qualified strings used to refer to them. Each resolver keeps three tables, filled through
 * the static registerCorrespondence: properties class to three-character prefix, folder to prefix,
 * and prefix to its folders. Lookups choose folders from a prefix, which is the explicit one, the
 * implicit one, or every folder when searching everywhere is on, and then search the project tree
 * folder by folder. Text comes in two shapes, "ABC:name" for stored references and "name (ABC)"
 * for display, and interpretTextRepresentationFromGUI turns the second into the first.
 * getResolverForReferenceClass returns null for a class that was never registered.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.GroupPropertiesObject;
import com.zenvavio.transformer.configfiles.GroupReference;
import com.zenvavio.transformer.configfiles.GroupRelated;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.util.NestedMap;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class GroupReferenceResolver {


    /**
     * Holds one resolver per reference class, created on that class's first registration; nothing
     * in this class removes entries.
     */
    private static HashMap<Class<? extends GroupReference>, GroupReferenceResolver> _resolvers = new HashMap<>();

    public static GroupReferenceResolver getResolverForReferenceClass(Class<? extends GroupReference> referenceClass) {
        return _resolvers.get(referenceClass);
    }

    /**
     * Finds or creates the resolver for referenceClass, then registers the prefix, properties
     * class and folder on it; the generic bound ties the properties class to the reference's type
     * argument.
     */
    public static <T extends GroupPropertiesObject> void registerCorrespondence(Class<? extends GroupReference<T>> referenceClass,
            String prefix, Class<? extends T> propertiesClass, String folder) {
        GroupReferenceResolver grr = _resolvers.get(referenceClass);
        if (grr == null) {
            grr = new GroupReferenceResolver();
            _resolvers.put(referenceClass, grr);
        }
        grr.registerCorrespondence(prefix, propertiesClass, folder);
    }

    private void registerCorrespondence(String prefix, Class<? extends GroupPropertiesObject> propertiesClass, String folder) {
        // The three-character rule lets interpretTextRepresentationFromGUI cut the prefix out of
        // "name (ABC)" at fixed offsets.
        if (prefix.length() != 3) {
            throw new IllegalArgumentException("Prefixes must be 3 characters");
        }
        // Both conflict checks run before any map changes, so a rejected call leaves the resolver
        // unchanged, and registering the same class or folder again with the same prefix passes.
        String existing = _classToPrefixMap.get(propertiesClass);
        if (existing != null && !existing.equals(prefix)) {
            throw new IllegalArgumentException("Class " + propertiesClass.getName() +
                    " alreaady registered against prefix " + existing);
        }
        existing = _folderToPrefixMap.get(folder);
        if (existing != null && !existing.equals(prefix)) {
            throw new IllegalArgumentException("Folder " + folder +
                    " alreaady registered against prefix " + existing);
        }
        // A prefix may own several folders, kept in registration order, while each class and each
        // folder maps to a single prefix.
        _classToPrefixMap.put(propertiesClass, prefix);
        Set<String> folders = _prefixToFolderMap.computeIfAbsent(prefix, k -> new LinkedHashSet<>());
        if (!folders.contains(folder)) {
            folders.add(folder);
        }
        _folderToPrefixMap.put(folder, prefix);
    }

    /**
     * Keys keep first-registration order, which fixes the folder search order used by
     * getAllFolders and getConfigFileGroup.
     */
    private LinkedHashMap<String, String> _folderToPrefixMap = new LinkedHashMap<>();
    private HashMap<Class<? extends GroupPropertiesObject>, String> _classToPrefixMap = new HashMap<>();
    private LinkedHashMap<String, Set<String>> _prefixToFolderMap = new LinkedHashMap<>();

    public Collection<String> getAllFolders() {
        return Collections.unmodifiableSet(_folderToPrefixMap.keySet());
    }


    /**
     * A name whose prefix equals this one is written bare by qualifyName and qualifyNameForGui,
     * and a bare name is looked up under this prefix.
     */
    private String _implicitPrefix;
    /**
     * When no prefix is given or implied, true means search every registered folder and false
     * means the lookup returns null.
     */
    private boolean _searchAllWhenNoPrefix;

    public void setImplicitPrefix(String prefix) {
        _implicitPrefix = prefix;
    }

    public String getImplicitPrefix() {
        return _implicitPrefix;
    }

    public void setSearchAllWhenNoPrefix(boolean searchAll) {
        _searchAllWhenNoPrefix = searchAll;
    }

    public boolean getSearchAllWhenNoPrefix() {
        return _searchAllWhenNoPrefix;
    }

    /**
     * A group at GLOBAL inheritance level keeps its bare relative name; any other group must have
     * a definition-name role, and its definition class gives the prefix. Example: a class
     * registered under "ABC", relative name "Foo" and no implicit prefix give "ABC:Foo".
     */
    public String getGroupReferenceString(ConfigFileGroup group) {
        String rname = group.getRelativeName();
        if (group.getDefinition().getInheritanceProvisionLevel() == ConfigFileGroupDefinition.InheritanceLevel.GLOBAL) {
            return rname;
        }
        ConfigFileGroupDefinition.Role groupRole = group.getDefinition().getRole();
        if (groupRole.getRoleType() != ConfigFileGroupDefinition.RoleType.DEFINITION_NAME) {
            throw new IllegalArgumentException("Must be a ConfigFileGroup for a DefinitionGroup");
        }
        Class<?> cfgClass = groupRole.getDefinitionClass();
        String relativeName = group.getRelativeName();
        String prefix = _classToPrefixMap.get(cfgClass);
        if (prefix == null) {
            throw new IllegalArgumentException("Unregistered proeprties class: " + cfgClass.getName());
        }
        return qualifyName(prefix, relativeName);
    }

    /**
     * Gives the same result as getGroupReferenceString but starts from the properties object. A
     * global MessageDefinitionGroup keeps its bare name; otherwise the prefix is looked up by the
     * object's exact runtime class, so a subclass needs its own registration.
     */
    public String getQualifiedName(GroupPropertiesObject group) {
        String relativeName = group.getName().toString();
        if (group instanceof MessageDefinitionGroup && ((MessageDefinitionGroup) group).isGlobal()) {
            return relativeName;
        }
        String prefix = _classToPrefixMap.get(group.getClass());
        if (prefix == null) {
            throw new IllegalArgumentException("Unregistered properties class: " + group.getClass().getName());
        }
        return qualifyName(prefix, relativeName);
    }

    /**
     * Returns null when the project is null, when the prefix has no folders, or when no prefix
     * applies and searching everywhere is off.
     */
    public ConfigFileGroup getConfigFileGroup(ProjectGroup pg, String explicitPrefix, String localName) {
        if (pg == null) {
            return null;
        }
        // The global group name, matched without regard to case, skips prefixes and is read
        // straight from the project root.
        if (localName.equalsIgnoreCase(GroupName.GLOBAL.toString())) {
            return (ConfigFileGroup) pg.getBranch(GroupName.GLOBAL.toString());
        }

        // An explicit prefix takes precedence over the implicit one.
        String prefix = explicitPrefix == null ? getImplicitPrefix() : explicitPrefix;
        Collection<String> folders;
        if (prefix == null) {
            if (!getSearchAllWhenNoPrefix()) {
                return null;
            }
            folders = getAllFolders();
        } else {
            folders = _prefixToFolderMap.get(prefix);
            if (folders == null) {
                return null;
            }
        }
        // The first match wins: folders are tried in registration order, and each folder branch is
        // searched for localName as a child.
        for (String folder : folders) {
            ConfigFileGroup cfg = (ConfigFileGroup) pg.getBranch(folder);
            if (cfg != null) {
                cfg = (ConfigFileGroup) cfg.getBranch(localName);
                if (cfg != null) {
                    return cfg;
                }
            }
        }
        return null;
    }

    /**
     * Splits the reference with Name; its namespace part becomes the explicit prefix.
     */
    public ConfigFileGroup getConfigFileGroup(ProjectGroup pg, String referenceString) {
        Name n = new Name(referenceString);
        return getConfigFileGroup(pg, n.getNamespaceName(), n.getLocalName());
    }

    /**
     * Builds the display form. If the bare name exists in more than one folder, or if searching
     * everywhere is off or an implicit prefix is set, the parent folder's prefix is appended
     * unless it is the implicit one; otherwise the bare relative name is shown. Example: "Foo" in
     * a folder registered as "ABC", with no implicit prefix and search-all off, gives "Foo (ABC)".
     */
    public String getGUIRepresentation(ConfigFileGroup cfg) {
        String rname = cfg.getRelativeName();
        if (isAmbiguous((ProjectGroup) cfg.getRoot(), rname)) {
            String folder = cfg.getParent() == null ? null : cfg.getParent().getRelativeName();
            String prefix = folder == null ? null : _folderToPrefixMap.get(folder);
            if (prefix != null) {
                return qualifyNameForGui(prefix, rname);
            }
        } else if (!getSearchAllWhenNoPrefix() || getImplicitPrefix() != null) {
            String folder = cfg.getParent() == null ? null : cfg.getParent().getRelativeName();
            String prefix = folder == null ? null : _folderToPrefixMap.get(folder);
            if (prefix != null && !prefix.equals(getImplicitPrefix())) {
                return qualifyNameForGui(prefix, rname);
            }
        }
        return rname;

    }

    public String interpretTextRepresentationFromGUI(ProjectGroup pg, String name) {
        int len = name.length();
        // Example: "Foo (ABC)" has length 9, with the space at index 3, the open bracket at 4 and
        // the close bracket at 8, so it becomes "ABC:Foo". A length over 6 ensures at least one
        // name character comes before the suffix.
        if (len > 6 && name.charAt(len - 6) == ' ' && name.charAt(len - 5) == '(' && name.charAt(len - 1) == ')') {
            String namespace = name.substring(len - 4, len - 1);
            return namespace + ":" + name.substring(0, len - 6);
        }
        // Text that already contains a colon is treated as qualified, and an ambiguous bare name
        // is returned unchanged because no single group can be chosen.
        if (name.contains(":")) {
            return name;
        }
        if (isAmbiguous(pg, name)) {
            return name;
        }
        // A unique bare name is resolved and rewritten into its canonical reference string, which
        // may add a prefix; a name that matches nothing passes through unchanged.
        ConfigFileGroup cfg = getConfigFileGroup(pg, null, name);
        if (cfg == null) {
            return name;
        }
        return getGroupReferenceString(cfg);
    }

    /**
     * Counts the folders whose project branch holds an entry with this name and returns true as
     * soon as a second one is found.
     */
    public boolean isAmbiguous(ProjectGroup pg, String unqualifiedName) {
        if (pg == null || _implicitPrefix != null || !_searchAllWhenNoPrefix) {
            return false; //only ambiguous if have a project, no implicit prefix, and configuration to look everywhere
        }
        boolean foundOneAlready = false;
        for (String folder : getAllFolders()) {
            NestedMap nm = pg.getBranch(folder);
            if (nm != null && nm.get(unqualifiedName) != null) {
                if (foundOneAlready) {
                    return true;
                }
                foundOneAlready = true;
            }
        }
        return false;
    }

    /**
     * Searches the class's directly implemented interfaces for GroupRelated<X> and returns X. A
     * raw interface that extends GroupRelated is searched recursively, and after that the
     * superclass chain. Throws IllegalStateException when the type argument is not a plain class
     * or the interface is never found.
     */
    @SuppressWarnings("rawtypes")
    public static Class<? extends GroupReference> getReferenceClass(Class<? extends GroupRelated> relatedClass) {
        for (Type t : relatedClass.getGenericInterfaces()) {
            if (t instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) t;
                if (GroupRelated.class.equals(pt.getRawType())) {
                    Type[] actualTypes = pt.getActualTypeArguments();
                    if ((actualTypes.length != 1) || !(actualTypes[0] instanceof Class)) {
                        throw new IllegalStateException("GroupRelated should have one type parameter");
                    }
                    return (Class) actualTypes[0];
                }
            } else if (t instanceof Class) {
                Class iClass = (Class) t;
                if (GroupRelated.class.isAssignableFrom(iClass)) {
                    return getReferenceClass(iClass);
                }
            }
        }
        Class<?> superclass = relatedClass.getSuperclass();
        if (superclass != null && GroupRelated.class.isAssignableFrom(superclass)) {
            return getReferenceClass((Class<? extends GroupRelated>) superclass);
        }
        throw new IllegalStateException("GroupRelated interface not found via reflection");
    }

    /**
     * Stored form "ABC:Foo"; the implicit prefix is left off.
     */
    private String qualifyName(String prefix, String rname) {
        if (prefix.equals(_implicitPrefix)) {
            return rname;
        }
        return prefix + ':' + rname;
    }

    /**
     * Display form "Foo (ABC)", the shape that interpretTextRepresentationFromGUI parses; the
     * implicit prefix is left off.
     */
    private String qualifyNameForGui(String prefix, String rname) {
        if (prefix.equals(_implicitPrefix)) {
            return rname;
        }
        return rname + " (" + prefix + ')';
    }
}
