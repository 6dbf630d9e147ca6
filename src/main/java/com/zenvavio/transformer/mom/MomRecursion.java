package com.zenvavio.transformer.mom;

import java.util.ArrayList;
import java.util.List;

/**
 * A partial implementation of recursing through the contents of a MoM tree. Allows for
 * somewhat inefficient recursion over each node in a tree without any worrying about
 * whether or not that node should be expanded. Also spares the implementing classes the trouble
 * if tracking where they are with respect to the branch they started at (i.e. which generation
 * they're at and who their ancestors at every level are - this information is always available
 * in the members of MomRecursion).
 * <p>
 * By default MomRecursion accomplishes all this by fully expanding the branch at
 * which recursion begins, and all branches descended from there.
 * Of course, this approach is convenient but not efficient, and unwise to use if other parts of
 * the application require access to the same MoM tree (because any major architectural change
 * to most MoM trees can be taxing on the application). So for this reason, this functionality
 * has been excluded from the main MoM body, and to subclass and use it simply import
 * com.zenvavio.transformer.mom.MomRecursion and code your appropriate callback functions. Add
 * end-processing logic after you call recurse(). See the documentation for the differenct
 * callback methods for the specifics.
 */

public abstract class MomRecursion {

    /*
     * whether branches that aren't fully expanded yet get expanded as they are
     * recursed over (and marked as fully expanded once they're done)
     */

    private boolean _autoExpand;

    /*
     * don't recurse any farther!
     */
    private boolean _finished;


    /*
     * _depth of the current node - 0 on the first callback,
     * increases by one for each generation mandated by the
     * branch being recursed over.
     */
    private int _depth;

    // ancestor chain to the current generation. this list's size will always be
    // equal to the current _depth; the root branch is at index 0 once its children
    // are being visited
    private List<MomNode> _ancestors;

    /**
     * Auto-expanding by default.
     */
    protected MomRecursion() {
        this(true);
    }

    protected MomRecursion(boolean autoExpand) {
        _ancestors = new ArrayList<MomNode>();
        _autoExpand = autoExpand;
        reset();
    }

    public int getDepth() {
        return _depth;
    }

    /**
     * Index 0 is the branch recursion started at; valid indexes run from 0 to getDepth() - 1,
     * others throw.
     */
    public MomNode getAncestor(int depth) {
        return _ancestors.get(depth);
    }

    /**
     * A null root does nothing; a non-complex root gets one leafCallback with a null origin and no
     * branch callbacks.
     */
    public final void recurse(MomNode root) {
        if (root != null) {
            if (root instanceof ComplexNode) {
                ComplexNode cn = (ComplexNode) root;
                recurse(cn, cn);
            } else {
                leafCallback(null, (SimpleNode) root);
            }
        }
    }

    /*
     * methods that control recursion.
     */

    /**
     * Sets the flag variable internal to this instance for you after which
     * no further recursion will occur. This is the equivalent to calling
     * setFinished(true) on this instance. You can call these whenever you
     * want to stop the recursion - as a thing like: <br>
     * <code>momRecursion.setFinished() ;</code> from any overriden method.
     */
    public void setFinished() {
        _finished = true;
    }

    /**
     * Same thing as setFinished(), intended more for programatically or
     * conditionally setting (or unsetting if setFinished(false)) the isFinished boolean.
     *
     * @param finished toggle for _finished which determines whether you want this
     *                 object to continue with its recursive piece.
     */
    public void setFinished(boolean finished) {
        _finished = finished;
    }


    /**
     * toggle for _finished which determines whether you want this Object to continue with its recursive
     * piece, but mostly only of use within the callback methods themselves (which always should return
     * if upon the first check, _finished == true).
     *
     * @return whether or not this MomRecursion instance will begin a new recursive step
     */
    public boolean getFinished() {
        return _finished;
    }

    /**
     * brings this MomRecursion instance back to a fresh and ready state, so that it can be
     * used again for recursing on a different tree. Only call this method in between calls
     * to recurse - this is a complex object conatiners, with many state variables internal to
     * it that are necessary for recursion to be possible. Those are not available to be reset
     * by a MomRecursion subclass.
     */
    public void reset() {
        _finished = false;
        _depth = 0;
        _ancestors.clear();
    }

    /*
     * Actually implements the recursion process for recurse(). When auto-expanding,
     * every branch that isn't fully expanded yet is expanded before its callbacks
     * are thrown, and marked as fully expanded once all its children were visited.
     */
    private void recurse(ComplexNode root, ComplexNode branch) {

        // Expansion happens before preCallback, so the callback already sees every child of the
        // branch.
        if (_autoExpand && !branch._isFullyExpanded) {
            branch.doExpand(false, true);
        }

        boolean doContinue = preCallback(root, branch);
        // Finishing here skips postCallback and leaves depth and ancestors as they were, so
        // reset() is needed before reuse.
        if (_finished) {
            return;
        }
        if (doContinue) {

            // Branch is pushed before its children are visited so getAncestor sees it as their
            // parent; depth always equals the ancestor count.
            _ancestors.add(branch);
            ++_depth;
            assert _depth == _ancestors.size();

            // Outer loop runs over child types, inner loop over the repeats of each type.
            int childTypeCount = branch._childCount;
            for (int childIndex = 0; childIndex < childTypeCount; childIndex++) {
                preRepeatsCallback(root, branch, childIndex);
                if (_finished) {
                    return;
                }
                int nodeCount = branch.cnsGetRepeatCount(childIndex);
                for (int repeatIndex = 0; repeatIndex < nodeCount; repeatIndex++) {
                    MomNode child = branch.cnsGetChildNode(childIndex, repeatIndex);
                    if (child instanceof SimpleNode) {
                        leafCallback(root, (SimpleNode) child);
                    } else {
                        recurse(root, (ComplexNode) child);
                    }
                    // Stops as soon as any leaf or nested branch calls setFinished, without the
                    // remaining post callbacks.
                    if (_finished) {
                        return;
                    }
                }
                postRepeatsCallback(root, branch, childIndex);
                if (_finished) {
                    return;
                }
            }
            // Popped only after all child types were visited; an early return leaves the stack as
            // it was.
            --_depth;
            _ancestors.remove(_depth);
            assert _depth == _ancestors.size();

            // Only marked fully expanded when every child was visited, since any early return
            // bypasses this.
            if (_autoExpand) {
                branch._isFullyExpanded = true;
            }
        }
        // Called whether or not preCallback skipped the children.
        postCallback(root, branch);

    }

    /* ------------------------- callback methods - the recursion itself is done by the
     * final recurse method. absoultely do whatever you want with any intermediate callback
     * thrown on any ComplexNode - just know that whatever you do should have no effect on
     * the mom tree (i.e. no new nodes or members should be added).
     */

    /**
     * Callback thrown for a branch (after it has been expanded, when auto-expanding)
     * before any of its children are visited. Return false to skip this branch's
     * children, or call setFinished to stop all further recursion. Default return true
     * unless changed to false for some reason by the subclass.
     */
    public boolean preCallback(ComplexNode origin, ComplexNode branch) {
        return true;
    }

    /**
     * Callback thrown after a branch is expanded, and only if preCallback() was called for it
     * and returned true, then before iterating over each of this node's children repeatedly
     * (within a single iteration of entire List of repeats defined at one point in the Dad
     * tree).
     * <br>
     * To stop further processing (i.e. before the leafCallback for a SimpleNode happens
     * or recursion into a new ComplexNode), just call setFinished().
     */
    public void preRepeatsCallback(ComplexNode origin, ComplexNode branch, int childIndex) {
    }

    /**
     * Callback thrown after each iteration through a List of repeating child nodes for branch.
     * This method will be called every time that preRepeatCallback is called for a branch that
     * that preCallback returned true for as well.
     */
    public void postRepeatsCallback(ComplexNode origin, ComplexNode branch, int childIndex) {
    }

    /**
     * Callback thrown last (for a given branch), right before stepping back up
     * one generation after the branch's children have either been skipped or all visited.
     */
    public void postCallback(ComplexNode origin, ComplexNode branch) {
    }

    /**
     * Callback thrown when a SimpleNode is iterated onto - this is where you "do" your logic
     * on any particular SimpleNode in the tree.
     */
    public void leafCallback(ComplexNode origin, SimpleNode leaf) {
    }
}
