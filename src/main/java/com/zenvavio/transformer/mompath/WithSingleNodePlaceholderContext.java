/*
 * Variant of the single-node context that obtains its node from an ISingleNodePlaceholder whenever
 * the context is prepared, creating it when asked. Because the node can change between calls,
 * preparation drops the cached adjusted nodes whenever the fetched node differs by identity from
 * the previous one. This keeps getContextNode from returning an adjustment of an old node. Unlike
 * its parent, this class allows the context node to be removed, through the placeholder.
 */
package com.zenvavio.transformer.mompath;

import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.ISingleNodePlaceholder;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomPathFactory;
import com.zenvavio.transformer.mom.RuntimeVariableResolver;

public class WithSingleNodePlaceholderContext extends WithSingleNodeContext implements
        IWithPlaceholderContext {

    private ISingleNodePlaceholder _contextPlaceholder;
    
    public WithSingleNodePlaceholderContext(MomPathFactory factory, ISingleNodePlaceholder contextPlaceholder,
            RuntimeVariableResolver variableResolver) {
        super(factory, null, variableResolver);
        _contextPlaceholder = contextPlaceholder;
    }

    public ISingleNodePlaceholder getContextPlaceholder() {
        return _contextPlaceholder;
    }

    /**
     * Locks on the placeholder root, since _context is null until prepared.
     */
    protected Object getLock() {
        return _contextPlaceholder.getRoot();
    }

    protected void prepareContextNode(boolean canCreate, ExceptionMask mask) throws MomNodeException {
        MomNode lastContext = _context;
        _context = canCreate ? _contextPlaceholder.getOrCreate(mask) : _contextPlaceholder.get();
        // Identity comparison: a different node returned by the placeholder invalidates both
        // caches, while the same node keeps them.
        if (_context != lastContext) {
            // Context changed
            _adjustedContextForGet = null;
            _adjustedContextForGetOrCreate = null;
        }
    }

    protected boolean hasRemovableContextNode() {
        return true;
    }

    protected void removeContext(MomNode target, ExceptionMask mask) throws MomNodeException {
        // Only the current context node may be removed, because the placeholder's remove takes no
        // node and acts on whatever it holds.
        if (target != _context) {
            throw new IllegalStateException("removeContext removing wrong target");
        }
        _contextPlaceholder.remove(mask);
    }
    
// end of class WithSingleNodePlaceholderContext
}
