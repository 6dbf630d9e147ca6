/*
 * Handles a path with no steps under a single context node, so the addressee is that node and
 * nothing lies between it and the context. Each accessor checks the path's usage type, throwing
 * IllegalStateException on a mismatch, then prepares the context under the tree lock and answers
 * from _context. Single-node usage returns the adjusted node, node-set usage wraps it as a
 * one-element set, and repeat counts are 0 or 1. prepareContextReadOnly does nothing for a fixed
 * node and is overridden where the node comes from a placeholder. A node-set cannot be created
 * here, and removal does nothing.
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

public class ZeroLengthWithSingleNodeContext extends WithSingleNodeContext {

    public ZeroLengthWithSingleNodeContext(MomPathFactory factory, MomNode context,
            RuntimeVariableResolver variableResolver) {
        super(factory, context, variableResolver);
    }

    public MomNode getAddressee() {
        synchronized(getLock()) {
            if (_usageType != Path.USAGE_TYPE_SINGLE_NODE) {
                throw new IllegalStateException("This path does not refer to a single node");
            }
            prepareContextReadOnly();
            // Repeat index 0 because a single context has only one position; the result is the
            // cached adjusted node.
            return getContextNode(0);
        }
    }

    public MomNode getAddresseeOrClosestAncestor() {
        // No steps separate the addressee from the context, so this is the same lookup as
        // getAddressee.
        return getAddressee();
    }

    public MomNode getOrCreateAddressee(ExceptionMask mask) throws MomNodeException {
        synchronized(getLock()) {
            if (_usageType != Path.USAGE_TYPE_SINGLE_NODE) {
                throw new IllegalStateException("This path does not refer to a single node");
            }
            // Does nothing for a fixed node; a placeholder subclass creates the node here.
            prepareContextNode(true, mask);
            return getOrCreateContextNode(0, mask);
        }
    }

    public int getAddresseeRepeatCount() {
        synchronized(getLock()) {
            if (_usageType != Path.USAGE_TYPE_NODESET && _usageType != Path.USAGE_TYPE_REPEAT_COUNT) {
                throw new IllegalStateException("This path does not refers to a nodeset or repeat count");
            }
            prepareContextReadOnly();
            // E.g. a present context node gives 1 and an absent one gives 0.
            return _context == null ? 0 : 1;
        }
    }

    public IChildNodeSet getCNSAddressee() {
        synchronized(getLock()) {
            if (_usageType != Path.USAGE_TYPE_NODESET) {
                throw new IllegalStateException("This path must refer to a nodeset");
            }
            prepareContextReadOnly();
            // Wraps the node so callers can treat it as a set with one repeat.
            return _context == null ? null : new SingleNodeAsNodeSet(_context);
        }
    }

    public IChildNodeSet getOrCreateCNSAddressee(ExceptionMask mask) throws MomNodeException {
        // Always throws, because there is no parent set to create.
        throw new IllegalStateException("This path has a single node as context and is zero length: cannot create a CNS Addressee"); 
    }

    public void removeAddressee(boolean removeEmptyParents, ExceptionMask mask) throws MomNodeException {
        // do nothing - addressee is a node with no parent
    }

    // Fixed context: nothing to prepare
    protected void prepareContextReadOnly() {
    }
}
