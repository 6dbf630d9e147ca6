package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.OverriddenDadNode;
import com.zenvavio.transformer.dad.PathSpecificationResolver;
import com.zenvavio.transformer.dad.PotentiallyUnusable;
import com.zenvavio.transformer.dad.UnusableErrorState;
import com.zenvavio.transformer.dad.ViewOnlyDadNode;
import com.zenvavio.transformer.mom.RuntimeVariableResolver;
import com.zenvavio.transformer.util.AlwaysEmptyList;
import com.zenvavio.transformer.util.OffsetCharSequence;
import com.zenvavio.validation.StringValidation;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.List;

public class Path implements ValidatedValue, Searchable, PotentiallyUnusable
{
    public static final int            POSITION_SPECIFIER_BASE             = 1;

    public static final String         REPEATCOUNT_INDICATOR               = "#";          // pos specifier for counting repetitions
    public static final String         REPEATCOUNT_SUFFIX                  = "[#]";        // no of consecutive repetitions 
    public static final String         NODESET_SUFFIX                      = "[]";         // whole repeating group treated as one 
    public static final String         REPEATCOUNTER_NAME                  = "Counter";           
    
    public static final String         SELF_IDENTIFIER                     = "self::";
    public static final String         ELEMENT_TEST_IDENTIFIER             = "self::element";
    
    public static final String         ROOT_STRING                         = "<ALL>";

    public static final String         POSN_ANY_STRING                     = ".ANY";
    public static final String         POSN_ALL_STRING                     = ".ALL";
    public static final String         POSN_LAST_STRING                    = ".LAST";
    public static final String         POSN_NEW_STRING                     = ".NEW";
    public static final String         POSN_PLACEHOLDER_STRING             = "%";
    public static final String         POSN_PLACEHOLDER_SUFFIX             = "[%]";
    public static final String         POSN_PRESENT_STRING                 = "PRESENT";  

    public static final String         UNRECOGNIZED_NODE_ERROR_MSG         = "Path contains unrecognised name";
    public static final String         PROHIBITED_NODE_ERROR_MSG           = "The use of the prohibited node ";
    public static final String         SIMPLE_NOT_LAST_ERROR_MSG           = "does not have complex content";
    public static final String         POSNSPEC_FOR_NON_REPEATING_ERROR_MSG= "Path contains position specifier for non repeating node ";

    static final short          USAGE_TYPE_NOT_DETERMINED  = 0;
    public  static final short  USAGE_TYPE_SINGLE_NODE     = 1;
    public  static final short  USAGE_TYPE_REPEAT_COUNT    = 2;
    public  static final short  USAGE_TYPE_NODESET         = 3;
    public  static final short  USAGE_TYPE_ALL_REPETITIONS = 4;


    static final ArrayList<String> ALWAYS_EMPTY_LIST = new AlwaysEmptyList();

    PathParsedStringStructure _parsedString;

    // The following fields are set after construction in this object
    // or via setContextNode
    PathNodes _runtimeNodes;                  // Nodes used when calculation is performed - may differ from MV nodes where Element Tests involved 
    PathNodes _mvNodes;                       // Mapping View Nodes

    private String        _errorMessage;
    private DadNode       _contextNode;
    private boolean _tooManyDotDotsForEnclosingPath;
    private Path          _enclosingPath;
    private Path          _absolutePath;
    private PathSpecificationResolver _resolver;
    private boolean       _isDadOnly;
    private boolean       _mvIncompatible;

    protected UnusableErrorState _unusableErrorState;




    public DadNode[] getNodes( short usage )
    {
        PathNodes pathNodes   = getPathNodesObject(usage);
        return pathNodes == null ? null : pathNodes._node;
    }

    private PathNodes getPathNodesObject( short usage )
    {
        // Every node accessor requires a prior setContextNode or setEnclosingPath. Nodeset usage
        // reads the runtime nodes; single-node usage reads the mapping-view nodes, which may be
        // null when incompatible.
        if (_contextNode == null)
            throw new IllegalStateException("setContextNode has not been called");
        if (usage == USAGE_TYPE_NODESET)
            return _runtimeNodes;
        checkUsage( usage ); 
        return _mvNodes;
    }

    public String[] getPositionSpecifiers( short usage )
    {
        PathNodes pathNodes   = getPathNodesObject(usage);
        return pathNodes == null ? null : pathNodes._positionSpecifier;
    } 

    public int[] getPathParsedStringNodeXref( short usage )
    {
        PathNodes pathNodes   = getPathNodesObject(usage);
        return pathNodes == null ? null : pathNodes._pssXref;
    }
    
    // Return the number of nodes in a successfully compiled path, or -1 if there are none
    public int getNodeCount( short usage ) 
    {
        // Returns -1 when the chosen node set was not built.
        PathNodes pathNodes   = getPathNodesObject(usage);
        return pathNodes == null ? -1 : pathNodes.getNodeCount();
    }
    
    public boolean isExpressible( short usage )
    {
        checkUsage( usage ); 
        // Nodeset usage is always expressible. Single-node usage is expressible only when the
        // mapping view could be built.
        if (usage == USAGE_TYPE_NODESET)
            return true;
        if (usage == USAGE_TYPE_SINGLE_NODE)
            return !_mvIncompatible;
        throw new ConfigDecodableDecoder.IllegalFieldValue( usage + " is not a valid usuage int for this path" );
    }
    
    public PathParsedStringStructure getParsedStringStructure() { return _parsedString; }
    public boolean isSingleNode()       { return getUsageType() == USAGE_TYPE_SINGLE_NODE; }
    public boolean isRepeatCount()      { return getUsageType() == USAGE_TYPE_REPEAT_COUNT; }
    public boolean isNodeSet()          { return getUsageType() == USAGE_TYPE_NODESET; }
    public boolean isAllRepetitions()   { return getUsageType() == USAGE_TYPE_ALL_REPETITIONS; }    
    public short getUsageType() 
    { 
        return _parsedString == null ? USAGE_TYPE_NOT_DETERMINED : _parsedString._usageType;
    }

    public int[] getRuntimeChildIndices() 
    { 
        return _runtimeNodes == null ? null : _runtimeNodes._childIndex;
    }
    public int[] getRuntimePositionSpecifiersAsInt() 
    {
        return _runtimeNodes._positionSpecifierInt;
    }

    public PathPredicateExpression getRuntimePositionComparisonExpression( int i )
    {
        assert _runtimeNodes != null; 
        return _runtimeNodes._positionPredicate != null ? _runtimeNodes._positionPredicate[i] : null;
    }
    public RuntimeVariableResolver.PositionSpecifierSemantics getPositionSpecifierSemantics() { return _runtimeNodes._positionSpecifierSemantics ; }
    public int getLastNonExactPositionSpecifier() { return _runtimeNodes._lastNonExactPositionSpecifier; }
    public int getLeadingDotDots()     
    { 
        return _parsedString == null ? -1 : _parsedString._leadingDotDots;
    }


//=========================  Construction   ======================================

    // Construct the path and, where available, the corresponding nodes
    // The evaluation will not take place until setContextNode is called, however
    // a syntax error message may be prepared in the meantime

    public Path( CharSequence value )
    {
        _parsedString = new PathParsedStringStructure( value );
        _errorMessage = _parsedString.getSyntaxError();
    }
    public Path( String value )
    {
        this( (CharSequence) value );
    }



//=========================  Stringification   ======================================

    public PathStringifier stringifier(short usage) { return new PathStringifier( this, usage ); }

    public void accumulateStringComponents( short usage, boolean abbreviate, boolean omitPositionSpecifiers, String defaultPositionSpecifier, List<DadNode> nodes, List<String> posnSpecs )
    {
        if (getAddressee() == null)
            throw new IllegalStateException( "Path has no addressee" );
        checkUsage( usage );
        if (!isExpressible(usage))
            throw new IllegalStateException( "Path is not expressible as " + usage );
        if (nodes == null)
            throw new IllegalArgumentException( "Must supply nodes list" );
        if (!omitPositionSpecifiers && posnSpecs == null)
            throw new IllegalArgumentException( "Must supply posnSpecs list unless omitPositionSpecifiers is true" );

        int elementCount = getNodeCount( usage );
        DadNode referenceNode = getContextNode( usage );
        DadNode[] node = getNodes( usage );
        String[] positionSpecifier = getPositionSpecifiers( usage );
                       
        buildStringRepresentation( abbreviate, omitPositionSpecifiers, defaultPositionSpecifier,
                                   _parsedString._leadingDotDots,
                                   elementCount, referenceNode, node, positionSpecifier, getUsageType(),
                                   new NodesAndPosnSpecsListsAccumulator( nodes, posnSpecs ) );
    }
    public void accumulateStringComponents( short usage, boolean abbreviate, boolean omitPositionSpecifiers, String defaultPositionSpecifier, List<String> nodeNames, List<String> substitutions, List<String> typeOverrides  )
    {
        if (getAddressee() == null)
            throw new IllegalStateException( "Path has no addressee" );
        checkUsage( usage );
        if (!isExpressible(usage))
            throw new IllegalStateException( "Path is not expressible as " + usage );

        int elementCount = getNodeCount( usage );
        DadNode referenceNode = getContextNode( usage );
        DadNode[] node = getNodes( usage );
        String[] positionSpecifier = getPositionSpecifiers( usage );
                       
        buildStringRepresentation( abbreviate, omitPositionSpecifiers, defaultPositionSpecifier,
                                   _parsedString._leadingDotDots,
                                   elementCount, referenceNode, node, positionSpecifier, getUsageType(),
                                   new NodeNamesAndElementTestsAccumulator( nodeNames, substitutions, typeOverrides ) );
    }

    /**
     * Builds a runtime path from the names and optional element tests. It returns the mapping-view
     * nodes, or null when the mapping view cannot be built or reaches a different addressee.
     */
    public static DadNode[] makeMappingPathNodes( DadNode context, List<String> runtimeNodeNames, List<String> subsitutions, List<String> typeOverrides  )
    {
        PathParsedStringStructure ppss = new PathParsedStringStructure();
        int size = runtimeNodeNames.size();
        ppss._sNodeCount = size;
        ppss._sNodeName = new OffsetCharSequence[size];
        // Substitutions and type overrides must be given together; each one, when present, must
        // match the name count.
        if ( (subsitutions==null) != (typeOverrides==null) )
            throw new IllegalArgumentException( "Substitutions and Type Overrides lists must have the same size" );
        if (subsitutions != null)
        {
            if (subsitutions.size() != size)
                throw new IllegalArgumentException( "Node Name and Substitutions lists must have the same size" );
            if (typeOverrides.size() != size)
                throw new IllegalArgumentException( "Node Name and Type Overrides lists must have the same size" );
            ppss._sElementTest = new PathElementTest[size];
        }
        
        for (int i = 0; i < size; i++)
        {
            ppss._sNodeName[i] = OffsetCharSequence.asAdjustedString( runtimeNodeNames.get(i), 0 );
            if (subsitutions != null)
                ppss._sElementTest[i] = PathElementTest.makePathElementTest( subsitutions.get(i), typeOverrides.get(i) );
        }
        PathNodes runtimeNodes = new PathNodes();
        runtimeNodes.resolveRuntimeNodes( ppss, context, null, true, null  );
        if (runtimeNodes._involvesElementTests)
        {
            PathNodes mvNodes = new PathNodes();
            List<DadNode> mvDadNodeList = new ArrayList<>();
            // The mapping-view list is filled by getEquivalentMappingNodes. Its last entry is
            // compared as the addressee.
            mvNodes.getEquivalentMappingNodes( runtimeNodes, mvDadNodeList, ALWAYS_EMPTY_LIST  );
            if (mvNodes._errorMessage != null)
                return null;
            DadNode mvAddressee = mvDadNodeList.get( mvDadNodeList.size()-1 );
            if (! addresseesAgree( runtimeNodes.getAddressee(), mvAddressee ))
                return null;
            // The first entry is removed, so the returned array holds only the steps that follow
            // it.
            mvDadNodeList.remove(0);
            return mvDadNodeList.toArray(new DadNode[mvDadNodeList.size()]);
        }
        // Without element tests, the runtime nodes already serve as the mapping nodes.
        return runtimeNodes._node;
    }
    public static List<DadNode> makeMappingPathNodes( DadNode context, DadNode[] runtimeNodes )
    {
        List<DadNode> list = new ArrayList<>();
        PathNodes rtNodes = new PathNodes();
        rtNodes._context = context;
        rtNodes._node = runtimeNodes;
        PathNodes mvNodes = new PathNodes();
        mvNodes.getEquivalentMappingNodes( rtNodes, list, ALWAYS_EMPTY_LIST  );
        if (mvNodes._errorMessage != null)
            return null;
        DadNode mvAddressee = list.get( list.size()-1 );
        // With no runtime nodes, the path addresses its own context, so the context is what must
        // agree.
        DadNode rtAddressee = runtimeNodes.length == 0 ? context : runtimeNodes[runtimeNodes.length-1];
        if (! addresseesAgree( rtAddressee, mvAddressee ))
            return null;
        list.remove(0);
        return list;
    }

    /**
     * Walks the nodes from offset to elementCount and hands each one, with its position specifier,
     * to the accumulator. When abbreviation is allowed, it may skip runs of intermediate nodes.
     */
    static void buildStringRepresentation( boolean abbreviate, boolean omitPositionSpecifiers, String defaultPositionSpecifier,
                                           int offset, int elementCount, DadNode referenceNode,
                                           DadNode[] node, String[] positionSpecifier, short usageType,
                                           StringRepresentationAccumulator accumulator )
    {
        /*
         * An abbreviation is only accepted when resolving the shortened names from the
         * last DOM node reaches the same addressee.
         */
        int lastDomNodeIdx;
        DadNode lastDomNode;

        boolean canAbbreviate;

        // The reference node decides whether abbreviation can start at once. For other schema
        // equivalents, lastDomNode stays null until a node with schema equivalent 0 is reached, so
        // nothing is abbreviated before that point.
        int tse = referenceNode.getSchemaEquivalentAsInt();

        if (tse==SchemaEquivalent.ELEMENT || tse==SchemaEquivalent.TYPE)
        {
            lastDomNode = referenceNode;
            // lastDomNodeIdx is one before the offset so that the names from lastDomNodeIdx+1
            // onwards are exactly those already emitted, which is none yet.
            lastDomNodeIdx = offset-1;
            canAbbreviate = abbreviate;
        }
        else
        {
            lastDomNode = null;
            // -2 marks "no DOM node seen yet". It is never used for indexing while lastDomNode is
            // null, because canAbbreviate is false.
            lastDomNodeIdx = -2;
            canAbbreviate = false;
        }


        // Holds the index of the last node handed to the accumulator. Together with lastDomNodeIdx
        // it gives the names that the abbreviation check must replay.
        int lastIdxInStringBuff = offset-1;  /* We've included all nodes up to the offset */
        // main loop
        for (int i = offset; i < elementCount; i++)
        {
            if (node[i].getSchemaEquivalentAsInt() == SchemaEquivalent.ELEMENT)
                canAbbreviate = abbreviate;
            else if (( node[i] instanceof ViewOnlyDadNode ) && ( (ViewOnlyDadNode)node[i]).representsRuntimeOverride() )
                canAbbreviate = abbreviate;
            else if (canAbbreviate && (lastDomNode != null) )
            {
                // j keeps the starting index so the skip can be undone if the shortened path
                // resolves elsewhere.
                int j = i;
                // Stops at elementCount-1, so the final node is never skipped and is always
                // emitted.
                for ( ; i < elementCount-1; i++)
                {
                    tse = node[i].getSchemaEquivalentAsInt();
                    if ( tse==SchemaEquivalent.ELEMENT || tse==SchemaEquivalent.WILDCARD )
                        break;   // Can't abbreviate past nodes of these schema equivalents
                    if ( node[i].getMaxOccurs().isRepeating() )
                        break;   // Can't abbreviate path if next node is repeating
                    if ( (node[i] instanceof ViewOnlyDadNode) && ( (ViewOnlyDadNode)node[i]).representsRuntimeOverride() )
                        break;   // Can't abbreviate through artificially inserted runtime overrides!
                }
                // i > j means at least one node would be left out of the string, so the shortened
                // form has to be proved first.
                if (i > j)
                {
                    // Build a subset to check that the abbreviation resolves to the same node
                    PathParsedStringStructure ssubset = new PathParsedStringStructure();
                    // The subset is the names emitted since the last DOM node plus node[i]. For
                    // example, lastDomNodeIdx=2 and lastIdxInStringBuff=4 give 3 entries: nodes 3
                    // and 4, then node[i].
                    ssubset._sNodeCount = lastIdxInStringBuff - lastDomNodeIdx + 1;
                    ssubset._sNodeName = new OffsetCharSequence[ssubset._sNodeCount];
                    int sIdx = 0;
                    for (int k = lastDomNodeIdx+1; k <= lastIdxInStringBuff; k++)
                        ssubset._sNodeName[sIdx++] = OffsetCharSequence.asAdjustedString( node[k].getName().toString(), 0 );
                    ssubset._sNodeName[sIdx] = OffsetCharSequence.asAdjustedString( node[i].getName().toString(), 0 );
                    PathNodes nsubset = new PathNodes();
                    // The subset is resolved from lastDomNode as a DAD-only path with no resolver.
                    // If it reaches node[i], the abbreviated text reads back to the same node.
                    nsubset.resolveRuntimeNodes( ssubset , lastDomNode, null, true, null  );
                    canAbbreviate = addresseesAgree( nsubset.getAddressee(), node[i] );
                    if (!canAbbreviate)
                        i = j;  // restore the starting index
                }
            }

            DadNode thisNode = node[i];
            String poss;
            // For nodeset and repeat-count usage, the final step gets no specifier of its own,
            // because the trailing [] or [#] suffix takes its place.
            boolean specialFinalPosnSpec = (i == elementCount -1) && (usageType == USAGE_TYPE_NODESET || usageType == USAGE_TYPE_REPEAT_COUNT);
            if (omitPositionSpecifiers || specialFinalPosnSpec)
                poss = null;
            else
                poss = ( ( positionSpecifier == null || positionSpecifier[i] == null ) ? defaultPositionSpecifier
                                : ( POSN_PLACEHOLDER_STRING.equals( positionSpecifier[i] ) && defaultPositionSpecifier != null
                                           ? defaultPositionSpecifier : positionSpecifier[i] ) );

            accumulator.stringify( poss, thisNode );

            lastIdxInStringBuff = i;
            // Only nodes with schema equivalent 0 become new abbreviation anchors. Later subset
            // checks start from the most recent one.
            if (thisNode.getSchemaEquivalentAsInt() == SchemaEquivalent.ELEMENT)
            {
                lastDomNode = thisNode;
                lastDomNodeIdx = i;
                if ( lastDomNode instanceof ViewOnlyDadNode )
                {
                    // Runtime overridden nodes are treated as simple for Abbreviation purposes!!
                    ViewOnlyDadNode vc = (ViewOnlyDadNode) lastDomNode;
                    if (vc.representsRuntimeOverride())
                        lastDomNode = vc.getRuntimeParentOverride( lastDomNode );
                }                 
            }
        }

        // The suffix is added after the loop so the accumulator can replace the entry it made for
        // the final node.
        if (usageType == USAGE_TYPE_REPEAT_COUNT)
            accumulator.trailingPosnSuffix( REPEATCOUNT_SUFFIX );
        else if (usageType == USAGE_TYPE_NODESET)
            accumulator.trailingPosnSuffix( NODESET_SUFFIX );
    }

    @Override
    public String toString()
    {
        return _parsedString.toString();
    }

    public boolean involvesElementTests()
    {
        if ( _runtimeNodes== null ) 
            return false;  // which is the case if the path has not been evaluated
        
        return _runtimeNodes._involvesElementTests;
    }

    public DadNode getAddressee()
    {
        if ( _runtimeNodes== null ) 
            return null;  // which is the case if the path has not been evaluated
        
        return _runtimeNodes.getAddressee();
    }

    public DadNode getContextNode() { return _contextNode; }
    public PathSpecificationResolver getResolver() { return _resolver; }

    public DadNode getContextNode( short usage )
    {
        if (usage == USAGE_TYPE_NODESET)
            return _runtimeNodes == null ? _contextNode : _runtimeNodes._context;
        checkUsage( usage ); 
        return _mvNodes == null ? _contextNode : _mvNodes._context;
    }

    /**
     * Associate this object with an enclosing path.
     * The context node of THIS path becomes the addressee of the (possibly shortened by
     * leading dot dots) absolute enclosing path, and an absolute path is built for THIS object.
     * <p>
     * Beware that any change to the context node of a path that already has
     * an enclosing path will wipe out the separately set enclosing path.
     * <p>
     * If THIS path has more leading dot dots than the enclosing path has steps, an error
     * message is set on THIS object.
     *
     * @param enclosingPath the path of the structure segment enclosing the structure segment of THIS object
     * @param resolver the resolver to be used for the runtime resolution of THIS path
     *
     * @throws IllegalArgumentException if the enclosingPath is null
     */
    public void setEnclosingPath( Path enclosingPath, PathSpecificationResolver resolver )
    {
        setEnclosingPathPrivate( enclosingPath, -1, resolver );
    }

    /**
     * Associate this object with an enclosing path, but only using the first steps up to and including
     * the specified offset into the steps.
     *
     * @param enclosingPath the path of the structure segment enclosing the structure segment of THIS object
     * @param offset the offset into the steps of the enclosing path
     * @param resolver the resolver to be used for the runtime resolution of THIS path
     *
     * @throws IllegalArgumentException if the enclosingPath is null, or if the offset is negative or too large
     */
    public void setEnclosingPath( Path enclosingPath, int offset, PathSpecificationResolver resolver )
    {
        if (offset < 0)
            throw new IllegalArgumentException( "offset cannot be negative" );
        setEnclosingPathPrivate( enclosingPath, offset, resolver );
    }
    private void setEnclosingPathPrivate( Path enclosingPath, int offset, PathSpecificationResolver resolver )
    {
        if (enclosingPath == null)
            throw new IllegalArgumentException( "enclosing path cannot be null" );

        int sNodeCount = enclosingPath._parsedString._sNodeCount;

        if (offset >= sNodeCount)
            throw new IllegalArgumentException( "offset cannot be greater than " + sNodeCount );

        _resolver = resolver;
        _tooManyDotDotsForEnclosingPath = false;
        Path absoluteEnclosingPath = enclosingPath.getAbsolutePath();

        // The whole enclosing path can be used as is only with no leading ".." and when it is not
        // cut short. An offset of -1, or the final step, means the full path.
        if ( _parsedString._leadingDotDots == 0 && ( offset < 0 || offset == sNodeCount-1 ) )
            _enclosingPath = absoluteEnclosingPath;
        else
        {
            // The chosen step is moved onto the absolute enclosing path, which may have more steps.
            int offsetToUse = ((offset < 0) ? sNodeCount-1 : offset)
                              + absoluteEnclosingPath._parsedString._sNodeCount - sNodeCount
                              - _parsedString._leadingDotDots;
            // Each leading ".." drops one step, so at least one step must remain. This sets an
            // error flag that evaluate reports instead of throwing.
            if ( offsetToUse < 0 )
            {
                _tooManyDotDotsForEnclosingPath = true;
                _enclosingPath = absoluteEnclosingPath;
            }
            else
            {
                // For example, 5 enclosing steps, offset -1 and 2 leading ".." give 4-2 = 2, so
                // steps 0 to 2 are kept.

                _enclosingPath = makePartialEnclosingPath( absoluteEnclosingPath._parsedString, offsetToUse, absoluteEnclosingPath._contextNode, absoluteEnclosingPath._resolver, null );
            }
        }

        // The context must be set before evaluate runs. The absolute path is built only after
        // evaluation, from the enclosing path's text.
        _contextNode = _enclosingPath.getAddressee();
        evaluate();
        // Build the absolute path from the enclosing path string and this path's expression
        String es = _enclosingPath.toString();
        CharSequence rs = _parsedString._pathExpression;
        _absolutePath = new Path( es + '/' + rs ); 
        // The absolute path resolves from the outermost context, so it covers both the enclosing
        // steps and this path.
        _absolutePath.setContextNodeForDadOnlyPath( absoluteEnclosingPath._contextNode );
    }

    /**
     * Builds a path from steps 0 to offset of the parsed string. When an outer enclosing path is
     * given, that path's text is prefixed and its context is used.
     */
    static Path makePartialEnclosingPath( PathParsedStringStructure ppss, int offset, DadNode context, PathSpecificationResolver resolver, Path outerEnclosingPath )
    {
        String subset = ppss.toString( 0, offset );
        Path p;
        if ( outerEnclosingPath != null )
        {
            String ees = outerEnclosingPath.toString();
            String s =              ees          + '/' +                subset ;
            p = new Path( s );
            p.setContextNodeForDadOnlyPath( outerEnclosingPath._contextNode );
        }
        else
        {
            p = new Path( subset );
            p.setContextNodeForDadOnlyPath( context );
        }
        p._resolver = resolver;
        return p;
    }


//=========================  Runtime Functionality   ==================================

    public void setContextNode(DadNode contextNode, PathSpecificationResolver resolver)
    {
        _contextNode = contextNode;
        _resolver = resolver;
        // A direct context replaces any enclosing-path association, so the enclosing path and
        // absolute path are cleared here.
        _enclosingPath = null;
        _absolutePath = null;
        _tooManyDotDotsForEnclosingPath = false;
        evaluate();
    }

    public void setContextNode(DadNode contextNode)
    {
        setContextNode( contextNode, null );
    }

    /**
     * Set the context node for a path that is resolved against the DAD only, without a resolver.
     */
    public void setContextNodeForDadOnlyPath(DadNode contextNode)
    {
        // The flag is set before setContextNode, because evaluate reads it during that call.
        _isDadOnly = true;
        setContextNode( contextNode );
    }

    public Path getEnclosingPath()
    {
        return _enclosingPath;
    }

    /**
     * Return the absolute path built by the last call to setEnclosingPath.
     * <p>
     * In the event that no enclosing path has been used, THIS object will be returned
     */
    public Path getAbsolutePath()
    {
        return _absolutePath == null ? this : _absolutePath;
    }

    public boolean isDadOnly()
    {
        return _isDadOnly;
    }


//=========================  Runtime Functionality   ==================================

    // Adjust a path string so that it addresses the whole nodeset

    public static String adjustPathForNodeset(String pathString)
    {
        // Blank strings and strings ending with the "- Please Specify -" prompt are returned
        // unchanged.
        if (StringValidation.isSpecifiedAndNotWhitespace( pathString ) && !pathString.endsWith( "- Please Specify -" ))
        {
            String nodesetString = pathString;

            int len = nodesetString.length();
            if (len > 0)
            {
                // An existing bracketed specifier is replaced. For example, "a/b[2]" becomes
                // "a/b[]" and "a/b" becomes "a/b[]". A string ending in "/" is left alone.
                if (nodesetString.charAt( len - 1 ) == ']')
                {
                    int openBracket = nodesetString.lastIndexOf( '[' );
                    if (openBracket < 0) return nodesetString;
                    nodesetString = nodesetString.substring( 0, openBracket );
                }
                else if (nodesetString.charAt( len - 1 ) == '/')
                    return nodesetString;
    
            }
            nodesetString = nodesetString + NODESET_SUFFIX;
            return nodesetString;
        }
        return pathString;
    }


//=========================  Internal Functionality   =================================

    private void checkUsage( short usage ) throws IllegalArgumentException
    {
        if (usage == USAGE_TYPE_NODESET)
        {
            return;
        }
        if (usage != USAGE_TYPE_SINGLE_NODE)
        {
            throw new IllegalArgumentException( usage + "" );
        }
        // Mapping-view nodes are built lazily on first single-node use. Once _mvIncompatible is
        // set, the build is never tried again.
        if (!_mvIncompatible && _mvNodes == null)
            buildMappingViewArrays();
    }
    private void buildMappingViewArrays()
    {
        // Without element tests, the mapping view shares the runtime nodes object.
        if ( !involvesElementTests() || _runtimeNodes == null)
        {
            _mvNodes = _runtimeNodes;
            return;
        }

        if (_runtimeNodes._elementTestError)
        {
            _mvIncompatible = true;
            return;
        }

        PathNodes nodes = new PathNodes( );
        nodes.buildMappingNodes( this );
        if (nodes._errorMessage != null)
        {
            _mvIncompatible = true;
            return;
        }
        _mvNodes = nodes;
        return;
    }


    private void evaluate()
    {
        // Both node sets are reset first, so an earlier evaluation never survives a failed one.
        _mvNodes = null;
        _mvIncompatible = false;
        _runtimeNodes = null;
   
        // A step syntax error keeps the message set in the constructor, and nothing is resolved.
        if (_parsedString._pathStepsSyntaxError != null)
        {
            return;
        }

        if (_contextNode==null)
        {
            _errorMessage = "Path context is null";
            return;
        }
        _errorMessage = null;

        _runtimeNodes = new PathNodes( );

        if (_tooManyDotDotsForEnclosingPath)
        {
            _errorMessage = PathParsedStringStructure.combineMessageAndOffset( "More .. than there are parent levels", _parsedString._sNodeName[0].getAdjustedOffset(0) );
            return;
        }
        
        _runtimeNodes.resolveRuntimeNodes( _parsedString, _contextNode, _resolver, _isDadOnly, _enclosingPath == null ? null : _enclosingPath.getAbsolutePath() );

        if (_runtimeNodes._errorMessage != null) 
            _errorMessage = _runtimeNodes._errorMessage;

        // A position-specifier syntax error is reported only when resolution produced no error.
        if (_errorMessage == null && _parsedString._posnSpecsSyntaxError != null)
            _errorMessage = _parsedString._posnSpecsSyntaxError;
    }

    @Override
    public void setUnusable(String message, Object scope)
    {
        if (_unusableErrorState == null) 
        {
            _unusableErrorState = new UnusableErrorState(); 
        }
        _unusableErrorState.setUnusable(message, scope);
                
    }

    @Override
    public void setUsable(Object scope)
    {
        if (_unusableErrorState != null)
        {
            _unusableErrorState.setUsable(scope);
        }
        
    }

    @Override
    public void setUnusable(String message)
    {
        setUnusable(message, "DEFAULT");
        
    }

    @Override
    public void setUsable()
    {
        setUsable("DEFAULT");
        
    }

    @Override
    public boolean isUnusable()
    {
        return _unusableErrorState != null && _unusableErrorState.isUnusable();
    }

    /**
     * Can be used to check for basic syntactic errors of the path string.
     *
     * @return the parsing message associated with the pathstring, or null if no errors at this stage
     */
    public String getSyntaxValidationMessage()
    {
        return _parsedString.getSyntaxError();
    }

    public boolean hasPathStepsSyntaxError()
    {
        return _parsedString._pathStepsSyntaxError != null;
    }

    @Override
    public boolean isValid()
    {
        return _errorMessage == null && !isUnusable() ;
    }


    @Override
    public String getValidationMessage()
    {
        // An unusable state takes priority over the evaluation message.
        return isUnusable() ? _unusableErrorState.getErrorMessage() :  _errorMessage ;
    }

    /**
     * Only an existing message can be replaced; this method can neither clear one nor create one.
     */
    public void tweakErrorMessage(String newErrorMessage)
    {
        if (_errorMessage == null)
        {
            throw new IllegalStateException( "Cannot tweak error message when not already set" );
        }

        if (newErrorMessage == null)
        {
            throw new IllegalStateException( "Cannot remove an error message through this method" );
        }

        _errorMessage = newErrorMessage;
    }

    /**
     * Removes the first step in THIS path and returns the resulting path string
     */
    public String shiftLeft()
    {
        return _parsedString.shiftLeft();
    }

    /**
     * Adds the context node as a new step at the start of THIS path and returns the resulting path string
     */
    public String shiftRight()
    {
        if (_contextNode == null) throw new IllegalStateException( "Must have a context node" );
        return _parsedString.shiftRight( _contextNode.getName().toString() );
    }

    /**
     * Provide a new Path instance, based on the subPath of this path, starting from the offset.
     * The context node of the new object will be the node indicated by the offset.
     * This new Path can then be isCompatible checked against the subPath of source
     *
     * @param offset the offset in the target steps (1=first child etc)
     * @param usage the usage of THIS path
     *
     * @throws IllegalArgumentException if the offset is outside the usage of this path
     */
    public Path subPath(int offset, short usage)
    {
        if (offset < 1) 
            throw new IllegalArgumentException( "offset must be positive" );

        int nodeCount = getNodeCount(usage);
        if (nodeCount < 0)
            throw new IllegalStateException( "Path has not been resolved" );

        if (offset > nodeCount) 
            throw new IllegalArgumentException( "offset must be less than node count (" + nodeCount + ")" );
        
        // At the final node, only single-node usage is allowed, because otherwise only the bare
        // suffix would remain.
        if (offset==nodeCount && !isSingleNode())
            throw new IllegalArgumentException("subPath not expressible as just [] or [#]");

        String s = stringifier(usage)
                     .abbreviated()
                     .withOffset( offset )
                     .toString();

        Path subPath = new Path( s );
        // Offset 1 makes the first node the new context. The string from the stringifier already
        // starts after that node.
        DadNode contextNode = getNodes(usage)[offset-1];

        if (_isDadOnly)
            subPath.setContextNodeForDadOnlyPath( contextNode );
        else
            subPath.setContextNode( contextNode, _resolver );

        return subPath;
    }

    /**
     * Determine if that part of yourPath that follows the offset addresses the same
     * nodes as THIS path, with compatible context nodes.
     *
     * @param yourPath the path to be checked for compatibility with this
     * @param offset the number of leading nodes of yourPath to skip (0 means none)
     * @param asDestination passed on to the context compatibility check
     * @return true if that part of your path is compatible with this, false otherwise
     */
    public boolean isCompatible( Path yourPath, int offset, boolean asDestination )
    {
        short usage = Path.USAGE_TYPE_SINGLE_NODE;
        // Sizes count the context plus the nodes. For example, yourPath with 5 nodes and offset 2
        // gives 4, which matches this path only if it has 3 nodes.
        int yourSize = 1 + yourPath.getNodeCount(usage)-offset;
        if (yourSize < 1) return false;
        int mySize = 1 + getNodeCount(usage);
        if (mySize != yourSize) return false;
        
        DadNode[] yourNodes = yourPath.getNodes(usage);
        DadNode[] myNodes   = getNodes(usage);
        // With offset 0 your context is compared; otherwise the node just before the offset stands
        // in as the context.
        DadNode yourContext = offset==0 ? yourPath.getContextNode(usage) : yourNodes[offset-1];
        if (!DadNodeUtils.isCompatibleContext( getContextNode(usage), yourContext, asDestination )) return false;

        for (int i = 0; i < mySize-1; i++)
            if (myNodes[i] != yourNodes[offset + i]) return false;

        return true;
    }

    /**
     * Determine if THIS path is compiled to the same nodes (but possibly with different abbreviation) as the other path
     * @param otherPath the path to be checked
     */
    public boolean specifiesSameNodes( Path otherPath )
    {
        short usage = Path.USAGE_TYPE_SINGLE_NODE;
        int yourSize = otherPath.getNodeCount(usage); 
        int mySize = getNodeCount(usage);
        if (mySize != yourSize) return false;
        // The contexts must be the same instance. This also covers unresolved paths, where both
        // counts are -1.
        if ( getContextNode(usage) != otherPath.getContextNode(usage) ) return false;

        DadNode[] yourNodes = otherPath.getNodes(usage);
        DadNode[] myNodes   = getNodes(usage);

        for (int i = 0; i < mySize; i++)  
            if (myNodes[i] != yourNodes[i]) return false;

        return true;
    }

    static boolean addresseesAgree( DadNode addressee1, DadNode addressee2 )
    {
        assert !(addressee1 instanceof ViewOnlyDadNode);

        // Two null addressees agree; a single null never does.
        if (addressee1 == null || addressee2 == null)
            return (addressee1 == null && addressee2 == null);

        // A view-only addressee is mapped through its runtime parent override for the overridden
        // node's base before the comparison.
        if ( addressee2 instanceof ViewOnlyDadNode && (addressee1 instanceof OverriddenDadNode) )
        {
            DadNode base = ( (OverriddenDadNode) addressee1 ).getBaseNode();
            addressee2 = ( (ViewOnlyDadNode) addressee2 ).getRuntimeParentOverride( base );
        }
        return addressee1.equals( addressee2 );
    }

    // Used with buildStringRepresentation() to build lists of nodes and posn specifiers
    interface StringRepresentationAccumulator
    {
        void stringify( String poss, DadNode thisNode ); 
        void trailingPosnSuffix( String posnSuffix );
    }

    private static class NodesAndPosnSpecsListsAccumulator implements StringRepresentationAccumulator
    {
        private final List<DadNode> _nodes;
        private final List<String>  _posnSpecs;
        NodesAndPosnSpecsListsAccumulator( List<DadNode> nodes, List<String> posnSpecs )
        {
            _nodes = nodes;
            _posnSpecs = posnSpecs;
        }

        @Override
        public void stringify( String poss, DadNode thisNode )
        {
            _nodes.add( thisNode );
            if ( _posnSpecs != null )
            {
                if ( thisNode.getMaxOccurs().isRepeating() )
                    _posnSpecs.add( poss );
                else
                    _posnSpecs.add( null );  // non-repeating nodes carry no position specifier
            }
        }

        @Override
        public void trailingPosnSuffix( String posnSuffix )
        {
            if ( _posnSpecs != null )
            {
                // Drops the entry just added for the final node. The suffix marker then takes that
                // position, so the list length still equals the node count.
                _posnSpecs.remove(_posnSpecs.size()-1); // replaced by the entry for the suffix
                if (NODESET_SUFFIX.equals( posnSuffix ) )
                    _posnSpecs.add("");
                else if (REPEATCOUNT_SUFFIX.equals( posnSuffix ) )
                    _posnSpecs.add( REPEATCOUNT_INDICATOR );
                else
                    throw new IllegalArgumentException( "Unexpected posnSuffix " + posnSuffix );
            }
        }
    }

    private static class NodeNamesAndElementTestsAccumulator implements StringRepresentationAccumulator
    {
        private final List<String> _nodeNames;
        private final List<String> _substitutions;
        private final List<String> _typeOverrides;

        NodeNamesAndElementTestsAccumulator( List<String> nodeNames, List<String> substitutions, List<String> typeOverrides )
        {
            _nodeNames = nodeNames;
            _substitutions = substitutions;
            _typeOverrides = typeOverrides;
        }

        @Override
        public void stringify( String poss, DadNode thisNode )
        {
            _nodeNames.add( thisNode.getName().toString() );
            // When substitutions are wanted, both substitution lists receive one entry per node,
            // with null for a node that is not overridden, so all three lists stay parallel.
            if (thisNode instanceof OverriddenDadNode)
            {
                // An overridden node needs both lists. Without them, the override data would be
                // lost silently.
                if (_substitutions == null || _typeOverrides == null)
                    throw new IllegalStateException( "override encountered when constructor did not specify non-null lists" );
                OverriddenDadNode odn = (OverriddenDadNode) thisNode;
                _typeOverrides.add( DadNodeUtils.getOverridingTypeName( odn ) );
                _substitutions.add( DadNodeUtils.getSubstitutedElementName( odn ) );
            }
            else if (_substitutions!=null)
            {
                _typeOverrides.add( null );
                _substitutions.add( null );
            }
        }

        @Override
        public void trailingPosnSuffix( String posnSuffix )
        {
        }
    }

}
