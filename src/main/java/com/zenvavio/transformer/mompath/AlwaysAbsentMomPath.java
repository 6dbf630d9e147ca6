/*
 * Provides one shared path object that never addresses anything. Every lookup yields null or a
 * count of zero, and even the get-or-create methods return null instead of creating nodes. The
 * public addressee methods answer directly, without preparing a context. The protected context
 * hooks throw UnsupportedOperationException, apart from getContextRepeatCount, which reports zero.
 */
package com.zenvavio.transformer.mompath;

import com.zenvavio.transformer.mom.AbstractMomPath;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;

public class AlwaysAbsentMomPath extends AbstractMomPath {
    /**
     * Single shared instance; the private constructor passes no factory or variable resolver,
     * since no path is ever resolved.
     */
    private static final AbstractMomPath INSTANCE = new AlwaysAbsentMomPath();
    
    public static AbstractMomPath getInstance() {return INSTANCE;}
    private AlwaysAbsentMomPath() {super(null, null);}

    public MomNode getAddressee() {
        return null;
    }

    /**
     * Returns null rather than creating, so callers must handle a null result even from the create
     * variant.
     */
    public MomNode getOrCreateAddressee(ExceptionMask mask) throws MomNodeException {
        return null;
    }

    public int getAddresseeRepeatCount() {
        return 0;
    }

    public IChildNodeSet getCNSAddressee() {
        return null;
    }

    public IChildNodeSet getOrCreateCNSAddressee(ExceptionMask mask)
    throws MomNodeException {
        return null;
    }

    public MomNode getAddresseeOrClosestAncestor() {
        return null;
    }

    /**
     * There is no tree root to synchronize on.
     */
    protected Object getLock() {
        throw new UnsupportedOperationException();
    }

    protected int getContextRepeatCount() {
        return 0;
    }

    protected void prepareContextNode(boolean canCreate, ExceptionMask mask) {
        throw new UnsupportedOperationException();
    }

    protected MomNode getContextNode(int rpt) {
        throw new UnsupportedOperationException();
    }

    protected MomNode getOrCreateContextNode(int rpt, ExceptionMask mask) {
        throw new UnsupportedOperationException();
    }

    protected boolean hasRemovableContextNode() {
        throw new UnsupportedOperationException();
    }

    protected void removeContext(MomNode target, ExceptionMask mask) {
        throw new UnsupportedOperationException();
    }
}
