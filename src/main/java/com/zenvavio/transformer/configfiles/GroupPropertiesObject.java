package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.simpletypes.Name;

/**
 * Interface for objects defining group properties, such as MessageDefinitionGroups.
 * <p/>
 * In addition, it defines the contract for objects that define
 * other namespace prefixes.
 */
public interface GroupPropertiesObject extends RootObject {

    /**
     * The .*Properties file for each group may define its own namespace
     * for use by other groups referencing it.
     *
     * @return the namespace prefix of the containing group or null if the
     *         containing group does not define one.
     */
    public Name getNamespacePrefixForSelf();

    /**
     * The number of MappingDefinitionGroup or MessageDefinitionGroup namespace
     * prefixes declared in this GroupPropertiesObject.
     */
    public int getEffectiveNamespaceReferenceCount();

    /**
     * Get the externally referenced group namespace prefix pointed to by this GroupPropertiesObject.
     * @param index the index of the group of interest
     * @return the namespace prefix and group reference
     */
    public GroupNamespaceReference getEffectiveNamespaceReference(int index);

    /**
     * Get the group referred to by the namespacePrefix in this GroupPropertiesObject.
     *
     * @param namespacePrefix namespace referred to in MappingDefinitionGroup
     * @return GroupPropertiesObject for the MappingDefinitionGroup if available
     */
    public GroupPropertiesObject getGroupForPrefix(final String namespacePrefix);

}
