/*
 * Zero-length node-set path whose set comes from an INodeSetPlaceholder, so the addressee is
 * whatever set the placeholder currently holds. The inherited accessors call prepareContextNode
 * under the lock. Read calls fetch the set without creating it, while getOrCreateCNSAddressee has
 * the placeholder create it and returns it as the addressee.
 */
package com.zenvavio.transformer.mompath;

import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.INodeSetPlaceholder;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomPathFactory;
import com.zenvavio.transformer.mom.RuntimeVariableResolver;

/**
 * a zero-length path in this context refers to the context itself.
 */

public class ZeroLengthWithNodeSetPlaceholderContext extends ZeroLengthWithNodeSetContext implements IWithPlaceholderContext {

    private INodeSetPlaceholder _contextPlaceholder;
    
    public ZeroLengthWithNodeSetPlaceholderContext(MomPathFactory factory, INodeSetPlaceholder contextPlaceholder,
            RuntimeVariableResolver variableResolver) {
        super(factory, null, variableResolver);
        _contextPlaceholder = contextPlaceholder;
    }

    public INodeSetPlaceholder getContextPlaceholder() {
        return _contextPlaceholder;
    }

    /**
     * Locks on the placeholder root, since _context starts null.
     */
    protected Object getLock() {
        return _contextPlaceholder.getRoot();
    }

    protected void prepareContextNode(boolean canCreate, ExceptionMask mask) throws MomNodeException {
        // Overwritten on each preparation; a read-only call may leave it null, which gives a
        // repeat count of 0.
        _context = canCreate ? _contextPlaceholder.getOrCreate(mask) : _contextPlaceholder.get();
    }
    
// end of class ZeroLengthWithNodeSetPlaceholderContext
}
