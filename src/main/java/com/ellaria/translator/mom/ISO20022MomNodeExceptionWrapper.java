/*
 * Builds error paths and reports for exceptions raised inside a nested message. The nested
 * message's root node name shows as Document, and child paths are joined under the parent
 * exception's path.
 */
package com.ellaria.translator.mom;

import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;

public class ISO20022MomNodeExceptionWrapper extends MomNodeExceptionWrapper {

    public ISO20022MomNodeExceptionWrapper(final MomNodeException delegate) {
        super(delegate);
    }

    @Override
    public String getFullPath(final MomNodeException childException) {
        final String parentPath = delegate.getPath(false);
        final String childPath = childException.getPath(true);
        // Example: parent path A/B and child path Root/Item, with the root named Root, gives
        // A/B/Document/Item. Only the first occurrence of the name is replaced.
        return parentPath + '/' + childPath.replaceFirst(childException.getOwnerNode().getRoot().getName(), "Document");
    }

    @Override
    public String getRootNodeExceptionReport(final MomNodeException childException) {
        final MomNode nestedRootNode = childException.getOwnerNode().getRoot();
        return nestedRootNode.getExceptionReport().replaceFirst(nestedRootNode.getName(), "Document");
    }
}
