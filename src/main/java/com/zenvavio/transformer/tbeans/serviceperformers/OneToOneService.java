/*
 * Plans a service operation that turns one input message into one output message through a mapping
 * definition. During configuration and runtime loading it reads the operation's mapping target.
 * That target names either one specific mapping definition or a whole definition group. In the
 * group case, loadRunTime builds a lookup from input DAD node to a usable mapping definition.
 * getOutputNode then uses either the single definition or the lookup to build the output node. The
 * DAD-node and group accessors walk the same target chain again on each call, so they also work
 * before runtime loading.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

import com.ellaria.translator.tbeans.InputFormat;
import com.ellaria.translator.tbeans.OutputFormat;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.DefinitionGroup;
import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.dad.MappingDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.ServiceOperationMappingTarget;
import com.zenvavio.transformer.dad.ServiceOperationTargetChoice;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.MappingDefinitionReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MessageContentFactory;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;

import java.util.HashMap;
import java.util.Map;

/**
 * Handling for Mapping reference
 * 
 * 
 */
public class OneToOneService extends SingleMessageService {
	/**
	 * Mapping target taken from the operation; set first by validateConfiguration if that ran,
	 * otherwise filled in by loadRunTime, which throws if it is still null.
	 */
	private ServiceOperationMappingTarget _mapTarget;
	/**
	 * Mapping definition named directly by the target; it stays null when the target names only a
	 * group, which switches getOutputNode and allowNullInput to group behaviour.
	 */
	private MappingDefinition _mapDef;
	/**
	 * Built only by loadRunTime when no fixed input DAD node exists, that is in group mode; it
	 * maps each input DAD node to the first qualifying mapping definition found for it.
	 */
	private Map<DadNode, MappingDefinition> _mappingDefinitions;

	/**
	 * Marks the configuration unusable when there is no mapping target, or the reference resolves
	 * to something other than a mapping definition. It also does so when the definition lacks
	 * exactly one non-repeating input and one non-repeating output. An absent choice or an absent
	 * mapping reference is left for other validation.
	 */
	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);
		ExposedServiceOperation op = (ExposedServiceOperation) owner;
		ServiceOperationTargetChoice choice = op.getServiceOperationTargetChoice();
		if (choice == null) {
			// Input validation will do the job for signalling the error
		} else {
			_mapTarget = choice.getServiceOperationMappingTarget();
			if (_mapTarget == null) {
				configuration.setReferenceUnusable("Mapping target must be specified");
			} else {
				MappingDefinitionReference mdr = _mapTarget.getMappingReference();
				// A null mapping reference means the target names a group instead, and group
				// contents are not checked here.
				if (mdr == null) {
					// must be group - definition groups may be incomplete
				} else {
					Object o = mdr.getObject();
					// An unresolved reference (null object) is not reported; only a resolved
					// object of the wrong type is.
					if (!(o instanceof MappingDefinition)) {
						if (o != null)
							configuration.setReferenceUnusable("Mapping Target is not a Mapping Definition");
					} else {
						MappingDefinition md = (MappingDefinition) o;
						// The input and output checks are independent. A definition with two
						// inputs and one repeating output gets both messages recorded.
						if (md.getInputDefinitionCount() != 1)
							configuration.setReferenceUnusable("Configuration requires exactly 1 input");
						else if (md.getInputDefinition(0).getRepeating()) {
							configuration.setReferenceUnusable("Input must not be repeating");
						}
						if (md.getOutputDefinitionCount() != 1)
							configuration.setReferenceUnusable("Configuration requires exactly 1 output");
						else if (md.getOutputDefinition(0).getRepeating()) {
							configuration.setReferenceUnusable("Output must not be repeating");
						}
					}
				}
			}
		}
	}

	/**
	 * Follows choice, mapping target, mapping reference and resolved object, returning null as
	 * soon as any step is null. References are instantiated before reading input definition 0,
	 * because its DAD referee is read through them. In group mode this is always null.
	 */
	@Override
	public DadNode getFixedDadNodeFromOperation() {
		ServiceOperationTargetChoice choice = _operationDefinition.getServiceOperationTargetChoice();
		if (choice != null) {
			ServiceOperationMappingTarget mapt = choice.getServiceOperationMappingTarget();
			if (mapt != null) {
				MappingDefinitionReference mdr = mapt.getMappingReference();
				if (mdr != null) {
					NamedActionSet nas = (NamedActionSet) mdr.getObject();
					if (nas != null) {
						nas.instantiateAllReferences();
						return nas.getInputDefinition(0).getDadReferee();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Mirror of getFixedDadNodeFromOperation, but returns the DAD referee of output definition 0.
	 */
	@Override
	public DadNode getOutputDadNode() {
		ServiceOperationTargetChoice choice = _operationDefinition.getServiceOperationTargetChoice();
		if (choice != null) {
			ServiceOperationMappingTarget mapt = choice.getServiceOperationMappingTarget();
			if (mapt != null) {
				MappingDefinitionReference mdr = mapt.getMappingReference();
				if (mdr != null) {
					NamedActionSet nas = (NamedActionSet) mdr.getObject();
					if (nas != null) {
						nas.instantiateAllReferences();
						return nas.getOutputDefinition(0).getDadReferee();
					}
				}
			}
		}
		return null;
	}

	/**
	 * True only when a mapping target exists but carries no mapping reference. That is the same
	 * condition under which loadRunTime may build the per-input lookup.
	 */
	@Override
	public boolean exposesEntireGroup() {
		ServiceOperationTargetChoice choice = _operationDefinition.getServiceOperationTargetChoice();
		if (choice != null) {
			ServiceOperationMappingTarget mapt = choice.getServiceOperationMappingTarget();
			if (mapt != null) {
				MappingDefinitionReference mdr = mapt.getMappingReference();
				return (mdr == null);
			}
		}
		return false;
	}

	@Override
	public MessageDefinitionGroup getInputMDGForOperation() {
		DefinitionGroup dg = getDefinitionGroup();
		return (dg == null) ? null : dg.getInputMDG();
	}

	@Override
	public MessageDefinitionGroup getOutputMDGForOperation() {
		DefinitionGroup dg = getDefinitionGroup();
		return (dg == null) ? null : dg.getOutputMDG();
	}

	/**
	 * Finds the definition group from either branch of the target. A mapping reference yields the
	 * group of the referenced definition, or null if the reference does not resolve. Otherwise the
	 * target's own group reference is used. The choice is not null-checked here, unlike the other
	 * accessors.
	 */
	private DefinitionGroup getDefinitionGroup() {
		ServiceOperationTargetChoice choice = _operationDefinition.getServiceOperationTargetChoice();
		DefinitionGroup dg;
		ServiceOperationMappingTarget mapTarg = choice.getServiceOperationMappingTarget();
		if (mapTarg != null && mapTarg.getMappingReference() != null) {
			MappingDefinitionReference mdr = mapTarg.getMappingReference();
			MappingDefinition md = (MappingDefinition) mdr.getObject();
			if (md == null) {
				return null;
			} else {
				DefinitionGroupReference dgr = md.getGroupReference();
				dg = (DefinitionGroup) dgr.getObject();
			}
		} else if (mapTarg != null && mapTarg.getGroupReference() != null) {
			dg = (DefinitionGroup) mapTarg.getGroupReference().getObject();
		} else
			dg = null;
		return dg;
	}

	/**
	 * The superclass loads first. The mapping target is then recovered from the operation
	 * definition if validateConfiguration did not store one.
	 */
	@Override
	public void loadRunTime() throws ConfigFileContentException, ConfigFileStructureException {
		super.loadRunTime();
		if (_mapTarget == null) {
			ServiceOperationTargetChoice choice = _operationDefinition.getServiceOperationTargetChoice();
			if (choice != null) {
				_mapTarget = choice.getServiceOperationMappingTarget();
				if (_mapTarget != null && _mapTarget.getMappingReference() != null) {
					_mapDef = (MappingDefinition) _mapTarget.getMappingReference().getObject();
				}
			}
		}
		if (_mapTarget == null) {
			throw new ConfigFileStructureException("Mapping target must be specified");
		}
		// Covers the case where validateConfiguration set _mapTarget but never resolved the
		// definition itself.
		if (_mapDef == null && _mapTarget.getMappingReference() != null) {
			_mapDef = (MappingDefinition) _mapTarget.getMappingReference().getObject();
		}
		// With no fixed input node the operation exposes a group. Every mapping definition in the
		// group's mapping-definitions branch is loaded through the project and filtered.
		if (getFixedInputDadNode() == null) {
			DefinitionGroupReference dgr = _mapTarget.getGroupReference();
			DefinitionGroup dg = (DefinitionGroup) dgr.getObject();
			ConfigFileGroup cfg = ConfigFileGroup.configFileGroupForPropertiesObject(dg);
			ConfigFileGroup mapDefs = (ConfigFileGroup) cfg.getBranch(GroupName.MAPPING_DEFINITIONS);
			Project p = mapDefs.getProject();
			_mappingDefinitions = new HashMap<DadNode, MappingDefinition>();
			for (String name : mapDefs.getNames()) {
				ConfigFile cf = mapDefs.configFileForName(name);
				MappingDefinition md = (MappingDefinition) p.getRunTimeObject(cf);
				// Keeps a definition only if it has exactly one non-repeating input and one
				// non-repeating output, and its output DAD node is not incomplete. Any other
				// definition is skipped silently.
				if (!(md.getInputDefinitionCount() != 1 || md.getInputDefinition(0).getRepeating()
						|| md.getOutputDefinitionCount() != 1 || md.getOutputDefinition(0).getRepeating() || DadNodeUtils
							.isIncompleteDadNode(md.getOutputDefinition(0).getDadReferee()))) {
					// this definition meets criteria
					DadNode dnIn = md.getInputDefinition(0).getDadReferee();
					// If two qualifying definitions share an input node, the one met first in
					// getNames order wins and later ones are ignored.
					if (!_mappingDefinitions.containsKey(dnIn)) {
						_mappingDefinitions.put(dnIn, md);
					}
				}
			}
		}
	}

	@Override
	protected void validateInputTypeForService(ParameterType type, Property p) {
		DadNode dn = getFixedDadNodeFromOperation();
		validateParameterTypeForService(dn, type, p, true);
	}

	@Override
	protected void validateOutputTypeForService(ParameterType type, Property p) {
		DadNode dn = getOutputDadNode();
		validateParameterTypeForService(dn, type, p, false);
	}

	/**
	 * A String parameter is refused only if binary content is required and the matching format is
	 * RAW. If the effective BOT name is "Binary", binary is required. A different BOT name never
	 * requires it. With no BOT name, the defining group's String-content support decides. Example:
	 * BOT "Binary", STRING type, RAW input gives "Cannot use String as Binary Bot is used".
	 * Nothing happens when the property or node is null.
	 */
	private void validateParameterTypeForService(DadNode dn, ParameterType type, Property p, boolean input) {
		if (p != null && dn != null) {
			// Determine whether only Binary messages can be used
			String botName = dn.dgetEffectiveBOTName();
			boolean requiresBinary;
			String validationMsg;
			if (botName != null) {
				// if using Binary Bot then Binary required
				requiresBinary = "Binary".equals(botName);
				validationMsg = " as Binary Bot is used";
			} else {
				MessageDefinitionGroup inputMdg = dn.getDefiningGroup();
				requiresBinary = !MessageContentFactory.supportStringContent(inputMdg);
				validationMsg = " unless the group supports String content";
			}
			boolean formatRaw;
			if (input)
				formatRaw = getInputFormat() == InputFormat.RAW;
			else
				formatRaw = getOutputFormat() == OutputFormat.RAW;

			if (requiresBinary && type == ParameterType.STRING && formatRaw) {
				p.setUnusable("Cannot use String" + validationMsg);
			}
		}
	}

	@Override
	public DefinitionType getDefinitionType() {
		return DefinitionType.MAPPING_RELATED;
	}

	@Override
	public RuleSetSupport getRuleSetSupport() {
		return RuleSetSupport.BOTH;
	}

	@Override
	public MomNode getOutputNode(MomNode inputNode, RuntimeContext context) throws ActionException, UnrecognizedMessageException {
		// A single definition takes priority. Otherwise the input's own DAD node selects the
		// definition, and an input type with no entry raises UnrecognizedMessageException naming
		// the input. Having neither means loadRunTime did not complete.
		if (_mapDef != null) {
			return _mapDef.makeNode(inputNode, context);
		} else if (_mappingDefinitions != null) {
			MappingDefinition md = _mappingDefinitions.get(inputNode.getDadNode());
			if (md != null) {
				return md.makeNode(inputNode, context);
			} else {
				throw new UnrecognizedMessageException("No suitable mapping definition matching input: "
						+ inputNode.getName(), inputNode.getName());
			}
		} else
			throw new IllegalStateException("No Mapping target specified");

	}

	/**
	 * Null input is allowed only with a single mapping definition whose first input is optional;
	 * group mode never allows it.
	 */
	@Override
	protected boolean allowNullInput() {
		return _mapDef != null && _mapDef.getInputDefinition(0).getOptional();
	}

}
