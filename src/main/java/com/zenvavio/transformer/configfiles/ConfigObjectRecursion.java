package com.zenvavio.transformer.configfiles;

import java.util.ArrayList;
import java.util.List;

/** That takes a hierarchy and traverses all of the nodes underneath a given point. 
 *  At any node of the traversal, the ancestors of the node can be
 *  acccessed, and also the subelements of the node (taken to include the node itself).
 *  Client code should derive a class from this one in order to adjust the behavior on encountering
 *  a node during the traversal.
 */
public abstract class ConfigObjectRecursion
{
    private ConfigObject       _origin;
    private ConfigObject[]     _startFrom              = null;
    private boolean            _reachedStart           = false;
    private boolean            _currentNodeIsFirstToBeProcessed = false;
    private boolean            _finished               = false;
    private int                _depth                  = 0;
    /**
     * Holds the nodes on the current path from the origin; its size always equals _depth.
     */
    private List<ConfigObject> _ancestors              = new ArrayList<>();

    protected ConfigObjectRecursion()
    {
    }

    /** Returns the depth of the traversal. This is only defined when being called back via preCallback(ConfigObject, ConfigObject) or
     *  postCallback(ConfigObject, ConfigObject). The origin is at depth 0.
     *  
     * @return the depth of the traversal 
     */
    protected int getDepth()
    {
        return _depth;
    }

    /** Returns the ancestor of the current node at a given depth, the origin being at depth 0.
     * During a callback, getAncestor(getDepth() - 1) returns the parent of the current node.
     * 
     * @return The ancestor at the given depth.
     */
    protected ConfigObject getAncestor(int depth)
    {
        return _ancestors.get(depth);
    }

    /** Recurses below a given point. preCallback(ConfigObject, ConfigObject) will be called prior to attending to a node's 
     * subelements and postCallback(ConfigObject, ConfigObject) will be called after the subelements have been dealt with. 
     * When these callback functions are called they are provided with a reference to the origin, for convenience.
     * This method may be called at most once on an instance. It returns when the traversal process
     * is complete (either because the full hierarchy has been traversed, or because the processing was terminated).
     * 
     * @param origin Point in the hierarchy to start processing from
     */
    public void recurse(ConfigObject origin)
    {
        recurse(origin, null);
    }

    /** Recurses below a given point. preCallback(ConfigObject, ConfigObject) will be called prior to attending to a node's 
     * subelements and postCallback(ConfigObject, ConfigObject) will be called after the subelements have been dealt with. 
     * When these callback functions are called they are provided with a reference to the origin, for convenience.
     * This method may be called at most once on an instance. It returns when the traversal process
     * is complete (either because the full hierarchy has been traversed, or because the processing was terminated).
     * 
     * @param origin Point in the hierarchy to start processing from
     * @param startFrom The point to start processing from, or null
     */
    public void recurse(ConfigObject origin, ConfigObject startFrom)
    {
        // An instance is single-use because _reachedStart, _finished and _ancestors are never
        // reset.
        if (_origin != null)
        {
            throw new IllegalStateException("recurse can only be called once on an instance");
        }
        if (startFrom != null)
        {
            // The array is expected to run from the origin down to startFrom; element 0 must be
            // the origin itself.
            ConfigObject[] startFromArray = startFrom.getAncestorsAndSelf(origin);
            if (startFromArray.length == 0)
                throw new IllegalArgumentException("startFrom must not be empty");
            if (startFromArray[0] != origin)
                throw new IllegalArgumentException("origin inconsistent with startFrom");
            _startFrom = startFromArray;
        }
        else
            _startFrom = null;
        _origin = origin;
        doRecurse(origin, origin);
        // Set after the traversal so that isFinished is true even when no callback stopped it.
        _finished = true;
    }

    protected ConfigObject[] getStartFromArray()
    {
        return _startFrom;
    }

    /** Signals that recursion should finish, preventing any more callbacks and stopping descending to any deeper layers.
     */
    protected void setFinished()
    {
        _finished = true;
    }

    /** Sets whether recursion should finish or not, preventing any more callbacks and stopping descending to any deeper layers.
     */
    protected void setFinished(boolean finished)
    {
        _finished = finished;
    }

    /** Probes the finished status of the recursion. When this is true, no further callbacks will be received.
     *  It is initially false and can be set to true by the pre-/postCallback() functions or by the client.
     */
    public boolean isFinished()
    {
        return _finished;
    }

    /** Returns the origin of the traversal, or null if recurse has not been called yet.
     */
    public ConfigObject getOrigin()
    {
        return _origin;
    }

    /** In cases where the traversal commences from a start point, this will
     * return true for the callbacks received for the start point itself.
     */
    protected boolean recursionIsAtStartPoint()
    {
        return _currentNodeIsFirstToBeProcessed;
    }

    /**
     * Depth-first traversal. While a start point is pending, it descends only along the _startFrom
     * chain and makes no callbacks for the nodes it passes.
     */
    private void doRecurse(ConfigObject origin, ConfigObject branch)
    {
        boolean proceedDownBranch = true;
        boolean meIsFirst = false;
        if (!_reachedStart)
        {
            // We must be looking for the start point
            // Locate the starting point or quit
            if (_startFrom == null) // Then the origin is the starting point
                _reachedStart = true;
            else
            {
                int elementCount = _startFrom.length;
                // _depth never exceeds elementCount - 1 while searching, because _reachedStart
                // becomes true at the last element.
                if (_depth > elementCount)
                    throw new IllegalStateException("Recursion proceeded down wrong path when looking for start point");

                // Siblings off the start path are skipped entirely, along with their subtrees.
                if (branch != _startFrom[_depth])
                {
                    return;
                }
                if ((_depth + 1) == elementCount)
                    _reachedStart = true;
            }
            // Only the node where the start is reached gets true here. Later nodes enter with
            // _reachedStart already true and keep false.
            meIsFirst = _reachedStart; // May or may not be true
        }
        if (_reachedStart)
        {
            _currentNodeIsFirstToBeProcessed = (meIsFirst ? true : false);
            proceedDownBranch = preCallback(origin, branch);
            // Returns before pushing onto _ancestors. When a deeper call finishes, the early
            // returns leave _ancestors and _depth unpopped, but no callbacks follow.
            if (_finished)
                return;
        }
        if (proceedDownBranch)
        {
            // The branch is pushed before its children are visited, so getAncestor(getDepth() - 1)
            // is the parent during child callbacks.
            _ancestors.add(branch);
            _depth++;
            assert (_depth == _ancestors.size());
            ConfigObject[] nestedObjects = branch.getNestedObjects();
            for (int i = 0; i < nestedObjects.length; i++)
            {
                doRecurse(origin, nestedObjects[i]);
                if (_finished)
                    return;
            }
            _depth--;
            _ancestors.remove(_depth);
            assert (_depth == _ancestors.size());
        }
        if (_reachedStart)
        {
            // Restored because nested calls overwrote the flag during the subtree traversal.
            _currentNodeIsFirstToBeProcessed = (meIsFirst ? true : false);
            postCallback(origin, branch);
        }
    }

    /** Callback before the subnodes of a branch are traversed. A call to setFinished() may be used to terminate the recursion.
     *  Returns true to continue recursion in this node. 
     *  The default implementation returns true.
     */
    public boolean preCallback(ConfigObject origin, ConfigObject branch)
    {
        return true;
    }

    /** Callback after the subnodes of a branch have been traversed. A call to setFinished() may be used to terminate the recursion.
     *  The default implementation does nothing in the callback.
     */
    public void postCallback(ConfigObject origin, ConfigObject branch)
    {
    }
}
