/*
 * Resolves the definition behind a node given by the PathToNode property and yields its name as a
 * string. The check of which definition kind the input can support is made twice, in the same way:
 * validateConfiguration only marks the property unusable, while setProperties runs the same check,
 * keeps the chosen behaviour, and captures the NamedActionSet that owns the path. At run time
 * getValidObject resolves the node, doWork asks the stored behaviour for the defining config
 * object and builds a plain or prefixed name, and updateDestination writes that name into a simple
 * destination node.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.NamespaceRelatedReference;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.DefinitionGroup;
import com.zenvavio.transformer.dad.MDGRelated;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.xmlmappers.DefinitionKind;

import java.util.Map;

public class GetDefinition extends AER_Aware_ActionFunction {
	/**
	 * Root object of the input node spec; doWork uses its group reference and file naming to
	 * decide on, and build, a prefixed name.
	 */
	private NamedActionSet _nas;
	/**
	 * One of the three shared strategy instances below, chosen once per configuration by
	 * getBehaviour; setProperties never leaves it null.
	 */
	private GetDefinitionBehaviour _behaviour;
	/**
	 * When true, doWork may emit a namespace-qualified file name instead of the bare definition
	 * name.
	 */
	private boolean _includePrefix;

	@Override
	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration configuration) {
		NodeSpec inputNodeSpec = (NodeSpec) configuration
				.getPropertyValue("PathToNode");
		DefinitionKind definitionKind = DefinitionMapperUtils.getDefinitionKind(configuration);
		GetDefinitionBehaviour definitionBehaviour =
			getBehaviour(inputNodeSpec, definitionKind);
		// A null behaviour means the input's static definition cannot supply the requested kind,
		// so the configuration is rejected here rather than failing later in setProperties.
		if (definitionBehaviour == null) {
			configuration
					.setPropertyUnusable(
							"PathToNode",
							"Cannot get "+ definitionKind + " definition - input is not defined by a " + definitionKind);
		}
	}

	@Override
	public void setProperties(
                ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		NodeSpec inputNodeSpec = (NodeSpec) configuration
				.getPropertyValue("PathToNode");
        _includePrefix = DefinitionMapperUtils.getIncludePrefix(configuration);
        DefinitionKind definitionKind = DefinitionMapperUtils.getDefinitionKind(configuration);
        _behaviour = getBehaviour(inputNodeSpec, definitionKind);
        // validateConfiguration and this method use the same inputs, so a null here means
        // setProperties was reached on a configuration that validation had marked unusable.
        if (_behaviour == null) {
			throw new IllegalStateException(
					"Passed validateConfiguration but behaviour is null in setProperties");
		}
		_nas = (NamedActionSet) inputNodeSpec.getRootObject();
	}

	@Override
	protected boolean doWorkAffectsDestination() {
		// no work performed for final assignment!
		return false;
	}

	@Override
	protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
			throws ActionException, StructureException, ParseException,
			SkipAction {
		return mns.rgetNode(runtime);
	}

	@Override
	protected Object doWork(Object input,
			Object destination,
			ActionRuntime runtime) throws MomNodeException, SkipAction,
			ActionException {
		String definitionName = null;
 		MomNode inputNode = (MomNode) input;
 		// An absent input node yields a null name, and null is what updateDestination writes.
 		if (inputNode != null) {
 			ConfigObject definingConfigObject =
 				_behaviour.getDefiningConfigObject(inputNode.getDadNode());
 			// Only definitions tied to a message definition group are named; anything else,
 			// including a null from MESSAGE_DEFINITION_BEHAVIOUR when an any-node holds no message
 			// definition at run time, leaves the name null.
 			if (definingConfigObject instanceof MDGRelated) {
 				MDGRelated mdgRelated = (MDGRelated) definingConfigObject;
 				ConfigFile configFile = definingConfigObject.getConfigFile();
 				MessageDefinitionGroup mdg =
 					(MessageDefinitionGroup) mdgRelated.getGroupReference().getConfigFile().getObject();
 				DefinitionGroup dg = (DefinitionGroup) _nas.getGroupReference().getObject();
 				MessageDefinitionGroup unqualifiedMDG = dg.getUnqualifiedMDG(NodeSpecType.TEMP_VAR_TYPE);
 				// The prefix form is used only when prefixes are requested and the definition
 				// lives outside the unqualified group for temporary variables; for example, with
 				// _includePrefix true and mdg equal to unqualifiedMDG, the bare name is still
 				// returned.
 				definitionName =
 					((_includePrefix) && (mdg != unqualifiedMDG))?
 					NamespaceRelatedReference.getNameStringForFile(_nas, configFile) :
 					definingConfigObject.getName().toString();
			}
		}
		return definitionName;
	}
	
	@Override
	protected void updateDestination(Object input, Object destination, Object output, 
			ActionRuntime runtime)
			throws MomNodeException {
		String inputString = (String) output;
		SimpleNode sn = (SimpleNode) destination;
		sn.setStringValue(inputString, getExceptionMask());
	}

	private static GetDefinitionBehaviour getBehaviour(
			NodeSpec inputNS,
			DefinitionKind definitionKind) {
		// Decides from the static definition, before any runtime data exists; an any-node type
		// lets Component and MessageDefinition through because the real definition is known only
		// at run time.
		DadNode dn = inputNS.dgetDadNode();
		NamedComponentType definingType = DadNodeUtils.getDefiningNamedComponentType(dn);
		NamedComponent definingComponent = DadNodeUtils.getDefiningNamedComponent(dn);
		boolean isAnyNode = 
			(definingType != null) && definingType.isAnyNode();
		switch (definitionKind) {
		case ComponentType:
			if (definingType != null) {
				// ComponentType needs a defining named component type; an any-node type also
				// qualifies, since definingType is non-null for it.
				return TYPE_OVERRIDE_BEHAVIOUR;
			}
			break;
		case Component:
			if (isAnyNode || (definingComponent != null)) {
				return SUBSTITUTE_BEHAVIOUR;
			}
			break;
		case MessageDefinition:
			if (isAnyNode || (DadNodeUtils.unwrapWrappers(dn) instanceof MessageDefinition)) {
				return MESSAGE_DEFINITION_BEHAVIOUR;
			}
			break;
		default:
			throw new IllegalStateException("Unsupported definition kind: " + definitionKind);
		}
		// Reached when the input cannot supply the requested kind; callers treat null as an
		// unusable configuration.
		return null;
	}

	/**
	 * Strategy that maps a runtime DadNode to the config object whose name doWork reports.
	 */
	private interface GetDefinitionBehaviour {
		ConfigObject getDefiningConfigObject(DadNode definition);
	}

	private static final GetDefinitionBehaviour TYPE_OVERRIDE_BEHAVIOUR =
		new GetDefinitionBehaviour() {
			@Override
			public ConfigObject getDefiningConfigObject(DadNode definition) {
				return DadNodeUtils.getDefiningNamedComponentType(definition);
			}
	};

	private static final GetDefinitionBehaviour SUBSTITUTE_BEHAVIOUR =
		new GetDefinitionBehaviour() {
			@Override
			public ConfigObject getDefiningConfigObject(DadNode definition) {
				return DadNodeUtils.getDefiningNamedComponent(definition);
			}
	};

	/**
	 * Strips wrappers before testing, so a wrapped message definition is still found; any other
	 * node gives null.
	 */
	private static final GetDefinitionBehaviour MESSAGE_DEFINITION_BEHAVIOUR =
		new GetDefinitionBehaviour() {
			@Override
			public ConfigObject getDefiningConfigObject(DadNode definition) {
				DadNode dn = DadNodeUtils.unwrapWrappers(definition);
				if (dn instanceof MessageDefinition) {
					return (MessageDefinition) dn;
				} else {
					return null;
				}
			}
	};

}
