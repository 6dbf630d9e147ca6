package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.OverriddenDadNode;
import com.zenvavio.transformer.dad.TypeOverriddenDadNode;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.dad.simpletypes.PathPredicateExpression;
import com.zenvavio.transformer.dad.simpletypes.PathStringifier;
import com.zenvavio.transformer.dad.simpletypes.RelativePathSpecification;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public abstract class AbstractMomPath
{
    private static final Object ABSENT = new Object();
    protected RuntimeVariableResolver _rvr;

    /**
     * While this class is thread-safe, this register object is definitely NOT.
     * Hence we must synchronize on anything that involves it!!!
     */
    protected AddresseeRegister _addresseeRegister;
    protected MomPathFactory _factory;
    protected int _firstCreationStep;
    protected int _nodeCount;
    protected DadNode[] _dadNodes;
    protected int[] _childIndex;
    protected int _leadingDotDots;
    protected short _usageType;
    protected int[] _positionSpecifierInt;
    protected String[] _positionSpecifierString;

    protected AbstractMomPath(MomPathFactory factory, RuntimeVariableResolver rvr)
    {
        setFactory(factory);
        _rvr = rvr;
    }

    protected final void setFactory(MomPathFactory factory)
    {
        _factory = factory;
        if (factory != null)
        {
            _firstCreationStep = factory._firstCreationStep;
            _nodeCount = factory._nodeCount;
            _dadNodes = factory._dadNodes;
            _childIndex = factory._childIndex;
            _positionSpecifierInt = factory._positionSpecifierInt;
            _positionSpecifierString = factory._positionSpecifierString;
            _leadingDotDots = factory._leadingDotDots;
            _usageType = factory._usageType;

            // The register is allocated only for ANY_ONE semantics. A null register always selects
            // the exact, non-backtracking evaluators in the public methods.
            if (factory._semantics == RuntimeVariableResolver.PositionSpecifierSemantics.ANY_ONE)
                _addresseeRegister = new AddresseeRegister();
            else
                _addresseeRegister = null;
        }
    }

    /**
     * Returns ABSENT, not null, when no value can be read, so a missing operand is distinguishable
     * from a present value.
     */
    private static Object getSimpleValueFromPath(AbstractMomPath momPath)
    {
        MomNode addressee = momPath.getAddressee();
        if (addressee == null)
            return ABSENT;
        if (addressee instanceof SimpleNode)
            return ((SimpleNode) addressee).getStringValue();
        else
        {
            ComplexNode cn = (ComplexNode) addressee;

            // A complex node gives its value only through a "#value" step that is valid for its
            // definition. Otherwise the result is ABSENT.
            Path pathToSimple = new Path("#value");
            pathToSimple.setContextNode(cn.getDadNode());
            if (pathToSimple.isValid())
            {
                MomPath mpToSimple = new MomPath(cn, pathToSimple);
                MomNode simple = mpToSimple.getAddressee();
                if (simple != null)
                    return ((SimpleNode) simple).getStringValue();
            }
        }
        return ABSENT;
    }

    public static MomNode adjustAddresseeDuringGet(MomNode addressee,
                                                   boolean lastNodeInPath,
                                                   DadNode expectedDadNode)
    {
        // A null expected definition, a null addressee or an addressee with no definition all mean
        // there is nothing to check, so the addressee is returned unchanged.
        if (expectedDadNode == null) return addressee;
        if (addressee == null) return addressee;

        DadNode actualDadNode = addressee._dadNode;
        if (actualDadNode == null) return addressee;
        if (expectedDadNode.equals(actualDadNode))
            return addressee;

        // On the final step, only overridden expected definitions are checked, and a mismatch
        // gives null rather than an exception. Any other expected definition is accepted as it is.
        if (lastNodeInPath)
        {
            // If the expected node is not of a special type (REFC or OFDN) then
            // we just return the addressee.
            if (expectedDadNode instanceof OverriddenDadNode)
            {
                if (expectedDadNode instanceof TypeOverriddenDadNode)
                {
                    // An override substitution group has been defined that restricts the entity, so
                    // check the new actual member is an instance of this override.
                    if (!DadNodeUtils.dadNodeIsA(actualDadNode, expectedDadNode))
                        return null;
                }
                else
                {
                    // The actual DADnode does not need to match exactly, as long
                    // as it is compatible with the Named Component (expected node is a reference).
                    NamedComponent expectedNC = expectedDadNode.dgetDefiningNamedComponent();
                    if (!DadNodeUtils.isCompatibleWithNamedComponent(actualDadNode, expectedNC))
                        return null;
                }
            }
        }
        else
        {
            // In the case where we are expecting this to be a repeat, we can accept if this
            // is an extension of the actual definition or the expected definition, that are consistent
            // with the dadpath.
            short compat = DadNodeUtils.compareContent(actualDadNode, expectedDadNode, DadNodeUtils.COMPAT_LAX);
            switch (compat)
            {
                case DadNodeUtils.CONTENT_IDENTICAL:
                case DadNodeUtils.CONTENT_COMPATIBLE:
                case DadNodeUtils.CONTENT_SUPERSET:
                    // Expected Definition will rather be selected
                    break;
                case DadNodeUtils.CONTENT_XSDSUPERSET:
                    // The actual node contains is a simple content extension of the expected node.
                    // Return the base node inside the extension.
                    return MomNodeUtils.getBaseOfXsdExtension(addressee, expectedDadNode, true);
                default:
                    return null;
            }
        }
        return addressee;
    }

    /**
     * This is the create-path counterpart of adjustAddresseeDuringGet. Instead of returning null
     * it throws IllegalTypeChangeException, and it can narrow the node's definition in place.
     */
    protected static MomNode adjustAddresseeDuringGetOrCreate(MomNode addressee,
                                                              boolean contextNode,
                                                              boolean lastNodeInPath,
                                                              DadNode expectedDadNode)
    {
        if (expectedDadNode == null) return addressee;
        if (addressee == null) return addressee;

        DadNode actualDadNode = addressee._dadNode;

        if (expectedDadNode.equals(actualDadNode))
            return addressee;

        // If the expected node is derived from a generalized overide,
        // we can accept if the current node is derived from the same
        // base.
        if (DadNodeUtils.dadNodeIsA(actualDadNode, expectedDadNode))
        {
            if (lastNodeInPath)
            {
                // At the last node in the path the actual definition is accepted as it is.
            }
            else
            {
                // In the case where we are expecting this to be a repeat, we can accept if this
                // is an extension of the actual definition or the expected definition, that are consistent
                // with the dadpath.
                short compat = DadNodeUtils.compareContent(actualDadNode, expectedDadNode, DadNodeUtils.COMPAT_LAX);
                switch (compat)
                {
                    case DadNodeUtils.CONTENT_IDENTICAL:
                    case DadNodeUtils.CONTENT_COMPATIBLE:
                    case DadNodeUtils.CONTENT_SUPERSET:
                        // Expected Definition will rather be selected
                        break;
                    case DadNodeUtils.CONTENT_XSDSUPERSET:
                        // The actual node contains is a simple content extension of the expected node.
                        // Return the base node inside the extension.
                        return MomNodeUtils.getBaseOfXsdExtension(addressee, expectedDadNode, true);
                    default:
                        throw new IllegalTypeChangeException(actualDadNode, expectedDadNode, "node already exists with definition incompatible with required");
                }
            }
            return addressee;
        }

        if (expectedDadNode instanceof OverriddenDadNode)
        {
            // The existing node is more general than the override, so the node is narrowed to the
            // expected definition instead of being rejected.
            if (DadNodeUtils.dadNodeIsA(expectedDadNode, actualDadNode))
            {
                return addressee.narrowDadNode(expectedDadNode);
            }
            else
            {
                throw new IllegalTypeChangeException(actualDadNode, expectedDadNode, "incompatible substitution or override");
            }
        }

        // Check for implicit override of an xsi-declared node
        if (contextNode)
        {
            DadNode implicitOverride = DadNodeUtils.considerImplicitOverride(expectedDadNode, actualDadNode);
            if (implicitOverride != null)
            {
                return addressee.narrowDadNode(implicitOverride);
            }
            // Otherwise allow that this is a compatible extension of the
            // context node declaration
            short compat = DadNodeUtils.compareContent(actualDadNode, expectedDadNode, DadNodeUtils.COMPAT_LAX);
            switch (compat)
            {
                case DadNodeUtils.CONTENT_IDENTICAL:
                case DadNodeUtils.CONTENT_COMPATIBLE:
                    return addressee;

                default:
                    break;
            }
        }

        throw new IllegalTypeChangeException(addressee._dadNode, expectedDadNode, "incompatible substitution or override");
    }

    /**
     * Subclass-defined class to return the object that is used to synchronize
     * instance method access to non-thread-safe resolver or other user code.
     *
     * @return The lock for the object.
     */
    protected abstract Object getLock();

    /**
     * Subclass-defined class to return the number of candidate context nodes available
     * to be evaluated as the context node of the path.
     *
     * @return The number of context nodes available.
     */
    protected abstract int getContextRepeatCount();

    /**
     * @return The addressee that this path is satisfied by.
     * @throws java.lang.IllegalStateException if path is not a single node, or runtime exception if resolver throws MomNodeException
     *                                         as it should not if no auto-creation attempted.
     */
    public MomNode getAddressee()
    {
        // Usage type 1 marks single-node paths, 2 and 3 repeat-count or node-set paths, and 4
        // [.ALL] paths.
        if (_usageType != Path.USAGE_TYPE_SINGLE_NODE)
            throw new IllegalStateException("This path does not refer to a single node");
        try
        {
            return _addresseeRegister == null
                   ? doGetExact(_nodeCount)
                   : evaluateAnyOne(false, null, _nodeCount);
        }
        catch (MomNodeException e)
        {
            throw new IllegalStateException("MomNodeException thrown when no creation", e);
        }
    }

    /**
     * @return The addressee that this path is satisfied by -- assuming that
     *         it is a Simple Node. If not simple node the content is returned.
     * @throws java.lang.IllegalStateException if path is not a single node,
     *                                         or runtime exception if resolver throws MomNodeException
     *                                         as it should not if no auto-creation attempted.
     * @throws DataStateException              if complex content is found where simple content is required.
     */
    public SimpleNode getSimpleNodeForAddressee() throws DataStateException
    {
        MomNode addressee = getAddressee();
        if (addressee instanceof SimpleNode)
            return (SimpleNode) addressee;
        if (addressee == null)
            return null;
        if (addressee instanceof ComplexNode)
        {
            // If the complex node has an effective simpleContent element then fine.
            ComplexNode cn = (ComplexNode) addressee;

            Path pathToSimple = new Path("#value");
            pathToSimple.setContextNode(cn.getDadNode());
            if (pathToSimple.isValid())
            {
                MomPath mpToSimple = new MomPath(cn, pathToSimple);
                return (SimpleNode) mpToSimple.getAddressee();
            }
            AER_Scenario aer_Scenario = new AER_Scenario(AER_Scenario.SOURCE_STRUCTURE_EXCEPTION);
            throw new DataStateException(aer_Scenario, "Complex Content found when Simple Content required");
        }
        throw new IllegalStateException("Unexpected addressee: " + addressee);
    }

    /**
     * @return Either the same as getAddressee, or else the first ancestor node which
     *         did exist.
     * @throws java.lang.IllegalStateException if path is not a single node, or runtime exception if resolver throws MomNodeException
     *                                         as it should not if no auto-creation attempted.
     */
    public MomNode getAddresseeOrClosestAncestor()
    {
        if (_usageType != Path.USAGE_TYPE_SINGLE_NODE)
            throw new IllegalStateException("This path does not refer to a single node");
        try
        {
            // Tries shorter prefixes of the path until one resolves. For example, with _nodeCount
            // 4 it evaluates steps 0 to 3, then 0 to 2, then 0 to 1. It returns null if even the
            // context is missing.
            for (int limit = _nodeCount; limit > 0; limit--)
            {
                MomNode momNode = _addresseeRegister == null
                                  ? doGetExact(limit)
                                  : evaluateAnyOne(false, null, limit);
                if (momNode != null)
                    return momNode;
            }
            return null;
        }
        catch (MomNodeException e)
        {
            throw new IllegalStateException("MomNodeException thrown when no creation", e);
        }
    }

    /**
     * @return The addressee that this path is satisfied by.
     * @throws java.lang.IllegalStateException if path is not a single node
     * @throws MomNodeException                if an instance already exists, but was auto-created with a non-matching dad node.
     */
    public MomNode getOrCreateAddressee(ExceptionMask mask) throws MomNodeException
    {
        if (_usageType != Path.USAGE_TYPE_SINGLE_NODE)
            throw new IllegalStateException("This path does not refer to a single node");
        // A negative _firstCreationStep marks a path that can never create nodes.
        if (_firstCreationStep < 0)
            throw new IllegalStateException("This path cannot be used to create the addressee");
        return _addresseeRegister == null
               ? doGetOrCreateExact(mask, _nodeCount)
               : evaluateAnyOne(true, mask, _nodeCount);
    }

    public void removeAddressee(boolean removeEmptyParents, ExceptionMask mask) throws MomNodeException
    {
        synchronized (getLock())
        {
            MomNode target = getAddressee();

            // Nothing to do if there is no target.
            if (target != null)
            {
                ComplexNode branch = target.getParent();
                int i = _nodeCount - 1;
                if (removeEmptyParents)
                {
                    // Only a removable context may itself be reached and removed.
                    int upperLimit = hasRemovableContextNode() ? 0 : 1;

                    while (i > upperLimit)
                    {
                        // Each time round, consider whether we are about to remove the last node in the parent.
                        // If so, we will remove the parent also, and then consider the parent too.
                        Enumeration childEnum = branch.childEnumeration();
                        // nextElement() here assumes the branch has at least one child. The target
                        // is still attached at this point, so that child exists.
                        childEnum.nextElement(); // Position at first

                        // The target is its parent's only child. Removing it would leave the
                        // parent empty, so the parent becomes the target instead.
                        if (!childEnum.hasMoreElements())
                        {
                            target = branch; // remove entire parent node
                            branch = branch._parent;
                            i--;    // move attention up the path
                        }
                        else
                            break;
                    }
                }
                if (i == 0)
                {
                    // remove the context itself.
                    removeContext(target, mask);
                }
                else
                {
                    // Remove the child from the parent.
                    branch.removeChild(target, mask);
                }
            }
        }
    }

    /**
     * @return The number of repeats of the addressee, or -1 if it does not exist.
     * @throws java.lang.IllegalStateException if path is not a nodeset or repeat count
     * @throws java.lang.IllegalStateException if path has no defined nodes.
     */
    public int getAddresseeRepeatCount()
    {
        synchronized (getLock())
        {
            try
            {
                if (_usageType != Path.USAGE_TYPE_NODESET && _usageType != Path.USAGE_TYPE_REPEAT_COUNT)
                    throw new IllegalStateException("This path does not refers to a nodeset or repeat count");
                // A _nodeCount of 1 means the path has only its context step, so there is no child
                // set to count.
                if (_nodeCount == 1)
                    throw new IllegalStateException("This path has no nodes");
                ComplexNode branch = _addresseeRegister == null
                                     ? (ComplexNode) doGetExact(_nodeCount - 1)
                                     : (ComplexNode) evaluateAnyOne(false, null, _nodeCount - 1);
                // Resolves to the parent of the last step, then asks that parent for its repeat
                // count at the last step's child index.
                return branch == null ? -1 : branch.getCurrentRepeats(_childIndex[_nodeCount - 1]);
            }
            catch (MomNodeException e)
            {
                // Will never occur - only occurs when creation is expected;
                throw new IllegalStateException("MomNodeException thrown when no creation", e);
            }
        }
    }

    /**
     * @return The ChildNodeSet (CNS) of the addressed set, or null if no MomNodes are addressed
     *         by this DadPath.
     * @throws java.lang.IllegalStateException if the path is not a nodeset,
     *                                         or if path has no defined nodes.
     */
    public IChildNodeSet getCNSAddressee()
    {
        synchronized (getLock())
        {
            try
            {
                if (_usageType != Path.USAGE_TYPE_NODESET)
                    throw new IllegalStateException("This path must refer to a nodeset");
                if (_nodeCount == 1)
                    throw new IllegalStateException("This path has no nodes");
                ComplexNode branch = _addresseeRegister == null
                                     ? (ComplexNode) doGetExact(_nodeCount - 1)
                                     : (ComplexNode) evaluateAnyOne(false, null, _nodeCount - 1);
                return branch == null ? null : branch.getChildNodeSet(_childIndex[_nodeCount - 1]);
            }
            catch (MomNodeException ex)
            {
                // Will never occur - only occurs when creation is expected;
                throw new IllegalStateException("Unexpected MomNodeException", ex);
            }
        }
    }

    /**
     * Returns the nodeset, creating the set and its parent nodes in path if necessary. This is more efficient than repeated
     * calls to create a single addressee.
     *
     * @throws MomNodeException           if an instance already exists, but was auto-created with a non-matching dad node.
     * @throws java.lang.IllegalStateException
     *                                    if path is not a nodeset, if path has no defined nodes, or if not possible to auto creation
     * @throws IllegalRepetitionException if instance does not exist and a pre-existing matching repetition cannot be found.
     */
    public IChildNodeSet getOrCreateCNSAddressee(ExceptionMask mask) throws MomNodeException
    {
        synchronized (getLock())
        {
            if (_usageType != Path.USAGE_TYPE_NODESET)
                throw new IllegalStateException("This path must refer to a nodeset");
            if (_nodeCount == 1)
                throw new IllegalStateException("This path has no nodes");
            if (_firstCreationStep < 0)
                throw new IllegalStateException("This path cannot be used to create the addressee");
            ComplexNode branch = _addresseeRegister == null
                                 ? (ComplexNode) doGetOrCreateExact(mask, _nodeCount - 1)
                                 : (ComplexNode) evaluateAnyOne(true, mask, _nodeCount - 1);
            return branch == null ? null : branch.getChildNodeSet(_childIndex[_nodeCount - 1]);
        }
    }

    /**
     * Returns a path stringifier for the underlying DadPath.
     *
     * @param replaceRepeatVariablesWithValues If true, then the resulting stringifier will have any repetition
     *                                         specifiers containing variables replaced with the values of those variables. Position predicates are replaced
     *                                         by the repeat integer. Specifiers of "[ALL] and
     *                                         [ANYONE] are left, since we do not know which repetition of these will be evaluated until runtime.
     * @return a non-null stringifier object.
     */
    public PathStringifier stringifier(boolean replaceRepeatVariablesWithValues)
    {
        // Writes the path back as text. The returned stringifier is always non-null; the method
        // throws only when there is no factory.
        synchronized (getLock())
        {
            if (_factory == null)
                throw new UnsupportedOperationException();

            boolean hasReplacedValues = false;
            // rvValues is indexed by path step. Index 0 is the context, so path component i
            // matches rvValues[i + 1].
            String[] rvValues = new String[_nodeCount];
            if (replaceRepeatVariablesWithValues)
            {
                for (int i = 0; i < _nodeCount; i++)
                {
                    int rpt = _positionSpecifierInt[i];
                    // -3 marks a variable position and -4 marks an expression predicate. Every
                    // other specifier is left as written.
                    if (rpt == RuntimeVariableResolver.POS_VARIABLE)
                    {
                        // Get the repetition value, or leave empty if not
                        // known.
                        String varName = _positionSpecifierString[i];
                        rpt = _rvr == null ? -7 : _rvr.getRepetitionValue(varName);
                        // An unbound variable leaves its specifier unchanged instead of failing.
                        if (rpt == RuntimeVariableResolver.POS_UNKNOWN) continue;
                    }
                    else if (rpt == RuntimeVariableResolver.POS_ABSOLUTE_PATH)
                    {
                        PathPredicateExpression predicateExpression = _factory.getPathPredicateExpression(i);
                        rpt = _rvr == null ? -7 : _rvr.getIntValue(predicateExpression.getPathSpecificationOperand(0));
                    }
                    else
                        continue;

                    rvValues[i] = "" + rpt;
                    hasReplacedValues = true;
                }
            }
            short usage = Path.USAGE_TYPE_NODESET;
            Path dadPath = _factory._dadPath;
            // With no factory path, the fallback is "<ALL>", anchored at the context node's
            // definition when that node exists.
            if (dadPath == null)
            {
                try
                {
                    prepareContextNode(false, null);
                }
                catch (MomNodeException e)
                {
                    // Will never occur. Eliminating need to trap null-pointer if no exception
                    throw new IllegalStateException("MomNodeException thrown when no creation", e);
                }

                // If the context is undefined, then use ALL
                MomNode momContext = getContextNode(0);

                dadPath = new Path("<ALL>");
                if (momContext != null)
                    dadPath.setContextNode(momContext.getDadNode());
            }

            if (hasReplacedValues)
            {
                StringBuilder sb = new StringBuilder();
                List<DadNode> nodes = new ArrayList<>();
                List<String> posnSpecs = new ArrayList<>();
                dadPath.accumulateStringComponents(usage, false, false, null, nodes, posnSpecs);
                for (int i = 0; i < nodes.size(); i++)
                {
                    DadNode dadNode = nodes.get(i);
                    String posnSpec = posnSpecs.get(i);

                    if (sb.length() > 0)
                        sb.append('/');

                    sb.append(dadNode.getName());
                    if (posnSpec != null)
                    {
                        // Shifted by one because the accumulated components leave out the context
                        // step.
                        if (rvValues[i + 1] != null)
                            posnSpec = rvValues[i + 1];
                        sb.append('[').append(posnSpec).append(']');
                    }

                    PathStringifier.stringifyElementTest(sb, dadNode);
                }
                Path replacedPath = new Path(sb.toString());
                replacedPath.setContextNode(dadPath.getContextNode(), dadPath.getResolver());
                return replacedPath.stringifier(usage);
            }
            return dadPath.stringifier(usage);
        }
    }

    /**
     * Depth-first search over the steps, where each step with a -31 or lower specifier may match
     * several repeats. If a later step finds nothing, the search backtracks to the most recent
     * register entry and tries its next repeat. It returns the first full match.
     */
    protected final MomNode evaluateAnyOne(boolean canCreate, ExceptionMask mask, int limit) throws MomNodeException
    {
        synchronized (getLock())
        {
            // The register is cleared on every call, so no state carries over from an earlier
            // evaluation. This is why the whole method runs under the lock.
            _addresseeRegister.reset();
            prepareContextNode(canCreate && _firstCreationStep == 0, mask);

            int currentRegIdx = -1;
            MomNode addressee = null;
            for (int i = 0; i < limit; i++)
            {
                // Creation begins only at _firstCreationStep. Steps before it are only looked up.
                boolean creating = canCreate && i >= _firstCreationStep;

                int rpt = _positionSpecifierInt[i];
                if (rpt == RuntimeVariableResolver.POS_VARIABLE)
                {
                    String varName = _positionSpecifierString[i];
                    rpt = _rvr == null ? -7 : _rvr.getRepetitionValue(varName);
                    if (rpt == RuntimeVariableResolver.POS_UNKNOWN)
                        throwUnknownRptVarException(varName);
                    // Variable values are 1-based, while repeat indices here are 0-based. A
                    // variable bound to 3 selects repeat index 2.
                    --rpt;
                }
                else if (rpt == RuntimeVariableResolver.POS_ABSOLUTE_PATH)
                {
                    PathPredicateExpression predicateExpression = _factory.getPathPredicateExpression(i);
                    rpt = _rvr.getIntValue(predicateExpression.getPathSpecificationOperand(0));
                    --rpt;
                }

                boolean tryToFind = true;
                boolean rejected = false;
                // Specifiers of -31 and below are resolved repeat by repeat through the register.
                if (rpt <= -31)
                {
                    // CE indicates that we should look at every repeat whose pathexpr
                    // comparison evaluates true.
                    currentRegIdx = _addresseeRegister.getCurrentPathIdx();
                    // The first time the search reaches this step, it pushes a new entry that
                    // records the current addressee as the parent to search under. When
                    // backtracking returns here, the entry already exists and is reused.
                    if (currentRegIdx < i)
                    {
                        // Adding a new level. Record the context.
                        _addresseeRegister.push(i, (ComplexNode) addressee);
                        currentRegIdx = i;
                    }
                    else if (currentRegIdx > i)
                    {
                        // Another scenario that should never occur.
                        throw new IllegalStateException("Current > i: " + currentRegIdx + ">" + i);
                    }

                    rpt = _addresseeRegister.nextRpt();
                    // A negative repeat means the assessor has no more matches under this parent,
                    // which forces a backtrack.
                    tryToFind = rpt >= 0;
                }

                if (tryToFind)
                {
                    if (i == 0)
                    {
                        if (creating)
                            addressee = getOrCreateContextNode(rpt, mask);
                        else
                            addressee = getContextNode(rpt);
                    }
                    else if (i - 1 < _leadingDotDots)
                    {
                        if (addressee != null)
                            addressee = addressee.getParent();
                    }
                    else
                    {
                        boolean lastNodeInPath = i == _nodeCount - 1;
                        ComplexNode branch = (ComplexNode) addressee;
                        int childIndex = _childIndex[i];
                        DadNode expectedDadNode = _dadNodes[i];

                        addressee = creating
                                    ? doGetOrCreateChild(branch, childIndex, rpt, expectedDadNode, lastNodeInPath, mask)
                                    : doGetChild(branch, childIndex, rpt, expectedDadNode, lastNodeInPath);
                        // The repeat exists but its definition was not accepted, so later repeats
                        // at this level may still match.
                        rejected = addressee == null && rpt >= 0 && branch.doGetChild(childIndex, rpt) != null;
                    }
                }
                else
                {
                    addressee = null;
                }

                if (addressee == null)
                {
                    // Backtrack
                    if (currentRegIdx == i && !rejected)
                    {
                        // We need to reset the CE data for the current node
                        _addresseeRegister.pop();
                        currentRegIdx = _addresseeRegister.getCurrentPathIdx();
                    }

                    if (currentRegIdx >= 0)
                    {
                        // reposition i on the prior level in the register; the loop increment brings it back there
                        i = currentRegIdx - 1;
                        addressee = _addresseeRegister.getCurrentParent();
                    }
                    else
                    {
                        // No combination of repeats satisfies every step. In create mode this is
                        // an error rather than a null result.
                        if (canCreate)
                            throw new IllegalRepetitionException("No matching repetition exists for predicate");
                        return null;
                    }
                }
            }
            return addressee;
        }
    }


    /**
     * Does not attempt to evaluate predicates.
     *
     * @param limit number of path steps to evaluate
     * @return the node reached, or null if a step does not exist
     */
    protected final MomNode doGetExact(int limit) throws MomNodeException
    {
        synchronized (getLock())
        {
            prepareContextNode(false, null);

            MomNode addressee = null;
            for (int i = 0; i < limit; i++)
            {
                int rpt = _positionSpecifierInt[i];
                if (rpt == RuntimeVariableResolver.POS_VARIABLE)
                {
                    String varName = _positionSpecifierString[i];
                    rpt = _rvr == null ? -7 : _rvr.getRepetitionValue(varName);
                    if (rpt == RuntimeVariableResolver.POS_UNKNOWN)
                        throwUnknownRptVarException(varName);
                    --rpt;
                }
                else if (rpt == RuntimeVariableResolver.POS_ABSOLUTE_PATH)
                {
                    PathPredicateExpression predicateExpression = _factory.getPathPredicateExpression(i);
                    rpt = _rvr.getIntValue(predicateExpression.getPathSpecificationOperand(0));
                    --rpt;
                }

                if (i == 0)
                {
                    addressee = getContextNode(rpt);
                }
                else if (i - 1 < _leadingDotDots)
                {
                    addressee = addressee.getParent();    // No need to test result - allowed to be null.
                }
                else
                {
                    boolean lastNodeInPath = i == _nodeCount - 1;
                    ComplexNode branch = (ComplexNode) addressee;
                    int childIndex = _childIndex[i];
                    DadNode expectedDadNode = _dadNodes[i];

                    addressee = doGetChild(branch, childIndex, rpt, expectedDadNode, lastNodeInPath);
                }

                if (addressee == null)
                    break;
            }
            return addressee;
        }
    }

    /**
     * @return a LazyList of every addressee of the path, or null if there are none.
     */
    public final Object getAllAddressees()
    {
        // Breadth-first collection of nodes: each step expands every node reached at the step
        // before it into all repeats of the child. Returns null as soon as any step yields
        // nothing.
        if (_usageType != Path.USAGE_TYPE_ALL_REPETITIONS)
            throw new IllegalStateException("This path must contain [.ALL] position specifiers");
        try
        {
            synchronized (getLock())
            {
                // Evaluate no predicates.
                prepareContextNode(false, null);
                int contextRepeatCount = getContextRepeatCount();
                Object addressees = null;

                for (int i = 0; i < _nodeCount; i++)
                {
                    Object lastAddressees = addressees;
                    if (i == 0)
                    {
                        // Collect every available context node.
                        for (int j = 0; j < contextRepeatCount; j++)
                        {
                            addressees = LazyList.add(addressees, this.getContextNode(j));
                        }
                    }
                    else if (i - 1 < _leadingDotDots)
                    {
                        // A ".." step is followed only when exactly one node was reached. With
                        // several or none, the result is null.
                        MomNode lastAddressee = LazyList.size(lastAddressees) == 1 ? (MomNode) LazyList.get(lastAddressees, 0) : null;
                        addressees = lastAddressee == null ? null : lastAddressee.getParent();    // No need to test result - allowed to be null.
                    }
                    else
                    {
                        addressees = null;
                        boolean lastNodeInPath = i == _nodeCount - 1;
                        int laSize = LazyList.size(lastAddressees);
                        int childIndex = _childIndex[i];

                        // loop through previous addressees, discovering all repeats in each subtree.
                        for (int j = 0; j < laSize; j++)
                        {
                            ComplexNode branch = (ComplexNode) LazyList.get(lastAddressees, j);
                            DadNode expectedDadNode = _dadNodes[i];
                            int repeatCount = branch.cnsGetRepeatCount(childIndex);

                            for (int k = 0; k < repeatCount; k++)
                            {
                                MomNode addressee = doGetChild(branch, childIndex, k, expectedDadNode, lastNodeInPath);
                                if (addressee != null)
                                    addressees = LazyList.add(addressees, addressee);
                            }
                        }
                        if (addressees == null)
                            return null;
                    }
                }

                return addressees;
            }
        }
        catch (MomNodeException e)
        {
            // Can never occur as creation is never attempted.
            throw new IllegalStateException("MomNodeException thrown when no creation", e);
        }
    }

    private void throwUnknownRptVarException(String varName)
    {
        throw new UnknownBoundVarException("Path has an invalid position specifier: " + varName + " : UNKNOWN VARIABLE", varName);
    }

    /**
     * Unlike doGetExact, this method never stops early. Every step is fetched or created in turn,
     * so a null result can only come from the adjust calls or from subclass code.
     */
    protected final MomNode doGetOrCreateExact(ExceptionMask mask, int limit) throws MomNodeException
    {
        synchronized (getLock())
        {
            prepareContextNode(true, mask);

            MomNode addressee = null;
            for (int i = 0; i < limit; i++)
            {
                int rpt = _positionSpecifierInt[i];
                if (rpt == RuntimeVariableResolver.POS_VARIABLE)
                {
                    String varName = _positionSpecifierString[i];
                    rpt = _rvr == null ? -7 : _rvr.getRepetitionValue(varName);
                    if (rpt == RuntimeVariableResolver.POS_UNKNOWN)
                        throwUnknownRptVarException(varName);
                    --rpt;
                }
                else if (rpt == RuntimeVariableResolver.POS_ABSOLUTE_PATH)
                {
                    PathPredicateExpression predicateExpression = _factory.getPathPredicateExpression(i);
                    rpt = _rvr.getIntValue(predicateExpression.getPathSpecificationOperand(0));
                    --rpt;
                }

                if (i == 0)
                {
                    addressee = getOrCreateContextNode(rpt, mask);
                }
                else if (i - 1 < _leadingDotDots)
                {
                    if (addressee == null)
                        addressee = getOrCreateContextNode(rpt, mask);
                    else
                        addressee = addressee.getParent();
                }
                else
                {
                    boolean lastNodeInPath = i == _nodeCount - 1;
                    ComplexNode branch = (ComplexNode) addressee;
                    int childIndex = _childIndex[i];
                    DadNode expectedDadNode = _dadNodes[i];
                    addressee = doGetOrCreateChild(branch, childIndex, rpt, expectedDadNode, lastNodeInPath, mask);
                }
            }

            return addressee;
        }
    }

    /**
     * Prepares the initial (ie paths with a leading slash) context node.
     */
    protected abstract void prepareContextNode(boolean canCreate, ExceptionMask mask) throws MomNodeException;

    /**
     * @return The context node prepared in earlier call to prepareContextNode
     */
    protected abstract MomNode getContextNode(int rptIndex);

    /**
     * Gets a repeat of initial context node, creating if necessary.
     *
     * @return The context node prepared in earlier call to prepareContextNode
     */
    protected abstract MomNode getOrCreateContextNode(int rptIndex, ExceptionMask mask) throws MomNodeException;

    /**
     * @return If true, then this code takes responsibility for ensuring node
     *         always linked into parent as a repeat.
     */
    protected abstract boolean hasRemovableContextNode();

    protected abstract void removeContext(MomNode mn, ExceptionMask mask) throws MomNodeException;

    /**
     * Finds the first repeat at or after firstRptToConsider where the predicate's two operands
     * compare true, or returns -1. Operands that are the same for every repeat are evaluated once,
     * before the loop.
     */
    protected int getRepeatForComparison(final boolean lastNodeInPath,
                                         final ComplexNode parent,
                                         int childIdx,
                                         final DadNode expectedDadNode,
                                         final PathPredicateExpression pce,
                                         final int firstRptToConsider)
    {
        IChildNodeSet cns = getCNSForParent(parent, childIdx);
        int size = cns.getRepeatCount();
        if (size <= firstRptToConsider)
            return -1;

        // Prepare Absolute paths and relative initial paths.
        AbstractMomPath[] mp = null;
        CNSChild[] mpCon = null;
        // Here we will compare values from relative paths, iterating through the repeats of the present cns
        // List each operand value as a string. Use ABSENT to signify that evaluation is not possible.
        Object[] o = new Object[PathPredicateExpression.OPERAND_NUMS.length];
        for (int j : PathPredicateExpression.OPERAND_NUMS)
        {
            switch (pce.getOperandType(j))
            {
                case RELATIVE_PATH:
                    {
                        // The operand can reference the context node of a previous step.
                        RelativePathSpecification rpso = pce.getRelativePathSpecificationOperand(j);
                        final int shift = rpso._runtimeShift;
                        // A positive shift anchors the path that many levels above the set. Shift
                        // 1 is the set's parent and shift 2 is the parent's parent. Such an
                        // operand has the same value for every repeat.
                        if (shift > 0)
                        {
                            ComplexNode context = null;

                            if (cns instanceof ChildNodeSet)
                            {
                                // First context is parent.
                                context = ((ChildNodeSet) cns).getParent();
                            }

                            // Empty-bodied loop: it climbs shift - 1 parents from the set's
                            // parent.
                            for (int i = shift; i-- > 1 && context != null; context = context.getParent()) ;

                            if (context == null)
                                throw new IllegalStateException("Could not resolve context for " + rpso._relativePath);

                            AbstractMomPath mpParent = rpso._mpFactory.makeMomPath(context, _rvr);
                            o[j] = getSimpleValueFromPath(mpParent);
                            if (o[j] == ABSENT)
                                return -1; // Quick exit if we could not even find an operand value.
                        }
                        else
                        {
                            if (mpCon == null)
                            {
                                mpCon = new CNSChild[PathPredicateExpression.OPERAND_NUMS.length];
                                mp = new AbstractMomPath[PathPredicateExpression.OPERAND_NUMS.length];
                            }
                            // Operands relative to the current repeat share one placeholder per
                            // operand. Moving _rptIndex moves the path to a different repeat
                            // without rebuilding it.
                            mpCon[j] = new CNSChild(cns); // All of them point to the same cns, but have different rpt indices.
                            mp[j] = rpso._mpFactory.makeMomPath(mpCon[j], _rvr);
                        }
                        break;
                    }
                case ABSOLUTE_PATH:
                    {
                        AbstractMomPath mpVar = _rvr.getMomPath(pce.getPathSpecificationOperand(j));
                        // Absolute paths evaluate the same throughout the loop below.
                        o[j] = getSimpleValueFromPath(mpVar);
                        if (o[j] == ABSENT)
                            return -1; // Quick exit if we could not even find an operand value.
                        break;
                    }
                case QUOTED:
                    o[j] = pce.getLiteralOperand(j);
                    break;
            }
        }

        OUTERBLOCK:
        for (int i = firstRptToConsider; i < size; i++)
        {
            for (int j : PathPredicateExpression.OPERAND_NUMS)
            {
                if (mp != null && mp[j] != null)
                {
                    // This operand is determined from a relative path component.
                    mpCon[j]._rptIndex = i;
                    o[j] = getSimpleValueFromPath(mp[j]); // very true that different repeats can give different values!
                    if (o[j] == ABSENT)
                        continue OUTERBLOCK;
                }
            }

            // All operands are now present
            if (pce.evaluateComparison(o[0], o[1]))
            {
                MomNode mn = cns.getChild(i);
                // A comparison match still has to pass the definition check. A rejected node makes
                // the search continue with the next repeat.
                if (mn != null && mn._dadNode != expectedDadNode)
                    mn = adjustAddresseeDuringGet(mn, lastNodeInPath, expectedDadNode);
                if (mn != null)
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the first repeat, at or after firstRptToConsider, where operand 0's relative path
     * resolves to an existing node, or -1.
     */
    protected int getRepeatForPresentTest(ComplexNode parent,
                                          int childIdx,
                                          PathPredicateExpression pce,
                                          final int firstRptToConsider)
    {
        IChildNodeSet cns = getCNSForParent(parent, childIdx);
        int size = cns.getRepeatCount();
        if (size <= firstRptToConsider)
            return -1;

        // Here we will test whether the path exists, changing only the relative path applied by the
        // path expression.

        CNSChild mpCon = new CNSChild(cns); // All of them point to the same cns, but have different rpt indices.
        AbstractMomPath mp = pce.getRelativePathSpecificationOperand(0)._mpFactory.makeMomPath(mpCon, _rvr);
        for (int i = firstRptToConsider; i < size; i++)
        {
            mpCon._rptIndex = i;
            MomNode mn = mp.getAddressee();
            if (mn != null)
                return i;
        }
        return -1;
    }

    private static MomNode doGetChild(ComplexNode branch,
                                      int childIndex,
                                      int rpt,
                                      DadNode expectedDadNode,
                                      boolean lastNode)
    {
        // -33, -32 and -4 must be resolved before reaching this method. -6 means a new repeat,
        // which a lookup cannot find. -5 means the last existing repeat.
        switch (rpt)
        {
            case RuntimeVariableResolver.POS_PRESENT:
            case RuntimeVariableResolver.POS_COMPARISON:
            case RuntimeVariableResolver.POS_ABSOLUTE_PATH:
                throw new IllegalStateException("This method should not be called when rpt = " + rpt);
            case RuntimeVariableResolver.POS_NEW:
                return null;
            case RuntimeVariableResolver.POS_LAST:
                // Use the last existing repeat.
                rpt = branch.getCurrentRepeats(childIndex) - 1;
                break;
        }

        MomNode mn = branch.doGetChild(childIndex, rpt);
        if (mn != null && mn._dadNode != expectedDadNode)
            mn = adjustAddresseeDuringGet(mn, lastNode, expectedDadNode);
        return mn;
    }

    private static MomNode doGetOrCreateChild(ComplexNode branch,
                                              int childIndex,
                                              int rpt,
                                              DadNode expectedDadNode,
                                              boolean lastNode,
                                              ExceptionMask mask) throws MomNodeException
    {
        if (branch == null)
            throw new IllegalArgumentException("The node branch cannot never be null");

        MomNode mn;
        switch (rpt)
        {
            // -6 always appends a fresh repeat.
            case RuntimeVariableResolver.POS_NEW:
                mn = branch.doCreateAndAppendChild(childIndex, mask);
                break;
            case RuntimeVariableResolver.POS_LAST:
                {
                    int lastRpt = branch.getCurrentRepeats(childIndex) - 1;
                    mn = branch.doGetChild(childIndex, lastRpt);
                    if (mn == null)
                        // The last mn is missing. It should really exist.
                        throw new IllegalRepetitionException(RuntimeVariableResolver.POS_LAST, 0, -1);
                    break;
                }
            default:
                mn = branch.doGetChild(childIndex, rpt);
                // Any other repeat index is fetched first and created only when missing.
                if (mn == null)
                    mn = branch.doCreateChild(childIndex, rpt, mask);
                break;
        }

        // Uses equals here, while the get path compares definitions by reference.
        if (mn != null && !mn._dadNode.equals(expectedDadNode))
            mn = adjustAddresseeDuringGetOrCreate(mn, false, lastNode, expectedDadNode);
        return mn;
    }

    /**
     * Returns a CNS to provide CNS.{add, set, remove}Child methods.
     */
    protected IChildNodeSet getCNSForParent(ComplexNode parent, int childIdx)
    {
        return parent.getChildNodeSet(childIdx);
    }

    public interface NextRepeatAssessor
    {
        NextRepeatAssessor TRIVIAL_ASSESSOR = new NextRepeatAssessor()
        {
            public int nextRepeat(AbstractMomPath momPath,
                                  ComplexNode branch,
                                  int firstRptToConsider)
            {
                // Accepts the first candidate unconditionally, so every repeat is tried in turn.
                return firstRptToConsider;
            }
        };

        int nextRepeat(AbstractMomPath momPath,
                       ComplexNode branch,
                       int firstRptToConsider);
    }

    /**
     * Returns a predicate evaluator that, given a known target path context and
     * a repeat integer, can evaluate all subsequent repeats of that target to
     * find one that satisfies the predicate.
     *
     * @param nodeIdx index of the path node
     * @return the assessor for the node's position specifier
     */
    protected NextRepeatAssessor getNextRepeatAssessor(final int nodeIdx)
    {
        // -33 is an existence predicate, -32 a value comparison, and -31 accepts every repeat in
        // order.
        int dadPathRpt = _positionSpecifierInt[nodeIdx];
        switch (dadPathRpt)
        {
            case RuntimeVariableResolver.POS_PRESENT:
                return new NextRepeatAssessor()
                {
                    public int nextRepeat(AbstractMomPath momPath, ComplexNode branch, int firstRptToConsider)
                    {
                        int childIdx = _childIndex[nodeIdx];
                        return momPath.getRepeatForPresentTest(branch, childIdx,
                                                               _factory.getPathPredicateExpression(nodeIdx),
                                                               firstRptToConsider);
                    }
                };
            case RuntimeVariableResolver.POS_COMPARISON:
                return new NextRepeatAssessor()
                {
                    public int nextRepeat(AbstractMomPath momPath, ComplexNode branch, int firstRptToConsider)
                    {
                        int childIdx = _childIndex[nodeIdx];
                        boolean lastNodeInPath = nodeIdx == _nodeCount - 1;
                        return momPath.getRepeatForComparison(lastNodeInPath, branch, childIdx,
                                                              _dadNodes[nodeIdx],
                                                              _factory.getPathPredicateExpression(nodeIdx),
                                                              firstRptToConsider);
                    }
                };
            case RuntimeVariableResolver.POS_ANY:
                return NextRepeatAssessor.TRIVIAL_ASSESSOR;
            default:
                throw new IllegalStateException("unexpected type: " + dadPathRpt);
        }
    }

    // A class that resolves to a CNS child depending on the registered repeat index.
    protected static class CNSChild implements ISingleNodePlaceholder
    {
        int _rptIndex;
        IChildNodeSet _cns;

        CNSChild(IChildNodeSet cns)
        {
            _cns = cns;
        }

        public MomNode get()
        {
            return _cns.getChild(_rptIndex);
        }

        public MomNode getOrCreate(ExceptionMask mask) throws MomNodeException
        {
            throw new UnsupportedOperationException("Immutable");
        }

        public void remove(ExceptionMask mask) throws MomNodeException
        {
            throw new UnsupportedOperationException("Immutable");
        }

        public DadNode getDadNode()
        {
            return _cns.getDadNode();
        }

        public void narrowDadNode(DadNode newDadNode)
        {
            throw new UnsupportedOperationException("Immutable");
        }

        public Object getRoot()
        {
            return _cns.getRoot();
        }

    }

    /**
     * Wraps one node as a read-only set with exactly one repeat, at index 0.
     */
    protected static class SingleNodeAsNodeSet implements IChildNodeSet
    {
        MomNode _singleNode;

        public SingleNodeAsNodeSet(MomNode singleNode)
        {
            _singleNode = singleNode;
        }

        public DadNode getDadNode()
        {
            return _singleNode.getDadNode();
        }

        public HasMomNodeUpdateService getRoot()
        {
            return _singleNode;
        }

        public void removeChild(MomNode child, ExceptionMask mask) throws MomNodeException
        {
            throw new UnsupportedOperationException("Immutable");
        }

        public MomNode removeChild(int rpt, ExceptionMask mask) throws MomNodeException
        {
            throw new UnsupportedOperationException("Immutable");
        }

        public void appendChild(MomNode child, ExceptionMask mask) throws MomNodeException
        {
            throw new UnsupportedOperationException("Immutable");
        }

        public void addChild(MomNode child, int rpt, ExceptionMask mask) throws MomNodeException
        {
            throw new UnsupportedOperationException("Immutable");
        }

        public MomNode getChild(int rpt)
        {
            return rpt == 0 ? _singleNode : null;
        }

        public MomNode createAndAppendChild(ExceptionMask mask) throws MomNodeException
        {
            throw new UnsupportedOperationException("Immutable");
        }

        public MomNode createChild(int rpt, ExceptionMask mask) throws MomNodeException
        {
            throw new UnsupportedOperationException("Immutable");
        }

        public int getRepeatCount()
        {
            return 1;
        }

        public void removeAllRepetitions()
        {
            throw new UnsupportedOperationException("Immutable");
        }
    }

    /**
     * Backtracking stack for ANY_ONE evaluation: one entry per path step whose specifier is -31 or
     * below. Each entry holds the step index, the parent it searches under, its assessor and the
     * last repeat tried. Not thread-safe; callers hold getLock().
     */
    class AddresseeRegister
    {
        private static final int REGISTER_CHUNK_SIZE = 5;

        int _registerPtr = -1;
        int[] _pathIdx;
        ComplexNode[] _parent;
        NextRepeatAssessor[] _nxtRptAssessor;
        int[] _nxtRpt = new int[REGISTER_CHUNK_SIZE];

        AddresseeRegister()
        {
            _pathIdx = new int[_nxtRpt.length];
            _nxtRptAssessor = new NextRepeatAssessor[_nxtRpt.length];
            _parent = new ComplexNode[_nxtRpt.length];
        }

        int getCurrentPathIdx()
        {
            return _registerPtr < 0 ? -1 : _pathIdx[_registerPtr];
        }

        ComplexNode getCurrentParent()
        {
            return _registerPtr < 0 ? null : _parent[_registerPtr];
        }

        int nextRpt()
        {
            NextRepeatAssessor assessor = _nxtRptAssessor[_registerPtr];
            // Resumes the search one past the last repeat returned, so each call gives the next
            // match or a negative value when none is left.
            _nxtRpt[_registerPtr] = assessor.nextRepeat(AbstractMomPath.this, _parent[_registerPtr], _nxtRpt[_registerPtr] + 1);
            return _nxtRpt[_registerPtr];
        }

        boolean isEmpty()
        {
            return _registerPtr < 0;
        }

        void push(int pathIdx, ComplexNode parent)
        {
            _registerPtr++;
            int sizeNow = _nxtRpt.length;
            // Grows all four arrays together by REGISTER_CHUNK_SIZE, so the arrays always stay the
            // same length. For example, the sixth push grows them from 5 to 10.
            if (sizeNow <= _registerPtr)
            {
                int newSize = sizeNow + REGISTER_CHUNK_SIZE;
                int[] grownRpt = new int[newSize];
                System.arraycopy(_nxtRpt, 0, grownRpt, 0, sizeNow);
                _nxtRpt = grownRpt;

                int[] grownPathIdx = new int[newSize];
                System.arraycopy(_pathIdx, 0, grownPathIdx, 0, sizeNow);
                _pathIdx = grownPathIdx;

                NextRepeatAssessor[] grownAssessors = new NextRepeatAssessor[newSize];
                System.arraycopy(_nxtRptAssessor, 0, grownAssessors, 0, sizeNow);
                _nxtRptAssessor = grownAssessors;

                ComplexNode[] grownParent = new ComplexNode[newSize];
                System.arraycopy(_parent, 0, grownParent, 0, sizeNow);
                _parent = grownParent;
            }
            // Set to -1 so the first nextRpt() call asks the assessor to start at repeat 0.
            _nxtRpt[_registerPtr] = -1; // first rpt is repeat zero.
            _pathIdx[_registerPtr] = pathIdx;
            // The assessor is kept when a slot is reused, so after a pop and a later push at the
            // same depth, the cached assessor belongs to whatever step first filled that slot.
            // Reuse is only correct while each depth always maps to the same step index.
            if (_nxtRptAssessor[_registerPtr] == null)
                _nxtRptAssessor[_registerPtr] = getNextRepeatAssessor(pathIdx);
            _parent[_registerPtr] = parent;
        }

        void pop()
        {
            _registerPtr--;
        }

        void reset()
        {
            _registerPtr = -1;
        }
    }
}
