/*
 * Handles a path with no steps under a node-set context, so the path's addressee is the context
 * set itself. The node-set accessors check that the path is used as a node-set, prepare the
 * context under the tree lock and return _context directly. The repeat count is read from that
 * set. Removal takes the single addressee from the base class under the same lock and removes it
 * from the set.
 */
package com.zenvavio.transformer.mompath;

import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomPathFactory;
import com.zenvavio.transformer.mom.RuntimeVariableResolver;

/**
 * a zero-length path in this context refers to the context itself.
 */

public class ZeroLengthWithNodeSetContext extends WithNodeSetContext {

    public ZeroLengthWithNodeSetContext(MomPathFactory factory, IChildNodeSet context,
            RuntimeVariableResolver variableResolver) {
        super(factory, context, variableResolver);
    }

    public int getAddresseeRepeatCount() {
        // Goes through getCNSAddressee, so it also requires node-set usage and gives 0 when no set
        // exists.
        IChildNodeSet cns = getCNSAddressee();
        return cns == null ? 0 : cns.getRepeatCount();
    }

    public IChildNodeSet getCNSAddressee() {
        synchronized(getLock()) {
            if (_usageType != Path.USAGE_TYPE_NODESET) {
                throw new IllegalStateException("This path must refer to a nodeset");
            }
            try {
                // Read-only preparation never creates, so a MomNodeException here is unexpected
                // and is rethrown unchecked.
                prepareContextNode(false, null);
            } catch (MomNodeException e) {
                throw new IllegalStateException("MomNodeException when not creating", e);
            }
            return _context;
        }
    }

    public IChildNodeSet getOrCreateCNSAddressee(ExceptionMask mask) throws MomNodeException {
        synchronized(getLock()) {
            if (_usageType != Path.USAGE_TYPE_NODESET) {
                throw new IllegalStateException("This path must refer to a nodeset");
            }
            // May create the set through a placeholder subclass; the base version leaves the fixed
            // set as it is.
            prepareContextNode(true, mask);
            return _context;
        }
    }

    public void removeAddressee(boolean removeEmptyParents, ExceptionMask mask) throws MomNodeException {
        synchronized(getLock()) {
            MomNode target = getAddressee(); // gets a reference to the MomNode being removed. must be obtained in
                                            // a threadsafe manner so do it now ready for later
            if (target != null) {
                // Removes that repeat from the context set; nothing happens when there is no
                // addressee.
                _context.removeChild(target, mask);
            }
        }
    }
}
