package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.smartreferences.ConverterInfoReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Map;

/**
 * 
 * AutoGenerateID is a Simple Mapper that generates a new ID based on the input.
 * The entire input is treated as a single ID String, to which an increasing
 * count is appended until the ID is unique.
 */
public class AutoGenerateID extends AER_Aware_ActionFunction {

	/**
	 * The key under which the last used ID number is kept on the root runtime,
	 * built from the mapper's full class name and the input spec. The ID is
	 * persisted across invocations so we don't have to reiterate through all IDs.
	 */
	private String _key;

	public AutoGenerateID() {
		super();
	}

	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		NodeSpec ns = (NodeSpec) properties.get("Input");
		if (ns != null) {
			// The key includes the input spec, so each differently configured input keeps its own
			// counter.
			_key = this.getClass().getName() + ns.getTruncatable().toString();
		}
	}

	@Override
	public int instancePattern() {
		// Returns 1 from instancePattern; the counter itself is held on the root runtime under
		// _key, not on this instance.
		return PROPERTYVALUE_SPECIFIC;
	}

	@Override
	protected boolean doWorkAffectsDestination() {
		return false;
	}

	@Override
	protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException,
			ParseException, SkipAction {
		return runtime.getObjectFromNodeSpec(mns);
	}

	/**
	 * See if the input is already used as an ID of an element. If so, append an
	 * increasing count to the end of it until it is unique
	 * 
	 */
	@Override
	protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws MomNodeException,
			SkipAction, ActionException {

		ComplexNode rootNode = null;
		ComplexNode duplicateNode = null;
		boolean idAlreadyUsed = true;
		int idNum = 0;
		String newID = input.toString();

		// Take the ID and see if it already exists somewhere in our MOM. If so,
		// append an increasing count
		// to the ID until it is unique.

		ActionRuntime rootRuntime = runtime.getRootRuntime();

		// An empty input still yields an ID, e.g. "ID1", "ID2".
		if (newID == null || newID.length() == 0) {
			// Looks like we got a null or empty string. Assign a default ID...
			newID = "ID";
		}
		String baseID = newID;
		// Counting resumes after the last number stored, so with a stored 3 and input "item" the
		// first candidate is "item4", even if a lower number is free.
		Integer idInt = (Integer) rootRuntime.getUserObject(_key);
		if (idInt != null) {
			idNum = idInt.intValue();
		}
		while (idAlreadyUsed) {
			// Numbering starts at 1: a free base "item" still becomes "item1", never plain "item".
			idNum++;
			newID = baseID + idNum;

			if (destination instanceof ComplexNode) {
				// Get the root instance to our destination and traverse all
				// nodes in that branch, looking for our ID
				ComplexNode cn = (ComplexNode) destination;
				rootNode = (ComplexNode) cn.getRoot();
			} else {
				// A simple destination must already be attached, because uniqueness is checked
				// across its root tree.
				ComplexNode cn = ((SimpleNode) destination).getParent();
				if (cn == null) {
					throw new DataStateException(
							"Unable to generate unique ID. The target node does not have a parent so we cannot guarantee uniqueness.");
				}
				rootNode = (ComplexNode) cn.getRoot();
			}

			duplicateNode = rootNode.getElementWithID(newID);

			if (duplicateNode == null) {
				// Our iD is not used. Exit while loop.
				idAlreadyUsed = false;
				// Remember where we are at in case the root runtime is
				// preserved
				rootRuntime.putUserObject(_key, idNum);
			}
		}
		return newID;
	}

	@Override
	protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime)
			throws MomNodeException {
		((SimpleNode) destination).setObjectValue(output, getExceptionMask());
	}

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);
		String outputPropertyName = "Output";
		NodeSpec mns = (NodeSpec) configuration.getPropertyValue(outputPropertyName);
		DadNode dn = mns.dgetDadNode();
		FormatSpecifications fs = (dn == null) ? null : dn.dgetFormatSpecifications();
		ConverterInfoReference cir = (fs == null) ? null : fs.dgetEffectiveConverterReference();
		String converterName = (cir == null) ? null : cir.toString();
		// The output must use the ID converter, since uniqueness is looked up by element ID.
		if (!"ID".equals(converterName)) {
			configuration.setPropertyUnusable(outputPropertyName, outputPropertyName + " is not of type ID");
		}

	}

}
