/*
 * Resolves a path relative to a set of repeating sibling nodes (an IChildNodeSet) rather than one
 * node. A repeat index selects the starting node: an explicit index, POS_LAST for the final
 * repeat, or POS_NEW for a repeat to be appended. The read and get-or-create hooks differ only in
 * whether missing repeats are created. Both pass the chosen node through the base class's
 * addressee adjustment. The set is fixed in this class, so prepareContextNode is empty;
 * placeholder subclasses replace _context there instead.
 */
package com.zenvavio.transformer.mompath;

import com.zenvavio.transformer.mom.AbstractMomPath;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.IllegalRepetitionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomPathFactory;
import com.zenvavio.transformer.mom.RuntimeVariableResolver;

public class WithNodeSetContext extends AbstractMomPath {
    /**
     * Null is tolerated by the two lookup hooks, which then return null.
     */
    protected IChildNodeSet _context;

    public WithNodeSetContext(MomPathFactory factory, IChildNodeSet context, RuntimeVariableResolver variableResolver) {
        super(factory, variableResolver);
        _context = context;
    }

    protected Object getLock() {
        return _context.getRoot();
    }

    protected int getContextRepeatCount() {
        return _context.getRepeatCount();
    }

    protected void prepareContextNode(boolean canCreate, ExceptionMask mask) throws MomNodeException {
    }

    protected MomNode getContextNode(int rpt) {
        if (_context == null) {
            return null;
        }
        switch (rpt) {
        case RuntimeVariableResolver.POS_NEW:  return null; // append: nothing to read yet
        // E.g. three repeats give index 2; an empty set gives -1.
        case RuntimeVariableResolver.POS_LAST: rpt = _context.getRepeatCount() - 1; break; // last repeat
        default: break;
        }
        MomNode mn = _context.getChild(rpt);
        // A missing repeat gives null without adjustment; the flag passed is whether _nodeCount is
        // 1.
        return mn == null ? null : adjustAddresseeDuringGet(mn, _nodeCount == 1, _dadNodes[0]);
    }

    protected MomNode getOrCreateContextNode(int rpt, ExceptionMask mask) throws MomNodeException {
        if (_context == null) {
            return null;
        }
        MomNode mn;
        switch (rpt) {
        // POS_NEW always appends a new repeat at the end.
        case RuntimeVariableResolver.POS_NEW:  mn = _context.createAndAppendChild(mask); break; // append
        case RuntimeVariableResolver.POS_LAST: // last repeat
            mn = _context.getChild(_context.getRepeatCount() - 1);
            // There is no last repeat to reuse, e.g. in an empty set, so an error is raised
            // instead of creating one.
            if (mn == null) {
                throw new IllegalRepetitionException(RuntimeVariableResolver.POS_LAST, 0, -1);
            }
            break;
        default:
            // An existing repeat is reused; only a missing index is created.
            mn = _context.getChild(rpt);
            if (mn == null) {
                mn = _context.createChild(rpt, mask); // MomNodeException will be thrown if repeat is unavailable
            }
            break;
        }
        return adjustAddresseeDuringGetOrCreate(mn, true, _nodeCount == 1, _dadNodes[0]);
    }

    /**
     * Individual repeats can be removed from the set through removeContext.
     */
    protected boolean hasRemovableContextNode() {
        return true;
    }

    protected void removeContext(MomNode target, ExceptionMask mask) throws MomNodeException {
        _context.removeChild(target, mask);
    }
    protected IChildNodeSet getCNSForParent(ComplexNode parent, int childIdx) {
        // A null parent means the top of the path, where the child set is the context set itself;
        // deeper levels use the base lookup.
        return parent == null ? _context : super.getCNSForParent(parent, childIdx);
    }
}
// end of class WithNodeSetContext
