package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.simpletypes.Name;

/**
 * This interface defines the contract for externally referenced mapping
 * containers each of which has an associated namespace prefix (such as
 * Msg for MDG references, Map for MAPG references and so on).
 */
public interface GroupNamespaceReference {

    /**
     * Each externally referenced group defines a group namespace prefix
     * @return The group namespace prefix
     */
    public Name getNamespacePrefix();

    /**
     * Retrieves the referenced group
     * @return The retrieved group
     */
    public GroupReference getGroupReference();

}
