/*
 * Zero-length single-node path whose node comes from an ISingleNodePlaceholder, so the addressee
 * is the node the placeholder currently holds. It overrides the read-only preparation hook to
 * refetch that node, clearing the caches when it changes, so the inherited accessors always answer
 * for the current node. getOrCreateAddressee has the placeholder create the node. Removal goes
 * through the placeholder and is enabled here.
 */
package com.zenvavio.transformer.mompath;

import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.ISingleNodePlaceholder;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomPathFactory;
import com.zenvavio.transformer.mom.RuntimeVariableResolver;

/**
 * a zero-length path in this context refers to the context itself.
 */

public class ZeroLengthWithSingleNodePlaceholderContext extends ZeroLengthWithSingleNodeContext implements IWithPlaceholderContext {

    private ISingleNodePlaceholder _contextPlaceholder;
    
    public ZeroLengthWithSingleNodePlaceholderContext(MomPathFactory factory, ISingleNodePlaceholder contextPlaceholder,
            RuntimeVariableResolver variableResolver) {
        super(factory, null, variableResolver);
        _contextPlaceholder = contextPlaceholder;
    }

    public ISingleNodePlaceholder getContextPlaceholder() {
        return _contextPlaceholder;
    }

    protected boolean hasRemovableContextNode() {
        return true;
    }

    public void removeAddressee(boolean removeEmptyParents, ExceptionMask mask) throws MomNodeException {
        synchronized(getLock()) {
            // Refetches without creating so that removal sees the current node; nothing is removed
            // when there is none.
            prepareContextNode(false, null);
            if (_context != null) {
                _contextPlaceholder.remove(mask);
            }
        }
    }

    /**
     * The lock comes from the placeholder because _context is null until prepared.
     */
    protected Object getLock() {
        return _contextPlaceholder.getRoot();
    }

    /**
     * should only be called from synchronized methods
     */
    protected void prepareContextNode(boolean canCreate, ExceptionMask mask) throws MomNodeException {
        MomNode lastContext = _context;
        _context = canCreate ? _contextPlaceholder.getOrCreate(mask) : _contextPlaceholder.get();
        // Clearing on change keeps the inherited caches from returning an adjustment of a previous
        // node.
        if (_context != lastContext) {
            // Context changed
            _adjustedContextForGet = null;
            _adjustedContextForGetOrCreate = null;
        }
    }

    /**
     * Gives the inherited read accessors a freshly fetched node on each call.
     */
    protected void prepareContextReadOnly() {
        try {
            prepareContextNode(false, null);
        } catch (MomNodeException e) {
            throw new IllegalStateException("MomNodeException when not creating", e);
        }
    }
}
