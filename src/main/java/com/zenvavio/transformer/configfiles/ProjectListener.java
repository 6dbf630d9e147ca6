package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

import java.util.List;

/**
 * Receives file and group change notifications from a project.
 */
public interface ProjectListener {
    /**
     * Fired when a file is about to change.
     *
     * @param event the event
     */
    void fileChanging(FileChangingEvent event);

    /**
     * Fired when a file has changed.
     *
     * @param changeEvent the event
     */
    void fileChanged(FileChangedEvent changeEvent);

    /**
     * Called when a file should discard unsaved changes.
     *
     * @param file the file
     */
    void fileDiscardUnsaved(ConfigFile file);

    /**
     * @deprecated see {@link #projectGroupInsertion} and {@link #projectGroupRemoval}.
     *
     * @param changedData the changes
     */
    @Deprecated
    void projectGroupChanged(NestedMapElement[] changedData);

    /**
     * Fired when groups are inserted.
     *
     * @param groups the groups inserted
     * @param order the order of the insertion
     */
    void projectGroupInsertion(List<NestedMap> groups, NestedMapElement order);

    /**
     * Fired when groups are removed.
     *
     * @param groups the groups removed
     * @param order the removal order
     */
    void projectGroupRemoval(List<NestedMap> groups, NestedMapElement order);
}
