/*
 * Runs one configured mapping over each suitable child of the input and appends every non-null
 * result to the destination set. setProperties caches the mapping, the type and duck-typing flag
 * of its first input, and the UnexpectedChild option. doWork gathers candidates through
 * findApplicableInputs, which asks isApplicableInput and, depending on the option, fails on, skips
 * or searches below unsuitable nodes. Each candidate is mapped into a fresh unattached placeholder
 * typed like the destination, and only filled placeholders are appended. validateConfiguration
 * requires a mapping with exactly one non-repeating input and output, and checks the configured
 * Output type against the mapping's output.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.InputOutputDefinition;
import com.zenvavio.transformer.dad.MappingDefinition;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.MappingDefinitionReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.ISingleNodePlaceholder;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

/**
 * Applies a mapping to all the valid children of the input. Valid children are those who are of the dad type of the
 * first input of the mapping. The outputs are chained to an output set provided to the destination.
 */
public class ApplyMapping extends AER_Aware_ActionFunction {

	/**
	 * Compared with _option in findApplicableInputs; under this value a single unsuitable child
	 * aborts the whole action with a configuration-related exception.
	 */
	private static final String ERRORONINVALID = "Uniform Children";

	private static final String IGNOREINVALID = "Ignore Invalid Children";

	/**
	 * Under this value complex nodes are searched below whether or not they were accepted
	 * themselves.
	 */
	private static final String RECURSECOMPLEX = "Recursively Hunt Suitable Children";

	private static final String INPUT_MAPPING = "Input1";

	/**
	 * The mapping run once per candidate; its references are instantiated in setProperties before
	 * any use.
	 */
	private MappingDefinition _md;

	/**
	 * The declared type of the mapping's single input, used for the IS-A test when that input is
	 * not duck-typed.
	 */
	private DadNode _inputDadType;

	private String _option;

	/**
	 * Taken from input 0 of the mapping; chooses between the duck test and the IS-A test in
	 * isApplicableInput.
	 */
	private boolean _duckTypedInput;

	public ApplyMapping() {
		super();
	}

	/**
	 * Candidates come from the direct children of a ComplexNode or from each repeat of an
	 * IChildNodeSet; any other input yields no candidates and adds nothing. Results are written
	 * straight into the destination here, which is why updateDestination is empty.
	 */
	@Override
	/**
	 * Function that applies a mapping to a set of valid children and populates the parent node with 0 or more results.
	 */
	protected Object doWork(Object input, Object destination, ActionRuntime actionRuntime) throws SkipAction, ActionException, MomNodeException {
		/*
		 * Outer most node may be complex or set
		 */
		ArrayList<MomNode> applicableInputs = new ArrayList<MomNode>();

		if (input instanceof ComplexNode) {
			ComplexNode complexIn = (ComplexNode) input;
			Enumeration children = complexIn.childEnumeration();
			while (children.hasMoreElements()) {
				findApplicableInputs((MomNode) children.nextElement(), applicableInputs);
			}
		} else if (input instanceof IChildNodeSet) {
			IChildNodeSet cns = (IChildNodeSet) input;
			int count = cns.getRepeatCount();
			for (int i = 0; i < count; i++) {
				findApplicableInputs(cns.getChild(i), applicableInputs);
			}
		}
		// The destination must be a child node set; any other type raises ClassCastException here,
		// even when no candidates were found.
		IChildNodeSet destinationSet = (IChildNodeSet) destination;

		for (MomNode child : applicableInputs) {
			// A new placeholder per candidate keeps each run's output separate; it carries the
			// destination set's node type so the mapping knows what to build.
			ISingleNodePlaceholder isnp = ActionRuntime.makeUnattachedMomNodePlaceholder(destinationSet.getDadNode());
			// One-element arrays match the single input and single output that
			// validateConfiguration demands.
			_md.doUpdate(new Object[] { child }, new Object[] { isnp }, actionRuntime);
			MomNode outputMom = isnp.get();
			// A run that leaves the placeholder empty contributes nothing, so three candidates may
			// append fewer than three results.
			if (outputMom != null) {
				destinationSet.appendChild(outputMom, ExceptionMask.MaskNothing);
			}
		}
		return null;
	}

	private boolean isApplicableInput(MomNode child) {
		if (child.getTse() == SchemaEquivalent.BASE_CONTENT) {
			// Nodes in tree state 14 are never applicable.
			return false;
		}
		// Duck-typed inputs are matched structurally against the mapping's input definition;
		// otherwise the child's type must pass dadNodeIsA against the cached input type.
		if (_duckTypedInput) {
			return _md.isDuckCompatible(_md.getInputDefinition(0), child.getDadNode());
		} else {
			return DadNodeUtils.dadNodeIsA(child.getDadNode(), _inputDadType);
		}
	}

	/**
	 * Adds accepted nodes in pre-order, each parent before its descendants, so results are
	 * appended in that same order.
	 */
	private void findApplicableInputs(MomNode mom, ArrayList<MomNode> applicableInputs) throws ActionException {
		if (isApplicableInput(mom)) {
			applicableInputs.add(mom);
		} else {
			// Under any other option value an unsuitable node is skipped without error.
			if (_option.equals(ERRORONINVALID)) {
				throw new ConfigurationRelatedActionException("Invalid child found in parent. Child Name: " + mom.getDadNode().getName());
			}
		}
		// With this option an accepted complex node and its accepted descendants are all mapped,
		// each as a separate candidate.
		if (_option.equals(RECURSECOMPLEX) && (mom instanceof ComplexNode)) {
			Enumeration children = ((ComplexNode) mom).childEnumeration();
			while (children.hasMoreElements()) {
				MomNode child = (MomNode) children.nextElement();
				findApplicableInputs(child, applicableInputs);
			}
		}
	}

	@Override
	protected boolean doWorkAffectsDestination() {
		return true;
	}

	@Override
	/**
	 * Should return the destination to which this function will write output.
	 */
	protected Object getValidObject(NodeSpec mns, ActionRuntime ar) throws ActionException, StructureException,
			ParseException, SkipAction {
		// Returns the runtime source of the spec, which doWork then tests as a ComplexNode or
		// IChildNodeSet.
		return mns.rgetSource(ar);
	}

	@Override
	protected void updateDestination(Object input, Object destination, Object output,
			ActionRuntime actionRuntime) throws MomNodeException {
	}

	@Override
	protected Object[] makeInputArray(int inputCount) {
		// Only allocates; every entry starts as null.
		return new Object[inputCount];
	}

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		/*
		 * Validate input by checking for:
		 * 
		 * __ Exactly 1 input __ Input Must Be Non Repeating
		 * 
		 * validate output by checking for
		 * 
		 * __ Exactly 1 output __ output must be non repeating
		 */
		MappingDefinitionReference mdr = (MappingDefinitionReference) configuration.getPropertyValue(INPUT_MAPPING);
		// Without a mapping nothing else can be checked, so validation stops here.
		if (mdr == null) {
			configuration.setPropertyUnusable(INPUT_MAPPING, "The Mapping must exist");
			return;
		} else {
			MappingDefinition md = (MappingDefinition) mdr.getObject();
			if (md.getInputDefinitionCount() != 1 || md.getInputDefinition(0) == null
					|| md.getInputDefinition(0).getRepeating()) {
				configuration.setPropertyUnusable(INPUT_MAPPING, "The Mapping must have exactly 1 non-repeating input");
			} else if (md.getOutputDefinitionCount() != 1 || md.getOutputDefinition(0) == null
					|| md.getOutputDefinition(0).getRepeating()) {
				configuration.setPropertyUnusable(INPUT_MAPPING,
						"The Mapping must have exactly 1 non-repeating output");
			} else {
				// Ensure the type is valid.
				InputOutputDefinition outputDefinition = md.getOutputDefinition(0);

				// References must be instantiated before the output definition's type is read
				// below.
				md.instantiateAllReferences();

				NodeSpec outNS = (NodeSpec) configuration.getPropertyValue("Output");
				DadNode outDad = outNS.dgetDadNode();
				DadNode requiredDad = outputDefinition.getDadReferee();

				// A duck-typed output accepts an any-node destination outright; otherwise the
				// destination type must pass the mapping's duck test, and the reason it gives is
				// added to the message.
				if (outputDefinition.getDuckTyped()) {

					if (!DadNodeUtils.isAnyNode(outDad)) {
						if (!md.isDuckCompatible(outputDefinition, outDad)) {
							outNS.setUnusable("Type fails duck test for required type: "
									+ outputDefinition.getRef()
									+ " ("
									+ md.getDuckCompatibilityErrorMessage(outputDefinition, outDad)
									+ ")");
						}
					}
				} else {
					// First, perform IS-A test.
					boolean isCompatible = DadNodeUtils.isCompatibleContext(requiredDad, outDad, true);
					// The destination passes if it is compatible in context with the required
					// type, or if an implicit override exists between the two.
					if (!isCompatible && DadNodeUtils.considerImplicitOverride(requiredDad, outDad) == null) {
						outNS.setUnusable("Type is incompatible with required type: '" + outputDefinition.getRef()
								+ "'");
					} else {
						//
						// Without a BOT binding, also insist that the output type
						// could be the declared type.
						//
						if (outputDefinition.getBotReference() == null
								&& !DadNodeUtils.dadNodeCouldBeA(outDad, requiredDad, true)) {
							// Without a BOT reference the destination must also be able to be the
							// required type; the message says component or type depending on the
							// required node.
							String error;
							if (requiredDad instanceof NamedComponent) {
								error = "Must be component '";
							} else {
								error = "Must be type '";
							}
							outNS.setUnusable(error + requiredDad.getName() + "'");
						}
					}
				}
			}
		}
	}

	/**
	 * Assumes validateConfiguration passed: the mapping, the UnexpectedChild option and input 0
	 * must all be present, or a NullPointerException follows.
	 */
	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		MappingDefinitionReference mdr = (MappingDefinitionReference) properties.get(INPUT_MAPPING);
		_md = (MappingDefinition) mdr.getObject();
		_md.instantiateAllReferences();
		OptionPropertyValue opv = (OptionPropertyValue) properties.get("UnexpectedChild");
		_option = opv.value;
		_duckTypedInput = _md.getInputDefinition(0).getDuckTyped();
		_inputDadType = _md.getInputDefinition(0).getDadReferee();
	}
}
