/*
 * Copies the exceptions recorded on a node into a repeating output structure, one complex entry
 * per exception. setProperties captures the Node input spec, the ruleset selector, the
 * IncludeChildren flag and the Exceptions output spec. doWork resolves the node and collects its
 * exceptions, returning null when there are none. updateDestination resolves the node again and
 * fills a child set with the ruleset, constraint, message, error code, owner path and related
 * paths of each exception. Every write uses MaskEverything.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.PathStringifier;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.List;
import java.util.Map;

public class GetExceptions extends AER_Aware_ActionFunction {
	private static final String NAME_NODE = "Node";
	private static final String NAME_RULESET = "Ruleset";
	private static final String NAME_INCLUDE = "IncludeChildren";
	private static final String NAME_OUTPUT = "Exceptions";

	private NodeSpec _inputSpec;
	private String _rulesetName;
	private boolean _includeChildren;
	/**
	 * Points at the repeating output; updateDestination appends to its child set and does not
	 * clear it first.
	 */
	private NodeSpec _outputSpec;

	public GetExceptions() {
		super();
	}

	@Override
	public void setProperties(
                ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		_inputSpec = (NodeSpec) properties.get(NAME_NODE);
		_rulesetName = properties.get(NAME_RULESET).toString();
		boolean b = ((Boolean) properties.get(NAME_INCLUDE)).booleanValue();
		_includeChildren = b;
		_outputSpec = (NodeSpec) properties.get(NAME_OUTPUT);
	}

	@Override
	protected boolean doWorkAffectsDestination() {
		return true;
	}

	@Override
	protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
			throws ActionException, StructureException, ParseException,
			SkipAction {
		// The value returned here is not read by doWork, which resolves _inputSpec itself.
		return mns.rgetSource(runtime);
	}


	@Override
	protected void updateDestination(Object input, Object destination,
			Object output, ActionRuntime runtime) throws MomNodeException,
			DataStateException {
		// Resolved again here because only the exception array is passed on as output; it is
		// needed as the anchor for the owner paths.
		MomNode inputNode = _inputSpec.rgetNode(runtime);
		MomNodeException[] exceptions = (MomNodeException[]) output;
		// This runs before the null check, so the call is made even when there are no exceptions
		// to write.
		IChildNodeSet cns = _outputSpec.rgetOrCreateCNS(runtime);
		ExceptionMask mask = ExceptionMask.MaskEverything;
		// Null output covers both an absent input node and a node with no exceptions, since doWork
		// maps an empty array to null.
		if (exceptions != null) {
			if (cns == null) {
				throw new IllegalStateException(
						"Child node set cannot be null when trying to update it");
			}
			for (MomNodeException ex : exceptions) {
				// Child slots of each entry: 0 is the ruleset, 1 the optional constraint, 2 the
				// message, 3 the optional error code, 4 the owner path, and 5 the related nodes.
				ComplexNode cn = (ComplexNode) cns.createAndAppendChild(mask);
				SimpleNode sn = (SimpleNode) cn.createChild(0, mask);
				sn.setStringValue(ex.getRulesetName(), mask);
				String constraint = ex.getConstraintName();
				if (constraint != null) {
					sn = (SimpleNode) cn.createChild(1, mask);
					sn.setStringValue(constraint, mask);
				}
				sn = (SimpleNode) cn.createChild(2, mask);
				sn.setStringValue(ex.getMessage(), mask);
				String errCode = ex.getErrorCode();
				if (errCode != null) {
					sn = (SimpleNode) cn.createChild(3, mask);
					sn.setStringValue(errCode, mask);
				}
				sn = (SimpleNode) cn.createChild(4, mask);
				MomNode ownerNode = ex.getOwnerNode();
				// The path is given relative to the input node's parent, so it starts at the input
				// node itself; this depends on the Node path still resolving here as it did in
				// doWork.
				PathStringifier stringifier = ownerNode
						.stringifier(inputNode.getParent());
				String pathToError = stringifier.withNamesAndTags().toString();
				sn.setStringValue(pathToError, mask);
                List<MomNodeException.RelatedNode> rnList = ex.getRelatedNodes();
				if (rnList.size() > 0) {
                    int childCount = 4; // last child filled so far
                    int labelCount = 0; // count of path labels
                    for (MomNodeException.RelatedNode rn : rnList) {
                    	childCount++;
                    	ComplexNode relatedPathNodes = (ComplexNode) cn.createChild(5, mask);
                    	sn = (SimpleNode) relatedPathNodes.createChild(0, mask);
                    	// Only related-path entries are numbered; for example, with relationship
                    	// "Ref", two related paths are labelled "Ref1" and "Ref2", while an absent
                    	// entry keeps plain "Ref". An entry that is neither creates slot 0 but
                    	// leaves it unset.
                    	if (rn._isRelatedPath) {
                    		sn.setStringValue(rn._relationship + ++labelCount, mask);
                    	} else if (rn._isAbsent) {
                    		sn.setStringValue(rn._relationship, mask);
                    	}
                    	sn = (SimpleNode) relatedPathNodes.createChild(1, mask);
                    	sn.setStringValue(rn._path, mask);
                    	// Path data is written only for entries that are present and carry data.
                    	if (!(rn._isAbsent) && (rn._pathData != null)) {
                        	sn = (SimpleNode) relatedPathNodes.createChild(2, mask);
                        	sn.setStringValue(rn._pathData, mask);
                    	}
                    	sn = (SimpleNode) relatedPathNodes.createChild(3, mask);
                    	// The absent flag is always written as a Boolean object, including when it
                    	// is false.
                    	sn.setObjectValue(Boolean.valueOf(rn._isAbsent), mask);
                   }
				}
			}
		}

	}

	@Override
	protected Object doWork(Object input, Object destination,
			ActionRuntime runtime) throws MomNodeException, SkipAction,
			ActionException {
		MomNode inputNode = _inputSpec.rgetNode(runtime);
		if (inputNode == null) {
			return null;
		}
		MomNodeException[] exceptions;
		// The same selectors as GetExceptionReport: "ALL" uses no ruleset filter, "ALL_SYSTEM"
		// adds the RevealSystem mask, and anything else is treated as a ruleset name.
		switch (_rulesetName) {
		case "ALL":
			exceptions = inputNode.getExceptions(_includeChildren);
			break;
		case "ALL_SYSTEM":
			exceptions =
				inputNode
						.getExceptions(ExceptionMask.RevealSystem, _includeChildren);
			break;
		default:
			exceptions = inputNode.getExceptions(_rulesetName, _includeChildren);
			break;
		}
		return ((exceptions == null) || (exceptions.length == 0)) ? null
				: exceptions;
	}

}
