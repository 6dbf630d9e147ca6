/*
 * Resolves a path starting from one fixed context node, so the context repeat count is 0 or 1 and
 * the repeat index is ignored. The adjusted start node is computed once per mode and cached in two
 * fields, and the get-or-create result also replaces the read cache. Because _context never
 * changes here, the caches never need clearing; placeholder subclasses that swap the context reset
 * them. The context itself cannot be removed.
 */
package com.zenvavio.transformer.mompath;

import com.zenvavio.transformer.mom.AbstractMomPath;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomPathFactory;
import com.zenvavio.transformer.mom.RuntimeVariableResolver;

public class WithSingleNodeContext extends AbstractMomPath {
    protected MomNode _context;
    protected MomNode _adjustedContextForGet; // optimisation - avoids construction of mn each time
    protected MomNode _adjustedContextForGetOrCreate; // optimisation - avoids construction of mn each time

    public WithSingleNodeContext(MomPathFactory factory, MomNode context, RuntimeVariableResolver variableResolver) {
        super(factory, variableResolver);
        _context = context;
    }

    protected Object getLock() {
        return _context.getRoot();
    }

    /**
     * One repeat when a node is present, none when it is null.
     */
    protected int getContextRepeatCount() {
        return _context == null ? 0 : 1;
    }

    protected void prepareContextNode(boolean canCreate, ExceptionMask mask) throws MomNodeException {
    }

    protected MomNode getContextNode(int rpt) {
        // Computed on first use only; a null context leaves the cache null, so each later call
        // tries again.
        if (_adjustedContextForGet == null && _context != null) {
            _adjustedContextForGet = adjustAddresseeDuringGet(_context, _nodeCount == 1, _dadNodes[0]);
        }
        return _adjustedContextForGet;
    }

    protected MomNode getOrCreateContextNode(int rpt, ExceptionMask mask) {
        if (_adjustedContextForGetOrCreate == null && _context != null) {
            // Ignore create hint - node always exists
            _adjustedContextForGetOrCreate = adjustAddresseeDuringGetOrCreate(_context, true, _nodeCount == 1, _dadNodes[0]);
            // Update get context while we're at it...
            _adjustedContextForGet = _adjustedContextForGetOrCreate;
        }
        return _adjustedContextForGetOrCreate;
    }

    /**
     * Removal is refused here; removeContext throws if it is called anyway.
     */
    protected boolean hasRemovableContextNode() {
        return false;
    }

    protected void removeContext(MomNode target, ExceptionMask mask) throws MomNodeException {
        throw new UnsupportedOperationException("Cannot remove context");
    }
    
// end of class WithSingleNodeContext
}
