/*
 * Builds the keys that config files are stored under, always relative to the owning project's
 * group, and checks whether a key is already taken. Each builder throws IllegalStateException when
 * the object has no project or no resolvable group, instead of returning a partial key.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.InputOutputDefinition;
import com.zenvavio.transformer.dad.NamedActionSet;

public class ConfigFileNamerUtils
{
	private ConfigFileNamerUtils()
	{
		throw new UnsupportedOperationException("non-instantiable");
	}

	/**
	 * Key order is the given folders, then the root object's name.
	 */
	public static String getConfigFileNameForNonGroupRelated(RootObject ro, GroupName... folders)
	{
		Project p = ro.getProject();
		if (p == null)
			throw new IllegalStateException("The root object does not belong to a project");

		ConfigFileGroup projectGroup = p.getProjectGroup();
		return projectGroup.fullKey(folders, ro.getName());
	}


	/**
	 * The group is resolved through the reference; the key is the group's full name, then folders,
	 * then the object's name.
	 */
	public static String getConfigFileNameForGroupRelated(GroupRelated gr, GroupName... folders)
	{
		GroupReference ref = gr.getGroupReference();
		if (ref == null)
			throw new IllegalStateException("The group reference has not been set");

		ConfigFileGroup groupCfg = ref.configFileGroupForName();
		if (groupCfg == null || groupCfg.getProject() == null)
			throw new IllegalStateException("The group reference has not been set to a valid group '" + ref.toString() + "'");

		Project p = groupCfg.getProject();
		ConfigFileGroup projectGroup = p.getProjectGroup();
		return projectGroup.fullKey(groupCfg.getFullName(), folders, gr.getName());
	}


	/**
	 * The object's name appears twice: once as the folder and once in the file name, e.g. group
	 * "Orders" yields a final part "Orders Properties".
	 */
	public static String getConfigFileNameForGroupPropertiesObject(RootObject groupPropertiesObject, GroupName... folders)
	{
		Project p = groupPropertiesObject.getProject();
		if (p == null)
			throw new IllegalStateException("The group properties object does not belong to a project");

		return p.getProjectGroup().fullKey(folders, groupPropertiesObject.getName(),
			getPropertiesFileLName(groupPropertiesObject.getName().toString()));
	}



	public static String getConfigFileNameForRule(GroupName ruleSetType, SmartReference ruleSetReference, NamedActionSet rule, InputOutputDefinition targetReference)
	{
		Project p = rule.getProject();
		if (p == null)
			throw new IllegalStateException("The rule does not belong to a project");

		// The target folder comes from the first non-null reference, checked in the order
		// component, component type, message definition.
		String targetName = targetReference.getRef().toString();
		GroupName targetFolder;
		if (targetReference.getComponentReference() != null)
			targetFolder = GroupName.COMPONENTS;
		else if (targetReference.getTypeReference() != null)
			targetFolder = GroupName.COMPONENT_TYPES;
		else if (targetReference.getMessageReference() != null)
			targetFolder = GroupName.MESSAGE_DEFINITIONS;
		else
			throw new IllegalStateException("The rule does not have a proper target");
// Building full key information:
// project config/rule sets/ruletype/ruleset/flow/targetfolder/targetname/rulename
		return p.getProjectGroup().fullKey(GroupName.RULE_SETS, ruleSetType, ruleSetReference,
			rule.getGroupReference().getLocalName(),
			targetFolder, targetName, rule.getName());
	}


	/**
	 * True when the project already holds a config file under this object's canonical name.
	 */
	public static boolean isNameAlreadyInUse(RootObject co)
	{
		Project p = co.getProject();
		if (p == null)
			throw new IllegalStateException("The root object does not belong to a project");

		return p.getConfigFile(co.getCanonicalConfigFileName()) != null;
	}


	public static String getPropertiesFileLName(String groupName)
	{
		return groupName + " Properties";
	}
}
