/*
 * Copies each node that an XPath expression selects from one input node into the destination
 * child-node set, converting each to the destination's definition. validateConfiguration checks
 * the Input property at configuration time, and setProperties caches the expression and two flags
 * that doWork reads later. Inputs after the first are evaluated and handed to the XPath evaluator
 * as variables named var1, var2 and so on. Because doWork appends to the destination itself,
 * updateDestination does nothing.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.mom.ValidationFailureException;
import com.zenvavio.transformer.mom.dom.XPathEvaluator;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

/**
 * <p>
 * Title: Trace
 * </p>
 * <p>
 * Description: Copy of components selected by an xpath into the destination.
 * </p>
 */
public class CopyByXPath extends AER_Aware_ActionFunction {

	private static final String INPUT_NAME = "Input";
	public static final String XPATH_PROPERTY_NAME = "XPath";
	public static final String VAR_PROPERTY_NAME_PREFIX = "var";
	private static final String USE_PARSED_BINDINGS_PROPERTY_NAME = "UseBindingsFromParse";
	private static final String ABORT_IF_INVALID_PROPERTY_NAME = "AbortIfInvalid";

	private boolean _useParsedBindings;
	private String _expression;
	private boolean _abortIfExceptions;

	/**
	 * Marks Input unusable unless it refers to exactly one node whose definition is an element,
	 * attribute, wildcard, attribute wildcard or type; other kinds cannot be selected by XPath.
	 */
	public void validateConfiguration(ConfigObject configObject, TBeanConfiguration tBeanConfig) {
		super.validateConfiguration(configObject, tBeanConfig);
		NodeSpec mns = (NodeSpec) tBeanConfig.getPropertyValue(INPUT_NAME);
		if (mns.getPathNodeSpec() == null) {
			tBeanConfig.setPropertyUnusable(INPUT_NAME, "Input must refer to a node");
		} else if (mns.getPathNodeSpec().dgetPathInNAS() != null && !mns.getPathNodeSpec().dgetPathInNAS().isSingleNode()) {
			tBeanConfig.setPropertyUnusable(INPUT_NAME, "Input must refer to a single node");
		} else if (mns.dgetDadNode() != null) {
			int tse = mns.dgetDadNode().getSchemaEquivalentAsInt();
			switch (tse) {
				case SchemaEquivalent.ELEMENT :
				case SchemaEquivalent.ATTRIBUTE :
				case SchemaEquivalent.WILDCARD :
				case SchemaEquivalent.ATTRIBUTE_WILDCARD :
				case SchemaEquivalent.TYPE :
					break;
				default :
					tBeanConfig
							.setPropertyUnusable(INPUT_NAME, "Cannot refer to a " + SchemaEquivalent.stringForType(tse) + " with XPath");
			}
		}

		String expression = (String) tBeanConfig.getPropertyValue(XPATH_PROPERTY_NAME);
	}

	public void setProperties(ConfigObject configObject, Map properties, TBeanConfiguration tBeanConfig) {
		super.setProperties(configObject, properties, tBeanConfig);
		_expression = (String) tBeanConfig.getPropertyValue(XPATH_PROPERTY_NAME);
		Boolean b = (Boolean) tBeanConfig.getPropertyValue(USE_PARSED_BINDINGS_PROPERTY_NAME);
		// A missing UseBindingsFromParse property counts as false.
		_useParsedBindings = b != null && b;
		b = (Boolean) tBeanConfig.getPropertyValue(ABORT_IF_INVALID_PROPERTY_NAME);
		// A missing AbortIfInvalid property counts as false, so invalid copies are appended.
		_abortIfExceptions = b != null && b;
	}

	protected boolean isSingleSource() {
		return false;
	}

	/**
	 * doWork casts its input to NodeSpec[]: the first element is the node to search and the rest
	 * are variable inputs.
	 */
	protected Object[] makeInputArray(int length) {
		return new NodeSpec[length];
	}

	/**
	 * Passes the NodeSpec through unresolved, because doWork resolves the first one to a MomNode
	 * and the rest to variable values.
	 */
	protected Object getValidObject(NodeSpec nodeSpec, ActionRuntime actionRuntime)
			throws ActionException, StructureException, ParseException, SkipAction {
		return nodeSpec;
	}

	protected Object doWork(Object input, Object destination, ActionRuntime actionRuntime)
			throws MomNodeException, SkipAction, ActionException {
		NodeSpec[] inputs = (NodeSpec[]) input;
		int inputLen = inputs.length;
		// The first input is the node the XPath is evaluated against, so without it no selection
		// is possible.
		if (inputLen < 1 || inputs[0] == null) {
			throw new IllegalStateException("No input node property definition");
		}
		MomNode source = (MomNode) inputs[0].rgetSource(actionRuntime);
		Map<String, Object> variables = null;

		// get variable bindings, if any
		for (int i = 1; i < inputLen; i++) {
			// Null values are skipped and leave that variable unbound; for example, inputs [node,
			// a, null, c] bind only var1 and var3.
			Object varValue = actionRuntime.getObjectFromNodeSpec(inputs[i]);
			if (varValue != null) {
				// The map is created only at the first non-null value, so variables stays null
				// when no variable has a value.
				if (variables == null)
					variables = new HashMap<String, Object>(inputLen - i);
				variables.put(VAR_PROPERTY_NAME_PREFIX + i, varValue);
			}
		}

		try {
			IChildNodeSet destinationCNS = (IChildNodeSet) destination;
			DadNode outDad = destinationCNS.getDadNode();
			// Each selected node is converted and appended, and nothing is appended when the
			// expression selects no nodes.
			for (MomNode selected : XPathEvaluator.selectNodes(source, _expression, _useParsedBindings, variables)) {
				MomNode outMom = makeDestinationMom(outDad, selected);
				// With AbortIfInvalid set, the first invalid copy throws, and copies already
				// appended for earlier selected nodes remain in the destination.
				if (_abortIfExceptions && outMom.hasExceptions()) {
					ValidationFailureException vfe = new ValidationFailureException(
							actionRuntime.getNamedActionSet().getName() + " : CopiedDataIsInvalid",
							"CopyByXPath produced invalid " + outDad.getName() + "\n" + outMom.getExceptionReport(),
							outMom.getExceptions());
					throw new MessageProcessingActionException(vfe);
				}
				destinationCNS.appendChild(outMom, ExceptionMask.MaskEverything);
			}
		} catch (XPathExpressionException e) {
			// A malformed expression is reported as a configuration error that includes the
			// evaluator's message.
			throw new ConfigurationRelatedActionException("Invalid XPath expression '" + _expression + "' " + e.getMessage());
		}
		return null;
	}

	/**
	 * Builds the copy in one of three ways: a clone when the definitions are compatible in
	 * context, copyFrom into a new node when neither is wildcard-compatible with the other, and
	 * otherwise CopyWildcard.copy, which copies the value or re-parses the serialized node as the
	 * destination definition.
	 */
	private MomNode makeDestinationMom(DadNode outDad, MomNode selected)
			throws ConfigurationRelatedActionException, MomNodeException, MessageProcessingActionException {
		DadNode inDad = selected.getDadNode();
		MomNode outMom;
		if (DadNodeUtils.isCompatibleContext(outDad, inDad, true)) {
			outMom = selected.cloneNode();
		} else if (CopyWildcard.getCompatibilityError(inDad, outDad, false) != null
				&& CopyWildcard.getCompatibilityError(outDad, inDad, true) != null) {
			// not wildcard compatible in either direction
			outMom = MomNode.makeMom(outDad);
			outMom.copyFrom(selected);
		} else {
			try {
				outMom = CopyWildcard.copy(selected, MomNode.makeMom(outDad));
			} catch (ParseException mne) {
				// On a parse failure the copy is fatal with AbortIfInvalid; otherwise a new
				// destination node carrying the exception is returned, and doWork appends it.
				if (_abortIfExceptions)
					throw new MessageProcessingActionException(mne);
				outMom = MomNode.makeMom(outDad);
				outMom.addException(mne);
			}
		}
		return outMom;
	}

	/**
	 * Returns true because doWork appends the copies to the destination itself.
	 */
	protected boolean doWorkAffectsDestination() {
		return true;
	}

	protected void updateDestination(Object input, Object destination, Object output, ActionRuntime actionRuntime)
			throws MomNodeException, DataStateException {
		// destination is updated in doWork()
	}
}
