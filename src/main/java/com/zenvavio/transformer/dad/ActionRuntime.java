package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.RuntimeContextProvider;
import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;
import com.zenvavio.transformer.mom.AbstractMomPath;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ChildNodeSet;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.HasMomNodeUpdateService;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.IMomPathContextPlaceholder;
import com.zenvavio.transformer.mom.INodeSetPlaceholder;
import com.zenvavio.transformer.mom.ISingleNodePlaceholder;
import com.zenvavio.transformer.mom.IllegalRepetitionException;
import com.zenvavio.transformer.mom.IncompatiblePathContextException;
import com.zenvavio.transformer.mom.InterruptActions;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomNodeUpdateService;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.UnknownBoundVarException;
import com.zenvavio.transformer.mompath.AlwaysAbsentMomPath;
import com.zenvavio.transformer.util.TruncationUtils;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the run-time instance to support execution of a NamedActionSet
 */
public class ActionRuntime implements RuntimeContextProvider, NodeSpecRuntimeContext {

	private static final Logger SYS_DIAG_NAS_LOG = LoggerFactory.getLogger("com.ellaria.SYS_DIAG.translator.NAS." + ActionRuntime.class);

	ActionRuntime _caller; // stack frame for the calling ActionRuntime - null for the top-level ActionRuntime
	int _stackLevel; // 0 for root AR - 1 for immediate invocation of sub-mapping - etc

	boolean _hasSqlConnections;

	NamedActionSet _nas;
	AbstractMomPath[] _momPath; // MomPath Number r_pathIndexInNas is at this[r_pathIndexInNas] 
	Object[] _input; // Inputs Number r_inputDefinitionIdxInNas is at this[r_inputDefinitionIdxInNas] 
	Object[] _output; // Outputs Number r_outputDefinitionIdxInNas is at this[r_outputDefinitionIdxInNas] 
	DuckCall[] _duckInputs; // Duck Calls for Duck Typed Inputs Number r_inputDefinitionIdxInNas is at this[r_inputDefinitionIdxInNas] 
	DuckCall[] _duckOutputs; // Duck Calls for Duck Typed Outputs Number r_outputDefinitionIdxInNas is at this[r_outputDefinitionIdxInNas] 

	INodeContainer[] _temp; // Temps Number r_TempVarDefinitionIdxInNas is at this[r_TempVarDefinitionIdxInNas] 

	HashMap<String, BoundVariable> _boundVarMap; // positional specifier counters (repetition variables) are stored here
	HashMap<Object, Object> _userObjectMap;

	Object _result;

	Breakpoint _breakpoint;

	// runtime context - held by the root ActionRuntime and copied down the stack
	RuntimeContext _runtimeContext;

	MyMomNodeUpdateService _momNodeUpdateService;

	ActionStep _currentStep; // ActionStep currently being executed

	public static final int NORMAL_STATE = 1;
	public static final int TESTIMG_STATE = 2;
	public static final int DYNAMIC_TESTING_STATE = 3;

	/**
	 * constructs an ActionRuntime for execution of the supplied NamedActionSet 
	 * <p>
	 * Package visibility
	 * @param nas - the supplied named action set - must not be null
	 * @param input - values for the inputs - must match the number of input definitions
	 * @param output - values for the outputs - must match the number of output definitions
	 * @param caller - the calling ActionRuntime, or null for a top-level ActionRuntime
	 */
	ActionRuntime(NamedActionSet nas, Object[] input, Object[] output, ActionRuntime caller) {

		// 1) assign _caller and inherit state from it
		_caller = caller;
		if (_caller == null) {
			_stackLevel = 0;
		}
		else {
			_stackLevel = _caller._stackLevel + 1;
			_runtimeContext = _caller._runtimeContext; // copied down the stack
			_momNodeUpdateService = _caller._momNodeUpdateService;
			_breakpoint = _caller._breakpoint;
		}

		// 2) assign _nas
		_nas = nas;

		// 3) assign _input to input but validate it before doing so
		// Note that we master the input - so if any value needs to be wrapped we clone the array so as not to change the caller  
		Object[] input2 = input;
		Object[] output2 = output;
		int inputLength = (input == null) ? 0 : input.length;
		int outputLength = (output == null) ? 0 : output.length;
		if (inputLength != nas.getInputDefinitionCount())
			throw new IllegalArgumentException("" + nas.getInputDefinitionCount() + " inputs are required - " + inputLength + " were provided");
		if (outputLength != nas.getOutputDefinitionCount())
			throw new IllegalArgumentException("" + nas.getOutputDefinitionCount() + " outputs are required - " + outputLength + " were provided");

		// validate input
		boolean wrappingInputs = false;
		for (int i = 0; i < inputLength; i++) {
			Object o = validateAndWrapInputParameter(nas.getInputDefinition(i), i, input[i]);
			// The caller's array is copied only on the first wrapped value: elements 0..i-1 are
			// copied unchanged, and every later element is stored into the copy. For example, with
			// 3 inputs where only input 1 is wrapped, the copy holds input[0], the wrapper and
			// input[2]. An array with no wrapping is used as is.
			if (!wrappingInputs && o != input[i]) {
				wrappingInputs = true;
				input2 = new Object[inputLength];
				System.arraycopy(input, 0, input2, 0, i);
				input2[i] = o;
			}
			else if (wrappingInputs) {
				input2[i] = o;
			}
		}

		// validate output
		boolean wrappingOutputs = false;
		// Forced creation of optional outputs applies only to the top-level frame, and only when
		// NamedActionSet enables it.
		final boolean alwaysCreateOutputs = (caller == null) && NamedActionSet.ALWAYS_CREATE_OPTIONAL_OUTPUTS;
		for (int i = 0; i < outputLength; i++) {
			Object o = validateAndWrapOutputParameter(nas.getOutputDefinition(i), i, output[i], alwaysCreateOutputs);
			if (!wrappingOutputs && o != output[i]) {
				wrappingOutputs = true;
				output2 = new Object[outputLength];
				System.arraycopy(output, 0, output2, 0, i);
				output2[i] = o;
			}
			else if (wrappingOutputs) {
				output2[i] = o;
			}
		}

		_input = input2;
		_output = output2;

		int tempVariableCount = nas.getTempVariableCount();
		// Only the root frame creates an update service, and only when there are outputs or temps
		// to track. Sub-frames share the caller's service further down.
		if ((_caller == null) && ((_output != null) || (tempVariableCount > 0))) {
		
			_momNodeUpdateService = new MyMomNodeUpdateService();
			_momNodeUpdateService._currentStackFrame = this;
		}
		
		// _output is never null at this point, because a null output array becomes an empty one
		// only when no outputs are defined... In practice, output2 stays null only when output was
		// null and no outputs are defined, so the loop handles zero outputs.
		if (_output != null) {

			for (int i = 0; i < _output.length; i++) {
				if (_caller == null) {
					// Every top-level output root must accept the shared update service, so that
					// additions under it are recorded for undo.
					HasMomNodeUpdateService mn = getOutputRoot(_output[i]);
					if (mn == null)
						throw new IllegalStateException("HasMomNodeUpdateService is null for Output " + i + " " + _output[i]);

					mn.setUpdateService(_momNodeUpdateService);
				}
			}
		}

		_temp = new INodeContainer[tempVariableCount];
		// Temps are always given the update service, which may be null for a sub-frame whose
		// caller had none.
		for (int i = tempVariableCount - 1; i >= 0; i--) {
			InputOutputDefinition tv = nas.getTempVariable(i);
			DadNode dn = tv.getDadReferee();
			_temp[i] = tv.getRepeating() ? new UnattachedChildNodeSet(dn) : new UnattachedMomNodePlaceholder(dn);
			_temp[i].setUpdateService(_momNodeUpdateService); 
		}

		_loggerName = _nas.dgetNasLoggerName();

		if (SYS_DIAG_NAS_LOG.isTraceEnabled()) {
			_nasDetailedTracingEnabled = true;
			_nasSummaryTracingEnabled = true;
		}
		else if (SYS_DIAG_NAS_LOG.isDebugEnabled()) {
			_nasSummaryTracingEnabled = true;
		}

		// Allocate space in _momPath for the deferred MomPath resolution but do not evaluate any at this time
		// Each momPath is evaluated on first use.
		_momPath = new AbstractMomPath[_nas.r_pathCount];

		// protect the input roots 
		if (_caller == null) {

			if (_input != null) {

				//protect Root to prevent inappropriate updates - will be unprotected in finished
				for (int i = _input.length - 1; i >= 0; i--) {

					MomNode root = null;
					if (_input[i] instanceof MomNode) {
						root = ((MomNode) _input[i]).getRoot();
					}
					else if (_input[i] instanceof ChildNodeSet) {
						root = ((ChildNodeSet) _input[i]).getParent().getRoot();
					}

					if (root != null) {
						if (!root.isReadOnly()) {
							root.setReadOnly(this);
						}
					}
				}
			}

		}
		else {

			// The shared service is pointed at the frame now executing so that node-narrowing
			// callbacks reach this frame first. finished points it back at the caller.
			if ((_caller._momNodeUpdateService != null)) {

				_momNodeUpdateService = _caller._momNodeUpdateService;
				_momNodeUpdateService._currentStackFrame = this;
			}
		}
	}

	public final Project getProject() {
		return _nas.getProject();
	}

	public int getRuntimeState() {
		final RuntimeContext runtimeContext = getRuntimeContext();
		return (runtimeContext == null) ? NORMAL_STATE : runtimeContext.getRuntimeState();
	}

	public void setRuntimeContext(RuntimeContext runtimeContext) {
			if (_caller == null) {
				if (_runtimeContext != null)
					throw new IllegalStateException("RuntimeContext cannot be set when already set");
				_runtimeContext = runtimeContext;
			}
			else {
				getRootRuntime().setRuntimeContext(runtimeContext);
			}
	}

	@Override
	public RuntimeContext getRuntimeContext() {
		return (_caller == null) ? _runtimeContext : getRootRuntime().getRuntimeContext();	
	}

	/**
	 * Declares a bound variable
	 * @param name
	 * @param nodeObject
	 */
	final BoundVariable declareBoundVariable(String name, Object nodeObject) {
		if (_boundVarMap == null)
			_boundVarMap = new HashMap<String, BoundVariable>();
		if (_boundVarMap.containsKey(name))
			throw new IllegalStateException("bound variable should not be declared when already in scope");
		BoundVariable bv = new BoundVariable(name, nodeObject);
		_boundVarMap.put(name, bv);
		return bv;
	}

	/**
	 * undeclares a bound variable
	 * @param name
	 */
	final void undeclareBoundVariable(String name) {
		if (_boundVarMap == null)
			throw new IllegalStateException("bound variable should not be undeclared when not in scope");
		BoundVariable existingVar = _boundVarMap.remove(name);
		if (existingVar == null)
			throw new IllegalStateException("bound variable should not be undeclared when not in scope");
		// Cached paths that were built from this variable are dropped, because the name may be
		// redeclared with a different node.
		if (existingVar._usedInPaths != null)
			for (int i : existingVar._usedInPaths)
				_momPath[i] = null;
	}

	MomNode getBoundVariable(String name) {
		BoundVariable bv = (_boundVarMap == null) ? null : _boundVarMap.get(name);
		if (bv == null)
			return null;
		if (bv._cns != null)
			throw new IllegalArgumentException(name + " is bound to a Node Set");
		return bv._node;
	}

	public IChildNodeSet getBoundChildNodeSet(String boundVariableName) {
		BoundVariable bv = (_boundVarMap == null) ? null : _boundVarMap.get(boundVariableName);
		if (bv == null)
			return null;
		if (bv._node != null)
			throw new IllegalArgumentException(boundVariableName + " is bound to a MomNode");
		return bv._cns;
	}

	/**
	 * is this bound variable bound in this scope
	 * @param boundVariableName
	 * @return true if it is bound
	 */
	public boolean isBound(String boundVariableName) {
		return ((_boundVarMap != null) && (_boundVarMap.get(boundVariableName) != null));
	}

	/**
	 * Declares a positional specifier counter bound variable, which has some unique properties 
	 * @param name
	 * @param node
	 */
	public final void declarePosnSpecifierCounter(String name, SimpleNode node, int initialValue) {
		BoundVariable bv = declareBoundVariable(name, node);
		bv._intValue = initialValue;
		bv._isPosnSpecifierCounter = true;
	}

	/**
	 * undeclare all the bound variables in scope, including position specifier counters (repetition variables)
	 */
	public final void undeclareBoundVariables() {
		if (_boundVarMap != null) {
			List<String> names = new ArrayList<String>(_boundVarMap.keySet());
			for (String name : names)
				undeclareBoundVariable(name);
		}
	}

	/**
	 * validate an actual input parameter 
	 * @param formalParameter - corresponding formal parameter
	 * @param idx - index in input list
	 * @param actualParameter - actual input parameter value
	 * @return wrapped actual value if wrapping occurred
	 * @throws IllegalArgumentException if actual is incompatible with formal
	 */
	private Object validateAndWrapInputParameter(InputOutputDefinition formalParameter, int idx, Object actualParameter) {
		if (actualParameter == null)
			return null;

		DadNode actualDad = getActualDad(formalParameter, actualParameter);

		// wrap if necessary
		if (actualDad == null) {
			DadNode formalDad = formalParameter.getDadReferee();
			if (formalDad.dgetEffectiveBOTName() != null) {
				SimpleNode wrapper = new SimpleNode(formalDad);
				try {
					wrapper.setObjectValue(actualParameter, ExceptionMask.MaskNothing);
				}
				catch (ConverterConstraintException cce) {
					// ignored - the wrapper is returned regardless
				}
				catch (MomNodeException mne) {
					throw new IllegalArgumentException("Illegal value for property " + formalParameter.getName() + " - " + mne.getMessage());
				}
				return wrapper;
			}
			else
				throw new IllegalArgumentException("Illegal value for property " + formalParameter.getName() + " - must be a MomNode");
		}

		checkCompatibility(formalParameter, actualDad, true, idx);
		return actualParameter;
	}

	private Object validateAndWrapOutputParameter(InputOutputDefinition formalParameter, int idx, Object actualParameter,
			boolean alwaysCreateOutputs) {
		DadNode formalDad = formalParameter.getDadReferee();

		// if no value is supplied for an output a placeholder is made for it, which is filled
		// unless the output is optional and creation of optional outputs is not forced
		if (actualParameter == null) {

			final IMomPathContextPlaceholder<?> placeholder = formalParameter.getRepeating()
					? new UnattachedChildNodeSet(formalDad) : new UnattachedMomNodePlaceholder(formalDad);
			if (alwaysCreateOutputs || !formalParameter.getOptional()) {
				try {
					return placeholder.getOrCreate(ExceptionMask.MaskEverything);
				}
				catch (MomNodeException mne) {
					throw new IllegalStateException("MaskEverything failed"); // should never happen
				}
			}
			else {
				return placeholder;
			}
		}

		final DadNode actualDad = getActualDad(formalParameter, actualParameter);

		if (actualDad == null)
			throw new IllegalArgumentException("Illegal value for property " + formalParameter.getName() + " - must be a MomNode");

		DadNode impliedOverride = null;
		// An implied override is considered only for a loosely defined actual that is not
		// duck-typed, or for any AnyNode actual. When none applies, the normal compatibility check
		// runs instead.
		if (DadNodeUtils.isLooselyDefined(actualDad) && !(formalParameter.getDuckTyped()) || DadNodeUtils.isAnyNode(actualDad))
			impliedOverride = DadNodeUtils.considerImplicitOverride(formalDad, actualDad);

		if (impliedOverride != null) {
			if (actualParameter instanceof IChildNodeSet) {
				IChildNodeSet cns = (IChildNodeSet) actualParameter;
				for (int i = cns.getRepeatCount() - 1; i >= 0; i--) {
					final MomNode child = cns.getChild(i);
					final DadNode childDad = child.getDadNode();
					if (childDad == actualDad) {
						child.narrowDadNode(impliedOverride);
					}
					else {
						final DadNode childOverride = DadNodeUtils.considerImplicitOverride(formalDad, childDad);
						if (childOverride != null) {
							// The child is narrowed to its own computed childOverride.
							child.narrowDadNode(childOverride);
						}
					}
				}
			}
			else if (actualParameter instanceof IMomPathContextPlaceholder) {
				IMomPathContextPlaceholder placeholder = (IMomPathContextPlaceholder) actualParameter;
				placeholder.narrowDadNode(impliedOverride);
			}
			else {
				MomNode mn = (MomNode) actualParameter;
				actualParameter = mn.narrowDadNode(impliedOverride);
			}
		}
		else
			checkCompatibility(formalParameter, actualDad, false, idx);

		return actualParameter;
	}

	/**
	 * get the DadNode of the supplied actual parameter. If the corresponding formalParameter is not repeating we require the actual parameter to
	 * be a MomNode (or an implementation of ISingleNodePlaceholder) but if formalParameter is repeating we require the actual parameter to
	 * be a IChildNodeSet (or an implementation of INodeSetPlaceholder)
	 * 
	 * @param formalParameter definition
	 * @param actualParameter supplied by the caller
	 * @return DadNode of the actualParameter (or null if invalid) 
	 */
	private DadNode getActualDad(InputOutputDefinition formalParameter, Object actualParameter) {

		DadNode actualDad;
		if (formalParameter.getRepeating()) {

			if (actualParameter instanceof IChildNodeSet) {
				actualDad = ((IChildNodeSet) actualParameter).getDadNode();
			}
			else if (actualParameter instanceof INodeSetPlaceholder) {
				actualDad = ((INodeSetPlaceholder) actualParameter).getDadNode();
			}
			else {
				throw new IllegalArgumentException("Repeating property " + formalParameter.getName() + " must be associated with a ChildNodeSet");
			}
		}
		else {
			if (actualParameter instanceof MomNode) {
				actualDad = ((MomNode) actualParameter).getDadNode();
			}
			else if (actualParameter instanceof ISingleNodePlaceholder) {
				actualDad = ((ISingleNodePlaceholder) actualParameter).getDadNode();
			}
			else
				actualDad = null;
		}
		return actualDad;
	}

	private void checkCompatibility(InputOutputDefinition formalParameter, DadNode actualDad, boolean isInput, int idx) {
		// Inputs are checked with direction 3 and outputs with direction 2.
		final short compatibilityDirection = isInput ? DadNodeUtils.COMPAT_2_TO_1 : DadNodeUtils.COMPAT_1_TO_2;
		final String inOut = isInput ? "Input" : "Output";

		final DadNode formalDad = formalParameter.getDadReferee();
		if (formalParameter.getDuckTyped()) {

			DuckCall dc = _nas.getDuckCall(formalParameter, actualDad);
			if (!dc.isAllowed())
				throw new IncompatiblePathContextException(
						inOut + " type: " + DadNodeUtils.getNameWithType(actualDad) + " fails duck test for definition: " + DadNodeUtils.getNameWithType(formalDad));
			else if (!dc.isCompatibleByInheritance()) {
				final DuckCall[] duckCalls;
				if (isInput) {
					if (_duckInputs == null)
						_duckInputs = new DuckCall[_nas.getInputDefinitionCount()];
					duckCalls = _duckInputs;
				}
				else {
					if (_duckOutputs == null)
						_duckOutputs = new DuckCall[_nas.getOutputDefinitionCount()];
					duckCalls = _duckOutputs;
				}
				// A DuckCall is stored only when it passes the duck test but is not compatible by
				// inheritance. getFreshMomPath uses a stored DuckCall to re-resolve paths against
				// the actual type.
				duckCalls[idx] = dc;
			}
		}
		else if (!DadNodeUtils.isCompatibleContext(formalDad, actualDad, compatibilityDirection))
			throw new IncompatiblePathContextException(
					inOut + " type: " + DadNodeUtils.getNameWithType(actualDad) + " is incompatible with definition: " + DadNodeUtils.getNameWithType(formalDad));
	}

	/**
	 * returns a new MomPath for the specified PathSpecification in this ActionRuntime. The context may be an input,
	 * an output, a temp variable or a bound variable.
	 * 
	 * @param ps - the specified PathSpecification - must have been initialized to be a step in an ActionStep or subMapping of the NAS which is now executing.
	 * @return The MomPath
	 */
	private AbstractMomPath getFreshMomPath(PathSpecification ps) {
		DuckCall[] duckCalls = null;

		final int specType = ps._contextType.asInt();
		int contextIdxInNas = ps.r_contextIdxInNas;

		// Bound variables (type 3) are looked up by name, and they never have a parameter index.
		if ((contextIdxInNas < 0) && (specType != NodeSpecType.BOUND_VAR)) {
			contextIdxInNas = _nas.indexOfParam(specType, ps._contextName);
			if (contextIdxInNas < 0)
				throw new IllegalArgumentException("Invalid PathSpecification context name " + ps._contextName);
		}

		Object contextObject;
		switch (specType) {

		case NodeSpecType.FROM_DATA:
			contextObject = _input[contextIdxInNas];
			duckCalls = _duckInputs;
			break;
	
		case NodeSpecType.TO_DATA:
			contextObject = _output[contextIdxInNas];
			duckCalls = _duckOutputs;
			break;

		case NodeSpecType.TEMP_VAR:
			contextObject = _temp[contextIdxInNas];
			break;

		case NodeSpecType.BOUND_VAR: {
			String boundVarName = ps._contextName;
			if (_boundVarMap == null)
				throw new IllegalStateException("no bound variables have been declared");
			BoundVariable bv = _boundVarMap.get(boundVarName);
			if (bv == null)
				throw new UnknownBoundVarException("bound variable " + boundVarName + " has not been declared", boundVarName);

			if (bv._usedInPaths == null)
				bv._usedInPaths = new ArrayList<Integer>();
			// Only indexed paths are recorded, since paths without an index are never cached and
			// need no invalidation.
			if (ps.r_pathIndexInNas >= 0)
				bv._usedInPaths.add(ps.r_pathIndexInNas);

			// A counter's current value is written into its node before any path reads it.
			if (bv._isPosnSpecifierCounter) {
				bv.syncRepeatValue();
			}

			if (bv._node != null) {
				contextObject = bv._node;
			} else if (bv._cns != null) {
				contextObject = bv._cns;
			}
			else {
				throw new IllegalStateException("Unknown node type for bound variable");
			}

		}
			break;

		default:
			throw new IllegalStateException("Unknown node spec type: " + ps._contextType);
		}

		if ((duckCalls != null) && (duckCalls[contextIdxInNas] != null)) {
			DuckCall dc = duckCalls[contextIdxInNas];

			// An indexed path uses the duck call's pre-resolved spec. Otherwise a copy is resolved
			// against the actual type, and a resolution error yields an always-absent path.
			if (ps.r_pathIndexInNas >= 0) {
				ps = dc.getRuntimePathSpecs()[ps.r_pathIndexInNas];
			}
			else {
				if (ps._path == null)
					throw new IllegalStateException("Cannot get a MomPath from a PathSpecification which has not been resolved");

				PathSpecificationResolver psr = ps._path.getResolver();
				if (!(psr instanceof ActionStepSpecificPathSpecificationResolver)) {
					throw new IllegalStateException("Cannot get a MomPath from a PathSpecification which has been resolved with resolver class: "
							+ psr.getClass().getName());
				}
				ActionStepSpecificPathSpecificationResolver asspsr = (ActionStepSpecificPathSpecificationResolver) psr;
				ActionStep as = asspsr.getActionStep();
				PathSpecification duckPS = ps.createCopy();
				// resolve a copy of the path against the actual duck-typed context
				PathSpecificationResolver resolver = _nas.getPathSpecificationResolverForDuck(as, ps._contextType, ps._contextName, dc._actualDad);
				duckPS.resolve(resolver);
				ps = (duckPS._errorMessage == null) ? duckPS : null;
			}
		}

		if (ps == null)
			return AlwaysAbsentMomPath.getInstance();

		if (ps.r_momPathFactory != null)
			return ps.r_momPathFactory.makeMomPath(contextObject, this);

		return ps.createMomPathFactory().makeMomPath(contextObject, this);
	}

	/**
	 * gets the String value of the supplied NodeSpec 
	 * @param mns the NodeSpec - may be null
	 * @return null if mns is null or if the mns resolves to an absent node or a node with the bot exception
	 * @exception ActionException if mns cannot be resolved to a node
	 */
	public final String getStringFromNodeSpec(NodeSpec mns) throws ActionException, SkipAction {
		if (mns == null)
			return null;
		String s = mns.rgetString(this);
		// Identity comparison with these literals relies on NodeSpec returning the same interned
		// constants.
		return (s == "** absent node **" || s == "** node has bot exception **") ? null : s;
	}

	/**
	 * gets the Object value of the supplied NodeSpec 
	 * @param mns the NodeSpec - may be null
	 * @return null if mns is null or if the mns resolves to an absent node or a node with the bot exception
	 * @exception ActionException if mns cannot be resolved to a node
	 */
	public final Object getObjectFromNodeSpec(NodeSpec mns) throws ActionException, SkipAction {
		if (mns == null)
			return null;
		Object o = mns.rgetObject(this);
		return (o == "** absent node **" || o == "** node has bot exception **") ? null : o;
	}

	public void setResult(Object result) {
		_result = result;
	}

	public Object getResult() {
		return _result;
	}

	ActionRuntime getStackFrame(int level) {
		// Returns null when the requested level is deeper than this frame. Otherwise it walks up
		// the callers, so level 0 always gives the root.
		if (_stackLevel < level)
			return null;
		ActionRuntime ar = this;
		while (level < ar._stackLevel) {
			ar = ar._caller;
		}
		return ar;
	}

	public Object putUserObject(Object key, Object userObject) {
		if (_userObjectMap == null)
			_userObjectMap = new HashMap<Object, Object>();
		return _userObjectMap.put(key, userObject);
	}

	public Object getUserObject(Object key) {
		return (_userObjectMap == null) ? null : _userObjectMap.get(key);
	}

	public ActionRuntime getRuntimeForSql() {
		ActionRuntime frame0 = getStackFrame(0);
		if (frame0 != null) {
			// SQL connections are owned by the root frame, and this flag makes finished release
			// them.
			frame0._hasSqlConnections = true;
		}
		return frame0;
	}

	public ActionRuntime getRootRuntime() {
		return getStackFrame(0);
	}

	public Connection getConnection(String dataSourceName) throws SQLException {

		return getProject().getDataSourcesPool().getRunTimeConnection(dataSourceName, getRuntimeForSql());
	}

	PreparedStatement getPreparedStatement(SqlExecuter sqle) throws SQLException {

		return getProject().getDataSourcesPool().getPreparedStatement(getRuntimeForSql(), sqle);
	}

	/**
	 * Performs the necessary cleanup: unprotects the inputs, clears trees from the update service and releases sql connections   
	 * @param failed
	 */
	void finished(boolean failed) {
		
		// Hands the shared service back to the caller frame before the sub-frame is discarded.
		if ((_caller != null) && (_momNodeUpdateService != null)) {
			_momNodeUpdateService._currentStackFrame = _caller;
		}
		
		if (_caller == null) {

			if (_input != null) {
				for (int i = _input.length - 1; i >= 0; i--) {

					MomNode root = null;
					if (_input[i] instanceof MomNode) {
						root = ((MomNode) _input[i]).getRoot();
					}
					else if (_input[i] instanceof ChildNodeSet) {
						root = ((ChildNodeSet) _input[i]).getParent().getRoot();
					}

					if (root != null) {
						try {
							// An input whose root was not locked by this frame rejects the unlock,
							// and that is ignored.
							root.unsetReadOnly(this);
						}
						catch (IllegalArgumentException iae) {
							// ignored
						}
					}
				}

			}

		}

		if (_caller == null) {
			if (_output != null) {
				for (int i = _output.length - 1; i >= 0; i--) {
					HasMomNodeUpdateService outputRoot = getOutputRoot(_output[i]);
					// The service is detached only from roots that still hold this frame's
					// service.
					if ((outputRoot != null) && (outputRoot.getUpdateService() == _momNodeUpdateService)) {
						outputRoot.setUpdateService(null);
					}
				}
			}
		}

		if (_caller == null && _hasSqlConnections) {

			getProject().getDataSourcesPool().releaseRunTimeConnections(this, failed);
		}
	}

	/**
	 * Forgets the nodes recorded as added so far
	 */
	public void clearUpdateRecord() {
		if (_momNodeUpdateService != null)
			_momNodeUpdateService.clearUpdateRecord();
	}

	/**
	 * Removes the nodes recorded as added since the record was last cleared
	 */
	public void undoUpdates() {
		if (_momNodeUpdateService != null)
			_momNodeUpdateService.undoUpdates();
	}

	public NamedActionSet getNamedActionSet() {
		return _nas;
	}

	public boolean isPartOfTopLevelInput(MomNode mom) {
		ActionRuntime rootRuntime = getRootRuntime();
		return isPartOfTopLevelInputOrOutput(mom, rootRuntime._input);
	}

	public boolean isPartOfTopLevelOutput(MomNode mom) {
		ActionRuntime rootRuntime = getRootRuntime();
		return isPartOfTopLevelInputOrOutput(mom, rootRuntime._output);

	}

	private boolean isPartOfTopLevelInputOrOutput(MomNode mom, Object[] inputOrOutput) {
		final MomNode rootMom = mom.getRoot();

		if (inputOrOutput != null) {
			int len = inputOrOutput.length;

			for (int i = 0; i < len; i++) {
				Object o = inputOrOutput[i];

				if (o instanceof IMomPathContextPlaceholder) {
					IMomPathContextPlaceholder<?> placeholder = (IMomPathContextPlaceholder<?>) o;
					o = placeholder.get();
				}

				if (o instanceof MomNode) {
					if (((MomNode) o).getRoot() == rootMom)
						return true;
				}
				else if (o instanceof IChildNodeSet) {
					IChildNodeSet cns = (IChildNodeSet) o;

					int len2 = cns.getRepeatCount();
					for (int j = 0; j < len2; j++) {

						if (cns.getChild(j).getRoot() == rootMom)
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Replaces oldNode with newNode among the outputs (or else the temps) of this ActionRuntime and its callers
	 * 
	 * @param oldNode
	 * @param newNode
	 */
	public void replaceOutputNode(MomNode oldNode, MomNode newNode) {

		boolean oldNodeWasATemp = false;
		boolean oldNodeWasAnOutput = false;
		boolean clearCache = false;
		// Outputs are searched first. A temp is searched only if no output held the node, and at
		// most one temp is replaced.
		if (_output != null) {
			// replace oldNode in the _output list	
			for (int i = _output.length - 1; i >= 0; i--) {

				if (_output[i] == oldNode) {
					_output[i] = newNode;
					oldNodeWasAnOutput = true;
					clearCache = true;
				}
				else if (_output[i] instanceof ChildNodeSet) {

					ChildNodeSet cns = (ChildNodeSet) _output[i];
					if (cns.getParent() == oldNode) {

						oldNodeWasAnOutput = true;
						clearCache = true;
						// A node set is rebuilt on the new parent only when the new node can have
						// children. Otherwise the output becomes null.
						if (newNode instanceof ComplexNode) {

							_output[i] = new ChildNodeSet((ComplexNode) newNode, cns.getIndex());
						}
						else {

							_output[i] = null;
						}
					}
				}
				else if (_output[i] instanceof INodeContainer) {

					INodeContainer unc = (INodeContainer) _output[i];
					if (unc.containsMomNode(oldNode)) {
						oldNodeWasAnOutput = true;
						unc.replaceMomNode(oldNode, newNode);
					}
				}
			}
		}

		if ((_temp != null) && (!oldNodeWasAnOutput)) {
			// replace oldNode in the _temp list	
			for (int i = _temp.length - 1; (i >= 0) && (!oldNodeWasATemp); i--) {
				if (_temp[i].containsMomNode(oldNode)) {
					oldNodeWasATemp = true;
					_temp[i].replaceMomNode(oldNode, newNode);
				}
			}
		}

		// Replacing an output directly or a node set's parent invalidates every cached path, not
		// just those based on that output. Replacement inside a container does not.
		if (clearCache) {
			for (int i = 0; i < _momPath.length; i++) {
				_momPath[i] = null;
			}
		}
		// Only the root moves the update service, because callers may hold the same node as one of
		// their outputs. Sub-frames pass the replacement up the stack.
		if (oldNodeWasAnOutput) {
			if (_caller == null) {

				if (oldNode.getUpdateService() == _momNodeUpdateService) {

					oldNode.setUpdateService(null);
				}

				if (newNode.getUpdateService() == null) {

					newNode.setUpdateService(_momNodeUpdateService);
				}
			}
			else {

				_caller.replaceOutputNode(oldNode, newNode);
			}
		}
	}

	private void pathContextChanged(MomNode contextNode) {

		boolean contextNodeIsAnOutput = false;
		if (_output != null) {
			for (int i = _output.length - 1; i >= 0; i--) {
				boolean affectsThisOutput = false;
				if (_output[i] != contextNode) {
					if (_output[i] instanceof ChildNodeSet) {
						ChildNodeSet cns = (ChildNodeSet) _output[i];
						if (cns.getParent() == contextNode) {
							affectsThisOutput = true;
							_output[i] = new ChildNodeSet((ComplexNode) contextNode, cns.getIndex());
						}
					}
					else if (_output[i] instanceof IMomPathContextPlaceholder) {
						IMomPathContextPlaceholder<?> placeholder = (IMomPathContextPlaceholder<?>) _output[i];
						if (placeholder.get() == contextNode) {
							affectsThisOutput = true;
						}
					}
				}
				else {
					affectsThisOutput = true;
				}

				if (affectsThisOutput) {
					contextNodeIsAnOutput = true;
					// Only paths whose context is this output (row 1 of the cross-reference) are
					// invalidated. Row 2 is used for temps below.
					for (Integer pathIdx : _nas.r_pathContextXref[NodeSpecType.TO_DATA][i]) {

						_momPath[pathIdx] = null;
					}
				}
			}
		}

		// Temps are checked only for a detached node that no output refers to.
		if ((!contextNodeIsAnOutput) && (contextNode.getParent() == null) && (_temp != null)) {
			for (int i = _temp.length - 1; i >= 0; i--) {
				if (_temp[i] instanceof UnattachedMomNodePlaceholder) {
					if (_temp[i].containsMomNode(contextNode)) {
						for (Integer pathIdx : _nas.r_pathContextXref[NodeSpecType.TEMP_VAR][i]) {

							_momPath[pathIdx] = null;
						}
					}
				}
			}
		}

		if (contextNodeIsAnOutput && (_caller != null)) {
			_caller.pathContextChanged(contextNode);
		}

	}

	private static HasMomNodeUpdateService getOutputRoot(Object output) {
		HasMomNodeUpdateService hmnus;

		if (output instanceof MomNode) {
			hmnus = ((MomNode) output).getRoot();
		}
		else if (output instanceof IChildNodeSet) {
			hmnus = ((IChildNodeSet) output).getRoot();
		}
		else if (output instanceof IARMomPathContextPlaceholder) {
			hmnus = ((IARMomPathContextPlaceholder) output).getRoot();
		}
		else {
			throw new IllegalStateException("Unsupported output type: " + output);
		}
		return hmnus;
	}

	// ---------------------------- Logging -------------------------------------

	private int _indent = 0;
	private boolean _nasDetailedTracingEnabled;
	private boolean _nasSummaryTracingEnabled;
	private final String _loggerName;

	/**
	 * @return true if we need detailed tracing. Detailed tracing may become very expensive so beware.
	 */
	@Override
	public final boolean isDetailedTraceEnabled() {
		return _nasDetailedTracingEnabled;
	}

	/**
	 * @return true if we need summary tracing.
	 */
	@Override
	public final boolean isSummaryTraceEnabled() {
		return _nasSummaryTracingEnabled;
	}

	@Override
	public void trace(String s) {
		StringBuilder sb = new StringBuilder();

		for (int i = _indent; i > 0; i--) {
			sb.append(' ');
		}
		sb.append(s);

		if (isDetailedTraceEnabled()) {
			// This assumes logger names of at least 30 characters. A shorter name makes substring
			// throw.
			SYS_DIAG_NAS_LOG.trace("{} : {}", _loggerName.substring(_loggerName.length() - 30), sb.toString());
		}
		else if (isSummaryTraceEnabled()) {
			SYS_DIAG_NAS_LOG.debug("{} : {}", _loggerName.substring(_loggerName.length() - 30), sb.toString());
		}
		else {
			// Callers must check isSummaryTraceEnabled first, because calling trace with tracing
			// off is an error.
			throw new IllegalStateException("trace called when tracing is not enabled");
		}
	}

	/**
	 * traces the values of the inputs and outputs
	 */
	public void traceMom() {
		traceMom(false); // traces inputs
		traceMom(true); // traces outputs
	}

	/**
	 * traces either the inputs or outputs
	 * 
	 * @param isOutput - true for output, false for input
	 */
	private void traceMom(boolean isOutput) {
		Object[] io = isOutput ? _output : _input;
		if ((io != null) && (io.length > 0)) {
			if (isOutput) {
				trace("   Outputs:");
			}
			else {
				trace("   Inputs:");
			}
			for (int i = 0; i < io.length; i++) {
				StringBuilder sb = new StringBuilder();
				sb.append("    ");
				sb.append(describeInputOutput(isOutput, i));
				trace(sb.toString());
			}
		}
	}

	String describeInputOutput(boolean isOutput, int index) {

		Object[] io = isOutput ? _output : _input;
		final StringBuilder sb = new StringBuilder();

		if (isOutput) {
			sb.append(_nas.getOutputDefinition(index).getName());
		}
		else {
			sb.append(_nas.getInputDefinition(index).getName());
		}

		sb.append(" = ");

		Object o = io[index];

		if (o instanceof IMomPathContextPlaceholder) {
			IMomPathContextPlaceholder<?> placeholder = (IMomPathContextPlaceholder<?>) o;
			o = placeholder.get();
		}

		if (o == null) {
			sb.append("ABSENT");
		}
		else if (o instanceof MomNode) {
			sb.append("Single Node: ");
			sb.append(((MomNode) o).stringifier().withNamesAndTags());
			if (o instanceof SimpleNode) {
				sb.append(" '");
				String value = ((SimpleNode) o).getStringValue();
				sb.append(TruncationUtils.truncateValueFragment(value));
				sb.append("'");
			}
		}
		else if (o instanceof ChildNodeSet) {
			sb.append("Node Set: ");
			ChildNodeSet cns = (ChildNodeSet) o;
			sb.append(cns.getParent().stringifier().withNamesAndTags());
			sb.append('/').append(cns.getDadNode().getName()).append("[]");
		}
		else if (o instanceof IChildNodeSet) {
			sb.append("Node Set");
		}
		return sb.toString();

	}

	public void indent() {
		_indent += 2;
	}

	public void unIndent() {
		_indent -= 2;
	}

	/**
	 * returns the MomPath associated with the PathSpecification
	 * @param ps the PathSpecification
	 * @return the MomPath
	 */
	@Override
	public AbstractMomPath getMomPath(PathSpecification ps) {

		int i = ps.r_pathIndexInNas;

		if (i < 0)
			return getFreshMomPath(ps);

		// The cache entry is cleared by undeclareBoundVariable, replaceOutputNode and
		// pathContextChanged.
		if (_momPath[i] == null) {
			// cached per path index until its context changes
			_momPath[i] = getFreshMomPath(ps);
		}
		return _momPath[i];
	}

	/**
	 * Called when leaving the scope of a repetition in order to forget the counter
	 *  
	 * @param name
	 */
	public void forgetRepetitionVariable(String name) {
		undeclareBoundVariable(name);
	}

	/**
	 * gets the current value of the repetition variable 
	 * @param name name of the repetition variable
	 * @return value or -7 if not found
	 */
	@Override
	public int getRepetitionValue(String name) {

		if (_boundVarMap != null) {

			BoundVariable bv = _boundVarMap.get(name);
			if ((bv != null) && bv._isPosnSpecifierCounter) {

				return bv._intValue;
			}
		}

		// -7 is the not-found marker that getRepeatVariables and areRepeatCountersSatisfied test
		// for.
		return POS_UNKNOWN;
	}

	@Override
	public int getIntValue(PathSpecification ps) {

		AbstractMomPath mp = getMomPath(ps);
		MomNode mn = mp.getAddressee();

		if (mn != null) {
			BigInteger bigI = (BigInteger) ((SimpleNode) mn).getObjectValue();
			if (bigI != null) {
				int i = bigI.intValue();
				// Repetition values are 1-based, so zero and negative values are rejected. The
				// value comes from BigInteger.intValue, so values beyond the int range wrap before
				// this check.
				if (i < 1) {
					String errorMsg = ps._pathStringComplete + " value '" + i + "' is illegal - must not be less than '"
							+ 1 + "'";
					throw new IllegalRepetitionException(errorMsg);
				}
				return i;
			}
			else {
				throw new IllegalRepetitionException(ps._pathStringComplete + " has null value");
			}
		}
		throw new IllegalRepetitionException(ps._pathStringComplete + " absent or never set");
	}

	/**
	 * sets the value of a position specifier counter
	 * 
	 * @param name : name of repetition variable
	 * @param value : the value
	 */
	@Override
	public void setRepetitionValue(String name, int value) {

		if (_boundVarMap != null) {
			BoundVariable bv = _boundVarMap.get(name);
			if ((bv != null) && bv._isPosnSpecifierCounter) {
				bv._intValue = value;
				// The node is synced only when some path has read the variable. Otherwise the sync
				// is deferred to the next path resolution.
				if (bv._usedInPaths != null)
					bv.syncRepeatValue();
				return;
			}
		}

		throw new IllegalArgumentException("Cannot set value of position specifier which is Temp Variable or unknown");
	}

	Map<String, Integer> getRepeatVariables() {
		TreeMap<String, Integer> map = new TreeMap<String, Integer>();

		if (_boundVarMap != null) {
			for (String s : _boundVarMap.keySet()) {

				int value = getRepetitionValue(s);
				if (value != POS_UNKNOWN) {
					map.put(s, value);
				}
			}
		}
		return map;
	}

	public void rExecuteAction(ActionStep actionStep) throws ActionException, InterruptActions {

		ActionSteps.rExecuteAction(actionStep, this);
	}

	public boolean rEvaluate(Condition condition) throws ActionException, SkipAction {

		try {
			if ((condition == null) || (condition.getConditionEvaluation() == null))
				return false;

			return condition.getConditionEvaluation().evaluate(this);
		}
		catch (BreakpointBreak bb) {
			throw new IllegalStateException("rEvaluate should not be called when breakpoint is set");
		}
	}

	/**
	 * creates an UnattachedMomNodePlaceholder for callers that cannot construct one directly
	 * 
	 * @param dn
	 * @return the placeholder
	 */
	public static ISingleNodePlaceholder makeUnattachedMomNodePlaceholder(DadNode dn) {
		return new UnattachedMomNodePlaceholder(dn);
	}

	public ISingleNodePlaceholder makeDeferredMomNodePlaceholder(NodeSpec ns) {
		return new DeferredMomNodePlaceholder(ns);
	}

	public INodeSetPlaceholder makeDeferredNodeSetPlaceholder(NodeSpec ns) {
		return new DeferredNodeSetPlaceholder(ns);
	}

	/**
	 * get the MomNode output at the specified index but unwrap it if there are placeholders involved
	 * @param index of the output in the outputs array
	 * @return the mom node
	 */
	MomNode getMomNodeOutput(int index) {
		return unwrapMomNode(_output[index]);
	}

	/**
	 * unwrap an object which may be an instance of ISingleNodePlaceholder. If it is we call its get()
	 * method and return the resultant MomNode (may still be null)
	 * 
	 * @param o
	 * @return the MomNode
	 */
	static MomNode unwrapMomNode(Object o) {
		if (o instanceof ISingleNodePlaceholder) {
			ISingleNodePlaceholder placeholder = (ISingleNodePlaceholder) o;
			return placeholder.get();
		}
		else {
			return (MomNode) o;
		}
	}

	private class BoundVariable {
		String _name;
		MomNode _node;
		IChildNodeSet _cns;

		int _intValue;

		boolean _isPosnSpecifierCounter;

		/**
		 * list of indexes of paths which have used the value of this node - of which we wish to be notified on change
		 */
		List<Integer> _usedInPaths;

		BoundVariable(String name, Object nodeObject) {
			_name = name;
			if (nodeObject instanceof MomNode) {
				_node = (MomNode) nodeObject;
			}
			else if (nodeObject instanceof ChildNodeSet) {
				_cns = (ChildNodeSet) nodeObject;
			}
			else {
				throw new IllegalArgumentException("Unsupported type of nodeObject " + nodeObject.getClass().getName());
			}
		}

		void syncRepeatValue() {
			try {

				((SimpleNode) _node).setObjectValue(Integer.valueOf(_intValue), ExceptionMask.MaskEverything);
			}
			catch (MomNodeException mne) {
				throw new RuntimeException(mne);
			}
		}
	}

	public void setBreakpoint(List<ConfigObject> breakObjects, List<Map<String, Integer>> repeatCounterValues) {

		if (_breakpoint != null)
			throw new IllegalStateException("Too many calls to setBreakpoint");
		if (_caller != null)
			throw new IllegalStateException("Can only setBreakpoint on top-level ActionRuntime");

		// There is one entry per stack level: breakObjects.get(k) is the step or branch to reach
		// at level k, and the last one is the breakpoint itself.
		if ((breakObjects == null) || (repeatCounterValues == null) || (breakObjects.size() != repeatCounterValues.size()))
			throw new IllegalArgumentException("Arguments Must be two non-null lists of the same size");

		for (ConfigObject breakObject : breakObjects) {
			// Only an ActionStep, or an ActionSteps that belongs to an IfAction, can be a break
			// target.
			if (!(breakObject instanceof ActionStep)
					&& !((breakObject instanceof ActionSteps) && (breakObject.getContainingObject() instanceof IfAction))) {
				throw new IllegalArgumentException("Cannot setBreakpoint to " + breakObject);
			}
		}

		_breakpoint = new Breakpoint(breakObjects, repeatCounterValues);
	}

	public void unsetBreakpoint() {
		if (_caller != null)
			throw new IllegalStateException("Can only setBreakpoint on top-level ActionRuntime");
		_breakpoint = null;
	}

	public boolean isBreakpointSet() {
		return (_breakpoint != null);
	}

	public boolean wasBreakpointReached() {
		if (_breakpoint == null)
			throw new IllegalStateException("No breakpoint set");
		return _breakpoint.wasBreakpointReached();
	}

	public ActionRuntime getCaller() {
		return _caller;
	}

	public List<ActionRuntime> getBreakpointStackState() {

		if (_breakpoint == null)
			throw new IllegalStateException("No breakpoint set");
		ActionRuntime frame = _breakpoint._executionPoint;
		if (frame == null)
			return null;

		List<ActionRuntime> l = new ArrayList<ActionRuntime>(frame._stackLevel + 1);
		while (frame != null) {
			l.add(0, frame);
			frame = frame._caller;
		}
		return l;
	}

	public boolean wasBreakpointSkipped() {
		if (_breakpoint == null)
			throw new IllegalStateException("No breakpoint set");
		return _breakpoint.wasBreakpointSkipped();
	}

	public SkipAction getBreakpointSkipAction() {
		if (_breakpoint == null)
			throw new IllegalStateException("No breakpoint set");
		return _breakpoint.getBreakpointSkipAction();
	}

	public BreakpointStatus getBreakpointStatus() {
		if (_breakpoint == null)
			throw new IllegalStateException("No breakpoint set");
		return _breakpoint._status;
	}

	BreakpointRelevance getBreakpointRelevance(ConfigObject co) {
		if (_breakpoint == null)
			throw new IllegalStateException("No breakpoint set");
		return _breakpoint.getBreakpointRelevance(co, this, null);
	}

	BreakpointRelevance getBreakpointRelevance(ConfigObject co, String repeatVarNameToIgnore) {
		if (_breakpoint == null)
			throw new IllegalStateException("No breakpoint set");
		return _breakpoint.getBreakpointRelevance(co, this, repeatVarNameToIgnore);
	}

	void saveBreakpointFrameState() {
		_breakpoint.setRelevantStackFrames(this);
	}

	void setBreakpointReached() {
		if (_breakpoint == null)
			throw new IllegalStateException("No breakpoint set");
		// below the required stack level only count this frame as a satisfied caller
		if (_breakpoint._requiredStackLevel == _stackLevel) {
			_breakpoint._status = BreakpointStatus.REACHED;
			saveBreakpointFrameState();
		}
		else {
			_breakpoint._satisfiedCallers++;
		}
	}

	void setBreakpointPassed() {
		if (_breakpoint == null)
			throw new IllegalStateException("No breakpoint set");
		// Passing a relevant point without reaching it marks it OVERSHOT, and BreakpointBreak then
		// unwinds execution.
		if (_breakpoint._status == BreakpointStatus.NOT_REACHED) {
			_breakpoint._status = BreakpointStatus.OVERSHOT;
			saveBreakpointFrameState();
			throw new BreakpointBreak();
		}
	}

	void setBreakpointSkipped(SkipAction skipper, BreakpointRelevance br) {
		if (_breakpoint == null)
			throw new IllegalStateException("No breakpoint set");
		_breakpoint._skipper = skipper;

		switch (br) {
		case HERE:
			_breakpoint._status = BreakpointStatus.SKIPPED;
			break;
		case IN_SUBMAPPING:
			_breakpoint._status = BreakpointStatus.CALLER_SKIPPED;
			saveBreakpointFrameState();
			break;
		default:
			throw new IllegalStateException("Not expecting BreakpointRelevance " + br);
		}

		skipper.setDefinitionLocation(NASExecutionPointUtils.getStack(_breakpoint._executionPoint));
	}

	static enum BreakpointRelevance {
		HERE, IN_SUBMAPPING, BELOW_HERE
	}

	public static enum BreakpointStatus {
		REACHED, SKIPPED, CALLER_SKIPPED, OVERSHOT, NOT_REACHED
	}

	static class Breakpoint {

		private final List<ConfigObject> _requiredConfigObjects;
		private final List<Map<String, Integer>> _requiredCounterValues;
		private final int _requiredStackLevel;

		private int _satisfiedCallers = 0;

		/**
		 * the actual execution point - if in subMapping, this is the caller state, as sub-state disappears when sub-mapping is terminated
		 */
		ActionRuntime _executionPoint = null;

		/**
		 * status 
		 */
		BreakpointStatus _status = BreakpointStatus.NOT_REACHED;

		SkipAction _skipper = null;

		Breakpoint(List<ConfigObject> breakObject, List<Map<String, Integer>> repeats) {
			_requiredConfigObjects = breakObject;
			_requiredCounterValues = repeats;
			// For example, two break objects give required level 1: the step in the root frame's
			// submapping call, then the target inside the submapping.
			_requiredStackLevel = breakObject.size() - 1;
		}

		BreakpointRelevance getBreakpointRelevance(ConfigObject enquirer, ActionRuntime art, String repeatVarNameToIgnore) {

			final int stackLevel = art._stackLevel;
			if (stackLevel > _requiredStackLevel)
				return null; // we can only be top or in a sub-mapping
			// A frame at level n can match only when all n callers above it have matched their own
			// steps.
			if (_satisfiedCallers < stackLevel)
				return null; // can only be in a required context if sub-mapping or top at this stage

			BreakpointRelevance relevance = null;
			ConfigObject co = _requiredConfigObjects.get(stackLevel);
			if (co == enquirer) {
				relevance = (stackLevel == _requiredStackLevel) ? BreakpointRelevance.HERE : BreakpointRelevance.IN_SUBMAPPING;
			}
			else {
				// Walks up from the required object. If the enquirer contains it, the breakpoint
				// lies somewhere below the enquirer.
				while (co != null) {
					if (co == enquirer) {
						relevance = BreakpointRelevance.BELOW_HERE;
						break;
					}
					co = co.getContainingObject();
				}
			}
			if (relevance != null) {
				if (areRepeatCountersSatisfied(art, repeatVarNameToIgnore))
					return relevance;
			}
			return null;
		}

		private boolean areRepeatCountersSatisfied(ActionRuntime art, String repeatVarNameToIgnore) {
			if ((_requiredCounterValues == null) || _requiredCounterValues.isEmpty())
				return true;

			final Map<String, Integer> rcvs = _requiredCounterValues.get(art._stackLevel);
			if (rcvs != null) {
				for (Map.Entry<String, Integer> entry : rcvs.entrySet()) {
					String varName = entry.getKey();
					if (varName.equals(repeatVarNameToIgnore))
						continue;
					int counterVal = art.getRepetitionValue(varName);
					// A counter not in scope (-7) does not block a match.
					if ((counterVal != entry.getValue()) && (counterVal != POS_UNKNOWN))
						return false;
				}
			}
			return true;
		}

		void setRelevantStackFrames(ActionRuntime actionRuntime) {

			// Do not overwrite this 
			if (_executionPoint != null)
				throw new IllegalStateException("setRelevantStackFrames has already been called");

			// Working up the stack, create a List of ActionRuntimes from the root down
			final List<ActionRuntime> l = new ArrayList<ActionRuntime>(actionRuntime._stackLevel + 1);
			ActionRuntime art = actionRuntime;
			while (art != null) {
				l.add(0, art);
				art = art._caller;
			}

			// The execution point is the deepest frame whose callers were all satisfied, capped at
			// the actual stack depth. For example, with 1 satisfied caller and 3 frames, it is the
			// level-1 frame.
			final int lidx = (_satisfiedCallers < l.size()) ? _satisfiedCallers : l.size() - 1;
			_executionPoint = l.get(lidx);
		}

		boolean wasBreakpointReached() {
			switch (_status) {
			case REACHED:
			case SKIPPED:

				return true;

			default:
				return false;

			}
		}

		boolean wasBreakpointSkipped() {
			return _status == BreakpointStatus.SKIPPED;
		}

		SkipAction getBreakpointSkipAction() {
			return _skipper;
		}

	}

	static class BreakpointBreak extends RuntimeException {

	}

	static class MyMomNodeUpdateService implements MomNodeUpdateService {

		ActionRuntime _currentStackFrame;
		private ArrayList<Object> _additions;
		
		MyMomNodeUpdateService() {
			_additions = new ArrayList<Object>();
		}
		
		@Override
		public void nodeAdded(Object parent, MomNode newNode) {
			// Three entries are recorded per addition, and undoUpdates reads them back in this
			// exact order. Keep the two methods in step.
			_additions.add(parent);
			_additions.add(newNode.getRoot());
			_additions.add(newNode);

		}

		@Override
		public void nodeNarrowed(MomNode oldNode, MomNode newNode, DadNode oldDad, DadNode newDad) {

			// A narrowing that produced a different node object must be swapped in wherever the
			// old node is held. A narrowing done in place only needs the cached paths on that
			// context dropped.
			if (oldNode != newNode) {

				_currentStackFrame.replaceOutputNode(oldNode, newNode);
			}
			else {

				_currentStackFrame.pathContextChanged(oldNode);
			}
		}

		void clearUpdateRecord() {
			_additions.clear();
		}

		/**
		 * Entries are stored as (parent, root at add time, node) triples, so the loop always
		 * advances by three. A node whose root has changed since it was recorded has been moved or
		 * detached, and it is left alone rather than removed from its new place.
		 */
		void undoUpdates() {
			int additionLen = _additions.size();
			int i = 0;
			while (i < additionLen) {
				Object parent = _additions.get(i++);
				MomNode root = (MomNode) _additions.get(i++);
				MomNode node = (MomNode) _additions.get(i++);

				if (parent instanceof INodeContainer) {
					// The node was added to a container rather than to a parent node, so walk up the stack:
					// deferred outputs drop any cached reference to the node, until the output which is the container is found.
					// Then the node is removed from the container.

					outer: for (ActionRuntime ar = _currentStackFrame; ar != null; ar = ar._caller) {
						if (ar._output != null) {
							for (int j = ar._output.length - 1; j >= 0; j--) {
								if (ar._output[j] instanceof DeferredPlaceholder) {
									((DeferredPlaceholder) ar._output[j]).processMomNodeDeletion(node);
								}
								else if (ar._output[j] == parent) {

									break outer;
								}
							}
						}
					}
					((INodeContainer) parent).removeMomNode(node);
				}
				else if ((node.getRoot() == root) && (root != null)) {
					try {
						node.getParent().removeChild(node, ExceptionMask.MaskEverything);
					}
					catch (MomNodeException ex) {
						throw new IllegalStateException("MaskEverything failed", ex);
					}
				}
			}
			// The record is cleared after the undo, so a second undo without new additions does
			// nothing.
			clearUpdateRecord();
		}

	}

	// --------------------- Interfaces ---------------------------

	/**
	 * wrapper interface for an object containing none, one or several unattached MomNode objects and which can be replaced
	 */
	public interface INodeContainer extends HasMomNodeUpdateService {

		/**
		 * does this contain the supplied node
		 * @param momNode
		 * @return true if this contains the momNode
		 */
		boolean containsMomNode(MomNode momNode);

		/**
		 * replaces the contained oldNode with newNode 
		 * @param oldNode
		 * @param newNode
		 */
		void replaceMomNode(MomNode oldNode, MomNode newNode);

		/**
		 * removes the supplied momNode 
		 * @param mn
		 */
		void removeMomNode(MomNode mn);
	}

	/**
	 * an IMomPathContextPlaceholder<T> whose root is a HasMomNodeUpdateService
	 */
	public interface IARMomPathContextPlaceholder<T> extends IMomPathContextPlaceholder<T> {

		@Override
		HasMomNodeUpdateService getRoot();
	}

	/**
	 * ActionRuntime impl of HasMomNodeUpdateService - essentially supports getUpdateService() and setUpdateService(MomNodeUpdateService) methods, 
	 * but concrete sub-classes must supply the containsMomNode, replaceMomNode and removeMomNode methods
	 */
	static abstract class UnattachedNodeContainer implements INodeContainer {

		protected DadNode _dadNode;
		protected MomNodeUpdateService _updateService;

		UnattachedNodeContainer(DadNode dadNode) {
			_dadNode = dadNode;
		}

		@Override
		public MomNodeUpdateService getUpdateService() {
			return _updateService;
		}

		@Override
		public void setUpdateService(MomNodeUpdateService updateService) {
			this._updateService = updateService;
		}

	}

	/**
	 * class used to hold one unattached MomNode - the type of a TempItem
	 * only the ActionRuntime can construct one of these but it is passed 
	 * back from _temp[]
	 */
	static class UnattachedMomNodePlaceholder extends UnattachedNodeContainer implements ISingleNodePlaceholder, IARMomPathContextPlaceholder<MomNode> {

		private MomNode _momNode;

		UnattachedMomNodePlaceholder(DadNode dadNode) {
			super(dadNode);
		}

		@Override
		public DadNode getDadNode() {
			// Once a node is held, its own DadNode is reported, which may be narrower than the
			// declared one.
			return (_momNode == null) ? _dadNode : _momNode.getDadNode();
		}

		@Override
		public MomNode get() {
			return _momNode;
		}

		@Override
		public MomNode getOrCreate(ExceptionMask mask) throws MomNodeException {
			if (_momNode == null) {
				_momNode = MomNode.makeMom(_dadNode);
				_momNode.setUpdateService(_updateService);

				if (_updateService != null)
					_updateService.nodeAdded(this, _momNode);
			}
			return _momNode;
		}

		@Override
		public void remove(ExceptionMask mask) throws MomNodeException {
			if (_momNode != null) {
				removeMomNode(_momNode);
			}
		}

		@Override
		public HasMomNodeUpdateService getRoot() {

			// An empty placeholder acts as its own root, so the update service can be set on it
			// before any node exists.
			return _momNode == null ? this : _momNode.getRoot();
		}

		@Override
		public boolean containsMomNode(MomNode momNode) {
			return _momNode == momNode;
		}

		@Override
		public void replaceMomNode(MomNode oldNode, MomNode newNode) {
			if (_momNode != oldNode)
				throw new IllegalArgumentException("oldNode is not the current node");
			_momNode = newNode;
			// The update service moves with the held node. The replaced node is detached from the
			// service.
			newNode.setUpdateService(_updateService);
			oldNode.setUpdateService(null);
		}

		@Override
		public void removeMomNode(MomNode mn) {
			if (_momNode != mn)
				throw new IllegalArgumentException("mn is not the current node");
			_momNode = null;
			mn.setUpdateService(null);
		}

		@Override
		public void narrowDadNode(DadNode newDadNode) {
			_dadNode = newDadNode;
			if (_momNode != null)
				_momNode = _momNode.narrowDadNode(newDadNode);
		}

		@Override
		public void setUpdateService(MomNodeUpdateService service) {
			super.setUpdateService(service);
			if (_momNode != null)
				_momNode.setUpdateService(service);
		}
	}

	/**
	 * A ChildNodeSet that does not have a Parent. 
	 * <br><br>
	 * It is a backing store for a set of MomNodes, used for repeating outputs and temps of an ActionRuntime.
	 * <br><br>
	 * When the MomNodeUpdateService is set on this object, then the MomNodeUpdateService is set to all its current children and
	 * any subsequent addition to the children will cause a call to nodeAdded on the MomNodeUpdateService
	 */
	public static class UnattachedChildNodeSet extends UnattachedNodeContainer implements IChildNodeSet, INodeSetPlaceholder {

		List<MomNode> _children = new ArrayList<MomNode>();

		public UnattachedChildNodeSet(DadNode dadNode) {
			super(dadNode);
		}

		@Override
		public DadNode getDadNode() {

			return _dadNode;
		}

		@Override
		public IChildNodeSet get() {

			return this;
		}

		@Override
		public IChildNodeSet getOrCreate(ExceptionMask mask) throws MomNodeException {
			return this;
		}

		@Override
		public void remove(ExceptionMask mask) throws MomNodeException {
			removeAllRepetitions();
		}

		@Override
		public HasMomNodeUpdateService getRoot() {
			return this;
		}

		@Override
		public void removeChild(MomNode child, ExceptionMask mask) throws MomNodeException {
			_children.remove(child);
			child.setUpdateService(null);
		}

		@Override
		public MomNode removeChild(int rpt, ExceptionMask mask) throws MomNodeException {
			MomNode child = _children.remove(rpt);
			child.setUpdateService(null);
			return child;
		}

		@Override
		public MomNode getChild(int rpt) {
			return (rpt >= 0) && (rpt < _children.size()) ? _children.get(rpt) : null;
		}

		@Override
		public MomNode createAndAppendChild(ExceptionMask mask) throws MomNodeException {
			final MomNode mn = MomNode.makeMom(_dadNode);
			doAppendChild(mn);
			return mn;
		}

		@Override
		public MomNode createChild(int rpt, ExceptionMask mask) throws MomNodeException {
			final MomNode mn = MomNode.makeMom(_dadNode);
			doAddChild(rpt, mn);
			return mn;
		}

		@Override
		public void appendChild(MomNode child, ExceptionMask mask) throws MomNodeException {
			doAppendChild(child);
		}

		@Override
		public void addChild(MomNode child, int rpt, ExceptionMask mask) throws MomNodeException {
			doAddChild(rpt, child);
		}

		@Override
		public int getRepeatCount() {
			return _children.size();
		}

		@Override
		public void removeAllRepetitions() {
			for (int i = _children.size() - 1; i >= 0; i--) {
				MomNode mn = _children.get(i);
				mn.setUpdateService(null);
				_children.remove(i);
			}
		}

		@Override
		public boolean containsMomNode(MomNode momNode) {
			return _children.contains(momNode);
		}

		@Override
		public void replaceMomNode(MomNode oldNode, MomNode newNode) {
			int idx = _children.indexOf(oldNode);
			if (idx < 0)
				throw new IllegalArgumentException("oldNode not part of this node set");

			_children.remove(idx);
			_children.add(idx, newNode);
			oldNode.setUpdateService(null);
			newNode.setUpdateService(_updateService);
		}

		@Override
		public void removeMomNode(MomNode mn) {

			_children.remove(mn);
			mn.setUpdateService(null);
		}

		@Override
		public void narrowDadNode(DadNode newDadNode) {

			for (MomNode child : _children) {

				DadNode childDad = child.getDadNode();

				// Children still on the set's DadNode follow it. Other children are narrowed only
				// through an implicit override or when they are AnyNodes.
				if (childDad == _dadNode) {

					// the child has the set's own DadNode, so narrow it to the new one

					child.narrowDadNode(newDadNode);

				}
				else if (newDadNode instanceof OverriddenDadNode) {

					// an OverriddenDadNode is to be assigned but childDad has not yet been overridden:
					// narrow the child to its implicit override of the overriding definition, if any

					DadNode childOverride = DadNodeUtils.considerImplicitOverride(((OverriddenDadNode) newDadNode).getOverridingDefinition(), childDad);
					if (childOverride != null) {

						child.narrowDadNode(childOverride);
					}

				}
				else if (DadNodeUtils.isAnyNode(childDad)) {

					// an AnyNode child is narrowed to the new DadNode

					child.narrowDadNode(newDadNode);

				}
			}

			_dadNode = newDadNode;
		}

		@Override
		public void setUpdateService(MomNodeUpdateService service) {
			super.setUpdateService(service);
			for (MomNode child : _children) {
				child.setUpdateService(service);
			}
		}

		/**
		 * The update service is set and the addition recorded before the child is stored, so
		 * undoUpdates can remove it through removeMomNode.
		 */
		private void doAppendChild(MomNode mn) {
			mn.setUpdateService(_updateService);
			if (_updateService != null)
				_updateService.nodeAdded(this, mn);
			_children.add(mn);
		}

		private void doAddChild(int rpt, MomNode mn) {
			final int repeatCount = _children.size();
			// rpt may equal the current count, which appends; anything outside 0..count is
			// rejected.
			if ((rpt < 0) || (rpt > repeatCount))
				throw new IllegalRepetitionException(rpt, 0, repeatCount);

			mn.setUpdateService(_updateService);
			if (_updateService != null)
				_updateService.nodeAdded(this, mn);
			_children.add(rpt, mn);
		}

	}

	private abstract class DeferredPlaceholder<T> implements IARMomPathContextPlaceholder<T> {

		protected NodeSpec _nodeSpec;
		private HasMomNodeUpdateService _root;
		protected DadNode _explicitlyRequiredDadNode;
		protected T _resolvedValue;
		protected MomNode _resolvedValueRoot;

		protected DeferredPlaceholder(NodeSpec nodeSpec) {

			// we can only handle TO_DATA and TEMP_VAR
			final PathNodeSpec pns = (nodeSpec == null) ? null : nodeSpec.getPathNodeSpec();
			final NodeSpecType nst = (pns == null) ? null : pns.getSpecType();
			final int specType = (nst == null) ? -1 : nst.asInt();

			// Only spec types 1 and 2 are accepted. The root is taken from _output or _temp at
			// construction time, so it reflects the state when the placeholder was made.
			if ((specType != NodeSpecType.TO_DATA) && (specType != NodeSpecType.TEMP_VAR))
				throw new IllegalArgumentException("Must be TO_DATA or TEMP_VAR NodeSpec");

			_nodeSpec = nodeSpec;

			int paramIdx = pns.d_pathSpecInReferee.r_contextIdxInNas;
			if (specType == NodeSpecType.TO_DATA) {
				_root = getOutputRoot(_output[paramIdx]);
			}
			else {
				_root = _temp[paramIdx];
			}
		}

		@Override
		public HasMomNodeUpdateService getRoot() {

			return _root;
		}

		@Override
		public DadNode getDadNode() {

			return (_explicitlyRequiredDadNode != null) ? _explicitlyRequiredDadNode : _nodeSpec.rgetDadNode(ActionRuntime.this);
		}

		@Override
		public void narrowDadNode(DadNode newDadNode) {

			_explicitlyRequiredDadNode = newDadNode;
		}

		/**
		 * called when undoing updates so that any cached reference to a deleted node is dropped
		 * @param staleNode node being deleted
		 */
		protected abstract void processMomNodeDeletion(MomNode staleNode);

	}

	private class DeferredMomNodePlaceholder extends DeferredPlaceholder<MomNode> implements ISingleNodePlaceholder {

		DeferredMomNodePlaceholder(NodeSpec nodeSpec) {
			super(nodeSpec);
		}

		@Override
		public MomNode get() {

			if (!hasGoodResolvedValue()) {
				_resolvedValue = _nodeSpec.rgetNode(ActionRuntime.this);
				_resolvedValueRoot = (_resolvedValue == null) ? null : _resolvedValue.getRoot();
			}
			return _resolvedValue;
		}

		@Override
		public MomNode getOrCreate(ExceptionMask mask) throws MomNodeException {

			if (!hasGoodResolvedValue()) {
				try {
					MomNode momNode = _nodeSpec.rgetOrCreateNode(ActionRuntime.this);
					if (momNode != null) {
						DadNode momsDad = momNode.getDadNode();
						// A loosely defined node found or created here is narrowed to the required
						// definition. An OverriddenDadNode contributes its overriding definition
						// rather than itself.
						if ((_explicitlyRequiredDadNode != null) && DadNodeUtils.isLooselyDefined(momsDad)) {
							DadNode override;
							if (_explicitlyRequiredDadNode instanceof OverriddenDadNode)
								override = ((OverriddenDadNode) _explicitlyRequiredDadNode).getOverridingDefinition();
							else
								override = _explicitlyRequiredDadNode;
							DadNode impliedOverride = DadNodeUtils.considerImplicitOverride(override, momsDad);
							if (impliedOverride != null) {
								momNode = momNode.narrowDadNode(impliedOverride);
							}
						}
					}
					_resolvedValue = momNode;
					_resolvedValueRoot = (_resolvedValue == null) ? null : _resolvedValue.getRoot();
				}
				catch (DataStateException dse) {
					throw new IllegalStateException("DeferredPlaceholder got a DataStateException", dse);
				}
			}
			return _resolvedValue;
		}

		@Override
		protected void processMomNodeDeletion(MomNode staleNode) {
			if (staleNode == _resolvedValue) {
				_resolvedValue = null;
				_resolvedValueRoot = null;
			}
		}

		private boolean hasGoodResolvedValue() {
			// A cached node stays valid only while its root is unchanged. If the node was
			// re-rooted (for example, attached elsewhere), it is resolved again from the NodeSpec.
			return ((_resolvedValue != null) && ((_resolvedValueRoot == null) || (_resolvedValue.getRoot() == _resolvedValueRoot)));
		}

		@Override
		public void remove(ExceptionMask mask) throws MomNodeException {

			if (hasGoodResolvedValue()) {
				_nodeSpec.rremoveNode(ActionRuntime.this, false);
				processMomNodeDeletion(_resolvedValue);
			}
		}

	}

	private class DeferredNodeSetPlaceholder extends DeferredPlaceholder<IChildNodeSet> implements INodeSetPlaceholder {

		DeferredNodeSetPlaceholder(NodeSpec nodeSpec) {
			super(nodeSpec);
		}

		@Override
		public IChildNodeSet get() {

			if (!hasGoodResolvedValue()) {
				setResolvedValue(_nodeSpec.rgetCNS(ActionRuntime.this));
			}
			return _resolvedValue;
		}

		@Override
		public IChildNodeSet getOrCreate(ExceptionMask mask) throws MomNodeException {

			if (!hasGoodResolvedValue()) {
				try {
					setResolvedValue(_nodeSpec.rgetOrCreateCNS(ActionRuntime.this));
				}
				catch (DataStateException dse) {
					throw new IllegalStateException("DeferredPlaceholder got a DataStateException", dse);
				}
			}
			return _resolvedValue;
		}

		@Override
		protected void processMomNodeDeletion(MomNode staleNode) {
			if (_resolvedValue instanceof ChildNodeSet) {
				ChildNodeSet childNodeSet = (ChildNodeSet) _resolvedValue;
				// The cache is dropped only when the deleted node is the root of the set's parent,
				// not when it is some other node in that tree.
				if (childNodeSet.getParent().getRoot() == staleNode) {
					setResolvedValue(null);
				}
			}
		}

		private boolean hasGoodResolvedValue() {
			if (_resolvedValue == null)
				return false;
			if (_resolvedValue instanceof ChildNodeSet) {
				ChildNodeSet childNodeSet = (ChildNodeSet) _resolvedValue;
				// Only a ChildNodeSet has a parent whose root can be checked. Any other node set,
				// once resolved, is kept until it is cleared.
				return ((_resolvedValueRoot == null) || ((childNodeSet.getParent().getRoot() == _resolvedValueRoot)));
			}
			else {
				return true;
			}
		}

		private void setResolvedValue(IChildNodeSet icns) {
			_resolvedValue = icns;
			if (_resolvedValue instanceof ChildNodeSet) {
				ChildNodeSet childNodeSet = (ChildNodeSet) _resolvedValue;
				_resolvedValueRoot = childNodeSet.getParent().getRoot();
			}
			else {
				_resolvedValueRoot = null;
			}
		}

		@Override
		public void remove(ExceptionMask mask) throws MomNodeException {

			throw new UnsupportedOperationException();
		}

	}
}
