/*
 * Variant of the node-set context whose set is fetched from an INodeSetPlaceholder each time the
 * context is prepared. The set can therefore be absent until needed and created on demand. It
 * starts out null, and inherited lookups see null until prepareContextNode has run.
 */
package com.zenvavio.transformer.mompath;

import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.INodeSetPlaceholder;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomPathFactory;
import com.zenvavio.transformer.mom.RuntimeVariableResolver;

public class WithNodeSetPlaceholderContext extends WithNodeSetContext implements IWithPlaceholderContext {

    private INodeSetPlaceholder _contextPlaceholder;
    
    public WithNodeSetPlaceholderContext(MomPathFactory factory, INodeSetPlaceholder contextPlaceholder,
            RuntimeVariableResolver variableResolver) {
        super(factory, null, variableResolver);
        _contextPlaceholder = contextPlaceholder;
    }

    public INodeSetPlaceholder getContextPlaceholder() {
        return _contextPlaceholder;
    }

    /**
     * Locks on the placeholder's root because _context may still be null.
     */
    protected Object getLock() {
        return _contextPlaceholder.getRoot();
    }

    protected void prepareContextNode(boolean canCreate, ExceptionMask mask) throws MomNodeException {
        // Refreshed on every call, so a set created or replaced since the last call is picked up;
        // read-only preparation may leave it null.
        _context = canCreate ? _contextPlaceholder.getOrCreate(mask) : _contextPlaceholder.get();
    }
    
// end of class WithNodeSetPlaceholderContext
}
