package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.dad.simpletypes.PathPredicateExpression;
import com.zenvavio.transformer.mompath.AlwaysAbsentMomPath;
import com.zenvavio.transformer.mompath.WithNodeSetContext;
import com.zenvavio.transformer.mompath.WithNodeSetPlaceholderContext;
import com.zenvavio.transformer.mompath.WithSingleNodeContext;
import com.zenvavio.transformer.mompath.WithSingleNodePlaceholderContext;
import com.zenvavio.transformer.mompath.ZeroLengthWithNodeSetContext;
import com.zenvavio.transformer.mompath.ZeroLengthWithNodeSetPlaceholderContext;
import com.zenvavio.transformer.mompath.ZeroLengthWithSingleNodeContext;
import com.zenvavio.transformer.mompath.ZeroLengthWithSingleNodePlaceholderContext;

/**
 * <p>Title: MomPathFactory.java</p>
 * <p>Description: The superclass of a set of factories which allow
 * a MomPath to be created for a specified context.</p>
 */
public abstract class MomPathFactory {
   /** The DAD path this factory was built from; null for the self reference factories */
   public Path _dadPath;

   /** The USAGE type; w.r.t. a specified context root, is the path "ZERO_LENGTH",
    * "DEFINITE", i.e. will it find a single node (no position specs, no cases
    * where a single position specifier can find 2 nodes) or "COLLECTION" */
   public short _usageType;

   /** Number of nodes in this path */
   public int _nodeCount;

   /** Array of DadNodes - corresponding to the path - first node is the context node, or null */
   public DadNode[] _dadNodes;

   /** Array of child indices - corresponding to the path */
   public int[] _childIndex;

   /** Array of positionSpecifiers - absolute typesafe enum value */
   protected int[] _positionSpecifierInt;

   /** Array of positionSpecifiers - strings for NAME or VARIABLE cases */
   protected String[] _positionSpecifierString;

   /** If non zero this is the number of leading '..' in the src/trg path */
   public int _leadingDotDots;

   /** Step number in the path at which creation (on the runtime tree) starts - 0 if all nodes
    * exist on the runtime tree  */
   public int _firstCreationStep;

   /** The semantics of the path as a whole */
   public RuntimeVariableResolver.PositionSpecifierSemantics _semantics;

   /** Construct and return an appropriate MomPathFactory for the given DAD and type
    * of context. The MomPathFactory can be used to construct and return MomPaths
    * appropriate to the DAD and the contextObject
    * @param dadPath Path for which to construct a MomPathFactory; if null the
    * MomPathFactory built is appropriate for path ".". 
    * @return A MomPathFactory that can be used to construct MomPaths from a specific contextObject
    */
   public static MomPathFactory makeFactory(Path dadPath) {
      // Delegates with context position specifier -9 and no specifier object, so the factory
      // expects a single node context.
      return makeFactory(dadPath, RuntimeVariableResolver.POS_OMITTED, null);
   }

   /**
    * Builds the factory for a path and a context position specifier; -3 needs a String, -4, -32
    * and -33 need a PathPredicateExpression, and any other value must come with null.
    */
   public static MomPathFactory makeFactory(Path dadPath, int contextPosnSpecAsInt, Object contextPosnSpec) {
      MomPathFactory factory;
      // check inputs for sense
      switch (contextPosnSpecAsInt) {
         case RuntimeVariableResolver.POS_VARIABLE:
            if (!(contextPosnSpec instanceof String)) {
               throw new IllegalArgumentException("if context is VARIABLE a variable name must be specified");
            }
            break;
         case RuntimeVariableResolver.POS_ABSOLUTE_PATH:
         case RuntimeVariableResolver.POS_COMPARISON:
         case RuntimeVariableResolver.POS_PRESENT:
            if (!(contextPosnSpec instanceof PathPredicateExpression)) {
               throw new IllegalArgumentException("if context is COMPARISON a PCE must be specified");
            }
            break;
         default:
            if (contextPosnSpec != null) {
               throw new IllegalArgumentException("if context is "+contextPosnSpecAsInt+" a posn spec cannot be specified");
            }
            break;
      }
      // A null path counts as zero length, as does a path with no nodes at Path.USAGE_TYPE_NODESET.
      boolean isZeroLength = (dadPath == null) ? true : (dadPath.getNodeCount(Path.USAGE_TYPE_NODESET) == 0);

      if (isZeroLength) {
         switch (contextPosnSpecAsInt) {
            case RuntimeVariableResolver.POS_OMITTED:
               if (dadPath == null) {
                  // Only a null path reuses the shared self reference constant; a zero length
                  // non-null path still gets its own factory so its _dadPath is kept.
                  factory = SELF_REFERENCE_MOMPATH;
               } else {
                  factory = new ForZeroLengthWithSingleNodeContext(dadPath);
               }
               break;
            case RuntimeVariableResolver.POS_REPEAT_COUNT:
            case RuntimeVariableResolver.POS_NODESET:
               if (dadPath == null) {
                  factory = SELF_REFERENCE_NODESET_MOMPATH;
               } else {
                  factory = new ForZeroLengthAsNodeSet(dadPath);
               }
               break;
            default:
               // The zero length node set factory is built with the given path; only a null path
               // takes the one-step self reference layout and leaves _dadPath null.
               factory = new ForZeroLengthWithNodeSetContext(dadPath, contextPosnSpecAsInt, contextPosnSpec);
               break;
         }
      } else {
         // For a non-empty path, -9 selects a single node context; every other value selects a
         // node set context.
         if (contextPosnSpecAsInt == RuntimeVariableResolver.POS_OMITTED) {
            factory = new ForSingleNodeContext(dadPath);
         } else {
            factory = new ForNodeSetContext(dadPath, contextPosnSpecAsInt, contextPosnSpec);
         }
      }
      return factory;
   }

   /** Make a MomPath derived from this Factory; which can be used to obtain a MomNode from the given
    * context Object or contents of a placeholder; if the context is null a MomPath that will always
    * return absent is output
    * @param contextObject The context from which to resolve this path
    * @return a MomPath that can be used to obtain a MomNode from the given contextObject
    */
   public AbstractMomPath makeMomPath(Object contextObject, RuntimeVariableResolver rvr) {
      // A null context never reaches the subclasses; it always yields the shared always-absent
      // MomPath.
      if (contextObject == null) {
         return AlwaysAbsentMomPath.getInstance();
      } else {
         return makeMomPathForContext(contextObject, rvr);
      }
   }

   /**
    * Subclasses map the context object to a concrete MomPath and throw IllegalArgumentException
    * for context types they do not accept.
    */
   protected abstract AbstractMomPath makeMomPathForContext(Object contextObject, RuntimeVariableResolver rvr);

   /** Initialise a MomPathFactory from the DadPath provided; if that is null a single step
    * self reference is set up
    * */
   protected MomPathFactory(Path dadPath) {
      if (dadPath != null) {
         initFromPath(dadPath);
      } else {
         // With no path, a single step 0 is set up for the context itself, with specifier -9 and
         // EXACT semantics; _dadPath stays null.
         _nodeCount = 1;
         _dadNodes = new DadNode[1];
         _childIndex = new int[1];
         _positionSpecifierInt = new int[1];
         _positionSpecifierString = new String[1];
         _positionSpecifierInt[0] = -9;
         _semantics = RuntimeVariableResolver.PositionSpecifierSemantics.EXACT;
      }
   }

   private void initFromPath(Path dadPath) {
      _dadPath = dadPath;
      // An invalid path is rejected at construction, carrying the path's validation message.
      if (!_dadPath.isValid()) {
         throw new IllegalArgumentException("Cannot create MomPath: '"+_dadPath.getValidationMessage()+"'");
      }

      // Step 0 is the context node, so every array holds one more entry than the path; for example
      // 3 path nodes give _nodeCount 4.
      _nodeCount = 1+_dadPath.getNodeCount(Path.USAGE_TYPE_NODESET);
      _dadNodes = new DadNode[_nodeCount];
      DadNode virtualDadNode = _dadPath.getContextNode(Path.USAGE_TYPE_NODESET);
      // An ANY_NODE context is stored as null, so step 0 can hold a null DadNode.
      if (virtualDadNode instanceof NamedComponentType && ((NamedComponentType)virtualDadNode).isAnyNode()) {
         _dadNodes[0] = null; // KLUDGE: don't really know (or care) what ANY_NODE means in this context
      } else {
         _dadNodes[0] = virtualDadNode;
      }
      // Each path array is copied in starting at index 1, keeping index 0 for the context step;
      // the context entries of _childIndex and the specifier arrays stay 0 or null.
      System.arraycopy(_dadPath.getNodes(Path.USAGE_TYPE_NODESET), 0, _dadNodes, 1, _nodeCount-1);
      _childIndex = new int[_nodeCount];
      System.arraycopy(_dadPath.getRuntimeChildIndices(), 0, _childIndex,1, _nodeCount-1);
      _positionSpecifierInt = new int[_nodeCount];
      System.arraycopy(_dadPath.getRuntimePositionSpecifiersAsInt(), 0, _positionSpecifierInt,1, _nodeCount-1);
      _positionSpecifierString = new String[_nodeCount];
      System.arraycopy(_dadPath.getPositionSpecifiers(Path.USAGE_TYPE_NODESET), 0, _positionSpecifierString,1, _nodeCount-1);

      _leadingDotDots = _dadPath.getLeadingDotDots();
      _usageType = _dadPath.getUsageType();

      int x = _dadPath.getLastNonExactPositionSpecifier();
      // Creation begins two steps past the last non-exact specifier: x is a path index and step =
      // x + 1, so x = 2 gives step 3 and creation from step 4. When there is none, x < 0 gives 0,
      // meaning every node already exists.
      _firstCreationStep = (x >=0) ? (x+2) : 0; // +2 as we must fill in ALL multi-repeat entries
      _semantics = _dadPath.getPositionSpecifierSemantics();
   }

   protected PathPredicateExpression getPathPredicateExpression(int absoluteStep) {
      // Absolute steps count the context as step 0, so path index = absoluteStep - 1.
      return _dadPath.getRuntimePositionComparisonExpression(absoluteStep-1);
   }

   // ======================================================================
   // === S U B  -  C L A S S E S  =========================================
   private static class ForSingleNodeContext extends MomPathFactory {
      private ForSingleNodeContext(Path dadPath) {
         super(dadPath);
      }

      public AbstractMomPath makeMomPathForContext(Object contextObject, RuntimeVariableResolver rvr) {
         if (contextObject instanceof MomNode) {
            return new WithSingleNodeContext(this, (MomNode)contextObject, rvr);
         } else if (contextObject instanceof ISingleNodePlaceholder) {
            return new WithSingleNodePlaceholderContext(this, (ISingleNodePlaceholder)contextObject, rvr);
         } else {
            throw new IllegalArgumentException("Unexpected contextObject "+contextObject);
         }
      }
   }

   private static class ForZeroLengthWithSingleNodeContext extends MomPathFactory {
      private ForZeroLengthWithSingleNodeContext(Path dadPath) {
         super(dadPath);
         // Forced to 1 whatever the path reported, as a zero length path resolves to its single
         // context node.
         _usageType = Path.USAGE_TYPE_SINGLE_NODE;
      }

      public AbstractMomPath makeMomPathForContext(Object contextObject, RuntimeVariableResolver rvr) {
         if (contextObject instanceof MomNode) {
            return new ZeroLengthWithSingleNodeContext(this, (MomNode)contextObject, rvr);
         } else if (contextObject instanceof ISingleNodePlaceholder) {
            return new ZeroLengthWithSingleNodePlaceholderContext(this, (ISingleNodePlaceholder)contextObject, rvr);
         } else if (contextObject == null) {
            return AlwaysAbsentMomPath.getInstance();
         } else {
            throw new IllegalArgumentException("Unexpected contextObject "+contextObject);
         }
      }
   }

   /** Factory for paths evaluated from a node set context; the position specifier of the
    * context (step 0) is supplied separately. */
   protected static class ForNodeSetContext extends MomPathFactory {
      /**
       * Holds the predicate for step 0 only; it stays null unless the context specifier is -4, -32
       * or -33.
       */
      protected PathPredicateExpression _contextPosnSpecPce; // only needed if absolute step 0 has a COMPARISON or MULTI_*_COMPARISON 

      ForNodeSetContext(Path dadPath, int contextPosnSpecAsInt, Object contextPosnSpec) {
         super(dadPath);
         // Step 0's specifier comes from the caller, replacing the default of 0 or -9 set by the
         // base constructor.
         _positionSpecifierInt[0] = contextPosnSpecAsInt;
         
         switch (contextPosnSpecAsInt) {
            case RuntimeVariableResolver.POS_PRESENT:
            case RuntimeVariableResolver.POS_COMPARISON:
               _contextPosnSpecPce = (PathPredicateExpression)contextPosnSpec;
               // fall through: multi comparisons also widen the semantics
            case RuntimeVariableResolver.POS_ANY:
               if (_semantics == RuntimeVariableResolver.PositionSpecifierSemantics.EXACT) {
                  _semantics = RuntimeVariableResolver.PositionSpecifierSemantics.ANY_ONE;
               }
               if (_firstCreationStep == 0) {
                  _firstCreationStep = 1;
               }
               break;
            case RuntimeVariableResolver.POS_ABSOLUTE_PATH:
               _contextPosnSpecPce = (PathPredicateExpression)contextPosnSpec;
               break;
            case RuntimeVariableResolver.POS_VARIABLE:
               // For -3 the variable name goes into slot 0 of the string specifiers, matching the
               // path steps that use indices 1 and up.
               _positionSpecifierString[0] = (String)contextPosnSpec;
               break;
            default:
               break; // we only need to record variable name or predicate
         }
      }

      protected PathPredicateExpression getPathPredicateExpression(int absoluteStep) {
         // Step 0 uses the context predicate; later steps use the path's own predicates.
         return (absoluteStep==0) ? _contextPosnSpecPce : super.getPathPredicateExpression(absoluteStep);
      }

      public AbstractMomPath makeMomPathForContext(Object contextObject, RuntimeVariableResolver rvr) {
         if (contextObject instanceof IChildNodeSet) {
            return new WithNodeSetContext(this, (IChildNodeSet)contextObject, rvr);
         } else if (contextObject instanceof INodeSetPlaceholder) {
            return new WithNodeSetPlaceholderContext(this, (INodeSetPlaceholder)contextObject, rvr);
         } else {
            throw new IllegalArgumentException("Unexpected contextObject "+contextObject);
         }
      }
   }

   private static class ForZeroLengthWithNodeSetContext extends ForNodeSetContext {
      ForZeroLengthWithNodeSetContext(Path dadPath, int contextPosnSpecAsInt, Object contextPosnSpec) {
         super(dadPath, contextPosnSpecAsInt, contextPosnSpec);
         // Forced to 1 as for the zero length single node factory.
         _usageType = Path.USAGE_TYPE_SINGLE_NODE;
      }

      public AbstractMomPath makeMomPathForContext(Object contextObject, RuntimeVariableResolver rvr) {
         if (contextObject instanceof IChildNodeSet) {
            return new ZeroLengthWithNodeSetContext(this, (IChildNodeSet)contextObject, rvr);
         } else if (contextObject instanceof INodeSetPlaceholder) {
            return new ZeroLengthWithNodeSetPlaceholderContext(this, (INodeSetPlaceholder)contextObject, rvr);
         } else if (contextObject== null) {
            return AlwaysAbsentMomPath.getInstance();
         } else {
            throw new IllegalArgumentException("Unexpected contextObject "+contextObject);
         }
      }
   }

   /** For MomPaths that are zero length and whose context may be either a single node
    * or a node set */
   private static class ForZeroLengthAsNodeSet extends MomPathFactory {
      ForZeroLengthAsNodeSet(Path dadPath) {
         super(dadPath);
         // Set to 3 because this factory accepts either a single node or a node set context.
         _usageType = Path.USAGE_TYPE_NODESET;
      }

      protected AbstractMomPath makeMomPathForContext(Object contextObject, RuntimeVariableResolver rvr) {
         if (contextObject instanceof MomNode) {
            return new ZeroLengthWithSingleNodeContext(this, (MomNode)contextObject, rvr);
         } else if (contextObject instanceof ISingleNodePlaceholder) {
            return new ZeroLengthWithSingleNodePlaceholderContext(this, (ISingleNodePlaceholder)contextObject, rvr);
         } else if (contextObject instanceof IChildNodeSet) {
            return new ZeroLengthWithNodeSetContext(this, (IChildNodeSet)contextObject, rvr);
         } else if (contextObject instanceof INodeSetPlaceholder) {
            return new ZeroLengthWithNodeSetPlaceholderContext(this, (INodeSetPlaceholder)contextObject, rvr);
         } else {
            throw new IllegalArgumentException("Unexpected contextObject "+contextObject);
         }
      }
   }

   // ==========================================================================
   // === C O N S T A N T  =====================================================
   public final static MomPathFactory SELF_REFERENCE_MOMPATH = new ForZeroLengthWithSingleNodeContext(null);
   /**
    * Shared factories for the "." path; they are built with a null path, so they always use the
    * one-step self reference layout.
    */
   public final static MomPathFactory SELF_REFERENCE_NODESET_MOMPATH = new ForZeroLengthAsNodeSet(null);
}
