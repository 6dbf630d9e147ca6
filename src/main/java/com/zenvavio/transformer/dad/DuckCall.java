/*
 * Decides whether an actual DAD node can stand in for the formal DAD that an input/output
 * definition refers to, and builds the path specifications used at run time when it can. The
 * constructor first tries inheritance plus context compatibility. If that fails, it walks the
 * formal DAD into a tree of NodeDetails and checks that each formal leaf resolves, with a
 * compatible type, in the actual DAD. It then re-checks every path used by PathNodeSpecs of the
 * containing NamedActionSet. The first failure throws, and its message becomes the stored error.
 * getRuntimePathSpecs later builds the runtime paths lazily, indexed by the NamedActionSet's path
 * map.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigObjectRecursion;
import com.zenvavio.transformer.dad.nodewalker.AncestorNodes;
import com.zenvavio.transformer.dad.nodewalker.NodeCallback;
import com.zenvavio.transformer.dad.nodewalker.NodeWalker;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.ConverterInfoReference;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * One instance holds the verdict for a single pairing of a formal input/output definition with an
 * actual DAD node, worked out once in the constructor.
 */
class DuckCall {
    InputOutputDefinition _ioDef;
    DadNode _actualDad;
    
    private String _errorMessage; // non-null iff incompatible
    /**
     * Indexed by the NamedActionSet's runtime path index. Slots for paths of other contexts, or
     * paths with resolution errors, stay null.
     */
    private PathSpecification[] _runtimePathSpecs;
    /**
     * When true, _nodeDetailsRoot is never built, so the path lookup methods refuse to run.
     */
    private boolean _isCompatibleByInheritance;
    
    // built by checkCompatibility; null when compatible by inheritance
    private NodeDetails _nodeDetailsRoot;
    
    /**
     * A coarse type class used to compare a formal node with its actual counterpart. ID and IDREF
     * come from the converter reference and override the class taken from the BOT name.
     */
    private static enum NodeType {
        COMPLEX,
        ANY_SIMPLE,
        ID,
        IDREF,
        BOT;
    }

    DuckCall(final InputOutputDefinition ioDef, final DadNode actualDad) {
        final DadNode formalDad = ioDef.getDadReferee();
        final boolean isOutput = ioDef.isOutputDefinition();
        _ioDef = ioDef;
        _actualDad = actualDad;

        // When the actual node has no project, nothing is set: isAllowed then returns true and
        // isCompatibleByInheritance returns false.
        if (_actualDad.getProject() != null) {
            // Nodes without a project are not checked
            _isCompatibleByInheritance = DadNodeUtils.dadNodeIsA(actualDad, formalDad)
                    && DadNodeUtils.isCompatibleContext(formalDad, actualDad, isOutput);
            
            // Structural checking is only needed when inheritance does not already prove
            // compatibility.
            if (!_isCompatibleByInheritance)
                checkCompatibility(); // NB this sets _errorMessage if not compatible
        }
    }
    
// ****************************************************************************
// Package-private methods
// ****************************************************************************
    
    boolean isAllowed() {
        // Also true when the actual node had no project, since no check ran to set a message.
        return _errorMessage == null;
    }
    
    boolean isCompatibleByInheritance() {
        return _isCompatibleByInheritance;
    }

    String getErrorMessage() {
        return _errorMessage;
    }
    
    /**
     * Synchronized so that concurrent callers do not build the array twice. Returns null when the
     * call was found incompatible, because the build is skipped.
     */
    synchronized PathSpecification[] getRuntimePathSpecs() {
        if (_isCompatibleByInheritance) // illegal state
            throw new IllegalStateException("should not getRuntimePathSpecs when compatible by inheritance");
        
        // The array is cached after the first successful build.
        if (_runtimePathSpecs == null &&  _errorMessage == null) 
            buildRuntimePaths();
        
        return _runtimePathSpecs;
    }
    
    /**
     * Returns the Design Time Path equivalent in the Actual path structure.
     * <p>
     * pathString is the path literal (is assumed to be meaningful in the _ioDef
     * referee).
     * 
     * @param pathString the path in the formal DAD
     * @return a corresponding Path in the actual Dad structure, or null if none is found
     */
    Path getEquivalentActualDesigntimePath(String pathString) {
        if (_isCompatibleByInheritance) // illegal state
            throw new IllegalStateException("should not getEquivalentActualDesigntimePath when compatible by inheritance");
        
        // Null when no node-details tree exists or when any step of the path has no matching
        // formal node in it.
        NodeDetails nd = findNodeDetailsForPath(pathString);
        return nd == null ? null : nd.getActualPath();
    }

// ****************************************************************************
// Private stuff
// ****************************************************************************
    
    private void checkCompatibility() {
        final DadNode formalDad = _ioDef.getDadReferee();
        _nodeDetailsRoot = buildNodeDetails(formalDad, _actualDad);
        
        // This reporter throws on the first failure, so only the first problem found is ever
        // recorded.
        CompatibilityFailureReporter cfr = new CompatibilityFailureThrows();
        
        // Structural checks run before the used-path checks, so a structural failure hides any
        // used-path failure.
        try {
            recursivelyCheckNodesCompatibility(_nodeDetailsRoot, cfr);
            checkUsedPaths(cfr);
        }
        catch (CompatibilityFailureException e) {
            _errorMessage = e.getErrorMessage();
        }
    }
    
    private NodeDetails buildNodeDetails(final DadNode formalDad, final DadNode actualDad) {
        NodeDetailsBuilder builder = new NodeDetailsBuilder(actualDad);
        // Walks the formal DAD in the mapping view. The builder roots the tree at the first node
        // it creates, which is the formal DAD itself.
        NodeWalker.walk(formalDad, builder, DadNode.MAPPING_VIEW_TREE);
        return builder._root;
    }
    
    private static NodeType getNodeType(DadNode dn) {
        String botName = dn.dgetEffectiveBOTName();
        // For example, a node with no effective BOT name is COMPLEX, one whose BOT is "AnySimple"
        // is ANY_SIMPLE, and any other BOT name gives BOT.
        NodeType nodeType = 
            botName == null ? NodeType.COMPLEX :
            "AnySimple".equals(botName) ? NodeType.ANY_SIMPLE :
            NodeType.BOT;
        
        // Change to ID or IDREF if relevant
        FormatSpecifications fs = dn.dgetFormatSpecifications();
        if (fs != null) {
            ConverterInfoReference cir = fs.dgetEffectiveConverterReference();
            // An ID or IDREF converter replaces whatever class the BOT name gave, even COMPLEX.
            if (cir != null && cir.strequals("ID"))
                nodeType = NodeType.ID;
            else if (cir != null && cir.strequals("IDREF"))
                nodeType = NodeType.IDREF;
        }
        
        return nodeType;
    }

    private void checkUsedPaths(final CompatibilityFailureReporter cfr) {
        // The definition's containing object is cast to NamedActionSet, so it must be one.
        final NamedActionSet nas = (NamedActionSet) _ioDef.getContainingObject();
        final boolean forInput = _ioDef.isInputDefinition(); 
        // Input definitions are referenced through FROM_DATA_TYPE contexts and output definitions
        // through TO_DATA_TYPE ones.
        final NodeSpecType specType =
                forInput? NodeSpecType.FROM_DATA_TYPE : NodeSpecType.TO_DATA_TYPE;
        final String ioDefName = _ioDef.getName().toString();
        
        ConfigObjectRecursion pathFinder = new ConfigObjectRecursion() {
            public boolean preCallback(ConfigObject origin, ConfigObject branch) {
                if (branch instanceof PathNodeSpec) {
                    PathNodeSpec pns = (PathNodeSpec) branch;
                    PathSpecification psMain = pns.dgetPathSpecificationInReferee();
                    if (psMain != null) {
                        for (PathSpecification ps : psMain.getAbsolutePathSpecifications()) {
                                // Only absolute paths whose context is this very definition,
                                // matched by type and by name, are checked.
                                if (specType.equals(ps._contextType)
                                        && ioDefName.equals(ps._contextName)) {
                                    String pathString = ps._pathStringInContext;

                                    NodeDetails ndForPath = findNodeDetailsForPath(pathString);

                                    // Paths that do not map onto the node-details tree are skipped
                                    // rather than reported. Those that do are checked with the
                                    // reason "specified", so they must exist even when not
                                    // mandatory by schema.
                                    if (ndForPath != null)
                                        checkNodeCompatibility(ndForPath, pathString, cfr, "specified");
                                }
                        }
                    }
                }
                // Returning true keeps the recursion going into every branch.
                return true;
            }
        };
        
        pathFinder.recurse(nas);
    }
    
    /**
     * Returns whether any leaf below nd resolved to a compatible element in the actual DAD.
     * Attributes and other non-element leaves count as false.
     */
    private static boolean recursivelyCheckNodesCompatibility(NodeDetails nd, CompatibilityFailureReporter cfr) {
        if (nd._children != null) {
            boolean hasCompatibleSimpleElement = false;
            
            // The non-short-circuit |= makes every child get checked even after one has succeeded.
            for (NodeDetails child : nd._children)
                hasCompatibleSimpleElement |= recursivelyCheckNodesCompatibility(child, cfr);
            
            // Special case for CHOICE compositor since we have to check on a child level
            if (!nd._optional && nd._formalAddressee.dgetComplexContent(DadNode.MAPPING_VIEW_TREE).dgetCompositor().asInt() == Compositor.CHOICE
                    && ! hasCompatibleSimpleElement) {
                // The root's abbreviated path is "<ALL>", so the suffix is left off there. A node
                // at a/b instead gives "CHOICE has no compatible content - a/b".
                String pathString = "<ALL>".equals(nd._abbreviatedFormalPath) ? "" : " - " + nd._abbreviatedFormalPath; 
                cfr.reportFailure("CHOICE has no compatible content" + pathString);
            }
            
            return hasCompatibleSimpleElement;
        }
        else {
            // Leaves must exist unless they are optional, hence the reason "mandatory".
            return checkNodeCompatibility(nd, nd._abbreviatedFormalPath, cfr, "mandatory");
        }
    }

    /**
     * Resolves nd's formal path in the actual DAD and turns any validation message into a shorter
     * report. It returns true only when the path resolves, the type matches and the addressee is
     * an ELEMENT. When the reporter does not throw, failures return false.
     */
    private static boolean checkNodeCompatibility(
            NodeDetails nd, String pathString,
            CompatibilityFailureReporter reporter, String mustExistReason) {
        boolean existsAndIsCompatibleElement;
        Path actualPath = nd.getActualPath();
        DadNode addressee = actualPath.getAddressee();
        String pathError = actualPath.getValidationMessage();
        
        if (pathError != null) {
            existsAndIsCompatibleElement = false;
            // Missing or prohibited nodes are acceptable only for optional formal nodes.
            boolean missingOK = pathError.contains("Path contains unrecognised name")
                                || pathError.contains("The use of the prohibited node ");
            if (missingOK) {
                if (! nd._optional)
                    reporter.reportFailure(mustExistReason + " node missing - " + pathString);
            }
            else if (pathError.contains("repeat")) {
                // Abbreviated paths use "2" as their default position specifier, so "[2]" is shown
                // as "[n]". For example, "a[2]/b" is reported as "a[n]/b".
                String reportedPath = StringUtils.replace(pathString, "[2]", "[n]");
                
                reporter.reportFailure("incompatible repetitions - " + reportedPath);
            }
            else if (pathError.contains("ambiguous")) {
                reporter.reportFailure("ambiguous - " + pathString);
            }
            else if (pathError.contains("does not have complex content")) {
                // Keeps the text up to the phrase and drops whatever the validation message adds
                // after it.
                int end = pathError.indexOf("does not have complex content");
                reporter.reportFailure(pathError.substring(0, end) + "does not have complex content");
            }
            else {
                reporter.reportFailure(pathError);
            }
        }
        else if (addressee == null) {
            throw new IllegalStateException("Path has no error but no addressee: " + pathString);
        }
        else if (! isTypeCompatible(addressee, nd)) {
            reporter.reportFailure("incompatible type - " + pathString);
            existsAndIsCompatibleElement = false;
        }
        else {
            // A compatible attribute returns false here, so it cannot satisfy a CHOICE on its own.
            existsAndIsCompatibleElement = addressee.getSchemaEquivalentAsInt() == SchemaEquivalent.ELEMENT;
        }
        return existsAndIsCompatibleElement; 
    }

    private static boolean isTypeCompatible(DadNode actualDad, NodeDetails nd) {
        NodeType actualType = getNodeType(actualDad);
        
        // Switches on the formal node's class. ANY_SIMPLE accepts any non-complex actual type,
        // including BOT, ID and IDREF, while the other classes need an exact match.
        switch (nd._nodeType) {
        case COMPLEX:
            return actualType == NodeType.COMPLEX;
        case ANY_SIMPLE:
            return actualType != NodeType.COMPLEX;
        case ID:
            return actualType == NodeType.ID;
        case IDREF:
            return actualType == NodeType.IDREF;
        case BOT:
            // Similar BOTs may have incompatible value classes, so check both ways
            return actualType == NodeType.BOT
                        && nodeSourceContainsActualClass(actualDad, nd);
        default:
            throw new IllegalStateException("Unidentified NodeType: " + actualType);
        }
    }

    /**
     * True only when both nodes have a BOT and each BOT's value adapter accepts the other's value
     * class. Missing BOTs on either side give false.
     */
    private static boolean nodeSourceContainsActualClass(DadNode actualDad, NodeDetails nd) {
        BusinessObjectType addresseeBot = nd._formalAddressee.dgetBOT();
        BusinessObjectType actualBot = actualDad.dgetBOT();
        if (addresseeBot != null && actualBot != null) {
            BOTValueAdapter addresseeAdapter = addresseeBot.getBOTValueAdapter();
            BOTValueAdapter  actualAdapter = actualBot.getBOTValueAdapter();
            return addresseeAdapter.isInputConsistent(actualAdapter.getValueClass())
                    && actualAdapter.isInputConsistent(addresseeAdapter.getValueClass());
        }
        else
            return false;
    }
    
    private NodeDetails findNodeDetailsForPath(final String pathString) {
        if (_nodeDetailsRoot == null)
            return null;
        
        // The string is read as a formal path, so it is resolved against the definition's referee
        // rather than the actual DAD.
        Path path = new Path(pathString);
        path.setContextNodeForDadOnlyPath(_ioDef.getDadReferee());
        DadNode[] dadNodes = path.getNodes(Path.USAGE_TYPE_SINGLE_NODE);

        if (dadNodes == null)
            return null; // not an error here
        
        // Descends the tree one resolved node at a time, matching children by identity with the
        // formal nodes. An empty node array returns the root.
        NodeDetails nd = _nodeDetailsRoot;
        nodeLoop:
        for (DadNode dn : dadNodes) {
            // Reaching a leaf while path steps remain means the path goes below anything that was
            // modelled.
            if (nd._children == null)
                return null;
            for (NodeDetails childND : nd._children) {
                if (childND._formalAddressee == dn) {
                    nd = childND;
                    continue nodeLoop;
                }
            }
            return null;
        }
        
        return nd;
    }
    
    private void buildRuntimePaths() {
        final NamedActionSet nas = (NamedActionSet) _ioDef.getContainingObject();
        // Runtime loading supplies r_pathCount, r_pathMap and the parameter indices used below, so
        // it must already have happened.
        if (!nas.isRuntimeLoaded())
            throw new IllegalStateException("Runtime not loaded for NamedActionSet " + nas.getName());

        _runtimePathSpecs = new PathSpecification[nas.r_pathCount];

        final boolean forInput = _ioDef.isInputDefinition(); 
        final NodeSpecType specType =
                forInput? NodeSpecType.FROM_DATA_TYPE : NodeSpecType.TO_DATA_TYPE;
        final String ioDefName = _ioDef.getName().toString();

        ConfigObjectRecursion pathLoader = new ConfigObjectRecursion() {
            public boolean preCallback(ConfigObject origin, ConfigObject branch) {
                // Disabled objects are rejected here, so their paths are not loaded.
                if (!branch.objectIsEnabled())
                    return false;
                
                if (branch instanceof PathNodeSpec) {
                    PathNodeSpec pns = (PathNodeSpec) branch;
                    PathSpecification mainPS = pns.d_pathSpecInReferee;
                    // Each PathNodeSpec's referee specification is copied and then resolved with a
                    // resolver specific to this actual DAD.
                    PathSpecification duckPS = mainPS.createCopy();
                    
                    PathSpecificationResolver resolver = 
                            nas.getPathSpecificationResolverForDuck(pns, specType, ioDefName, _actualDad);
                    duckPS.resolve(resolver);
                    for (PathSpecification ps : duckPS.getAbsolutePathSpecifications()) {
                        // indices are set on every absolute path; only the paths of
                        //   this call's context are stored
                        
                        String key = ps._pathStringComplete.toString();
                        int nsType = ps._contextType.asInt();
                        // Every absolute path is looked up in the map for its context type. A key
                        // missing from the map is treated as an inconsistent runtime load.
                        Integer index = nas.r_pathMap[nsType].get(key);
                        if (index == null)
                            throw new IllegalStateException("no entry in r_pathMap for " + key);

                        // The context and path indices are set on every absolute path, including
                        // those of other contexts.
                        ps.r_contextIdxInNas = nas.indexOfParam(nsType, ps._contextName);
                        ps.r_pathIndexInNas = index;

                        if (specType.equals(ps._contextType)
                                && ioDefName.equals(ps._contextName)) {
                            // Only error-free paths of this call's own context fill a slot and get
                            // a MOM path factory.
                            if (ps._errorMessage == null) {
                                _runtimePathSpecs[index] = ps;
                                ps.createAndSetMomPathFactory();
                            }
                        }
                    }
                }
                return true;
            }
        };
        
        pathLoader.recurse(nas);
    }

// ****************************************************************************
// Nested classes
// ****************************************************************************
    
    private class NodeDetailsBuilder extends NodeCallback {

        /**
         * The first node created becomes the root. Until it is set, getAbbreviatedPathToNode
         * returns "<ALL>".
         */
        private NodeDetails _root = null;
        /**
         * Holds the complex nodes whose children are being walked, with the innermost at the top.
         * Leaves are never pushed.
         */
        private Stack<NodeDetails> _nodeStack = new Stack<NodeDetails>();
        private DadNode _actualContext;
        
        NodeDetailsBuilder(DadNode actualContext) {
            _actualContext = actualContext;
        }

        @Override
        public boolean processPreChildren(DadNode node, AncestorNodes ancestors) {
            NodeDetails nd = makeNodeDetails(node);

            // Pushed after creation, so a node's own path and optionality are computed from its
            // ancestors only.
            _nodeStack.push(nd);
            return true;
        }

        @Override
        public void processPostChildren(DadNode node, AncestorNodes ancestors) {
            _nodeStack.pop();
        }

        @Override
        public void processLeaf(DadNode node, AncestorNodes ancestors) {
            makeNodeDetails(node);
        }
        
        NodeDetails makeNodeDetails(DadNode dn) {
            NodeDetails nd = new NodeDetails(dn, nodeIsOptional(dn), DuckCall.getNodeType(dn), getAbbreviatedPathToNode(dn), _actualContext);
            // Attaching to the top of the stack builds the tree in the same order as the walk.
            NodeDetails parent = _nodeStack.isEmpty() ? null : _nodeStack.peek();
            if (parent != null)
                parent._children.add(nd);
            
            if (_root == null)
                _root = nd;
            
            return nd;
        }
        
        /**
         * The root is never optional. Below it, optionality is inherited from an optional parent,
         * comes from minOccurs 0, or applies to the listed kinds of child of a CHOICE.
         */
        boolean nodeIsOptional(DadNode dn) {
            NodeDetails parent = _nodeStack.isEmpty() ? null : _nodeStack.peek();
            if (parent == null)
                return false;

            if (parent._optional)
                return true;

            if (dn.getMinOccurs().getValue() == 0)
                return true;

            ComplexContentInterface cci = parent._formalAddressee.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
            if (cci == null || cci.dgetCompositor().asInt() != Compositor.CHOICE)
                return false;

            // Children of a CHOICE with these schema kinds are optional
            switch (dn.getSchemaEquivalentAsInt()) {
            case SchemaEquivalent.ELEMENT:
            case SchemaEquivalent.GROUP:
            case SchemaEquivalent.UNNAMED_MODELGROUP:
            case SchemaEquivalent.REPEATING_PARTICLE:
            case SchemaEquivalent.DUPLICATE_SIBLING:
            case SchemaEquivalent.WILDCARD:
                return true;
            default:
                return false;
            }
        }

        String getAbbreviatedPathToNode(DadNode dn) {
            // Build the path from below the root down to dn
            if (_root == null)
                return "<ALL>";

            DadNode root = _root._formalAddressee;
            StringBuilder sb = new StringBuilder();

            // Iterating a Stack runs from bottom to top, so the names come out root-first. For
            // example, a stack of root, a, b with dn named c gives "a/b/c".
            for (NodeDetails ancestor : _nodeStack) {
                DadNode formalAddressee = ancestor._formalAddressee;
                if (formalAddressee != root)
                    sb.append(formalAddressee.getName()).append('/');
            }
            sb.append(dn.getName());

            Path p = new Path(sb.toString());
            p.setContextNodeForDadOnlyPath(root);
            // The path is abbreviated relative to the root, with "2" as the default position
            // specifier, which checkNodeCompatibility later shows as "[n]".
            return p.stringifier(Path.USAGE_TYPE_SINGLE_NODE).abbreviated().withDefaultPositionSpecifier("2").toString();
        }
    }
    
    /**
     * One formal node together with what is needed to find and check its counterpart in the actual
     * DAD.
     */
    private class NodeDetails {
        final DadNode _formalAddressee;
        final boolean _optional;
        final boolean _repeating;
        final NodeType _nodeType;
        final String _abbreviatedFormalPath; 
        final DadNode _actualContext;
        final List<NodeDetails> _children;
        
        NodeDetails(
            DadNode formalAddressee, boolean optional,
            NodeType nodeType,
            String abbreviatedFormalPath, DadNode actualContext) {
            
            _formalAddressee = formalAddressee;
            _optional = optional;
            _repeating = _formalAddressee.getMaxOccurs().isRepeating();
            _nodeType = nodeType;
            _abbreviatedFormalPath = abbreviatedFormalPath;
            _actualContext = actualContext;
            
            // Only nodes with complex content get a child list, and the compatibility checks rely
            // on this to tell complex nodes from leaves.
            if (formalAddressee.dgetComplexContent(DadNode.MAPPING_VIEW_TREE) != null)
                _children = new ArrayList<NodeDetails>();
            else
                _children = null;
        }
        
        /**
         * Returns the abbreviated formal path resolved against the actual context node.
         *
         * @return the path in the actual DAD
         */
        Path getActualPath() {
            // A new Path is built on each call, resolving the formal path text against the actual
            // DAD node instead of the formal one.
            Path actualPath = new Path(_abbreviatedFormalPath);
            actualPath.setContextNode(_actualContext);
            return actualPath;
        }
    }
    
    static final class CompatibilityFailureException extends ForeseenRuntimeException {
        CompatibilityFailureException(String message) {
            super(message);
        }
    }
    
    interface CompatibilityFailureReporter {
        void reportFailure(String reason);
    }
    
    /**
     * Turns the first reported failure into an exception that ends checking. checkCompatibility
     * catches it and keeps its message.
     */
    static class CompatibilityFailureThrows implements CompatibilityFailureReporter {

        public void reportFailure(String reason) {
            throw new CompatibilityFailureException(reason);
        }
    }
}
