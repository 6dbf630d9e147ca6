package com.zenvavio.transformer.w3c.xmlschema.exporter;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.util.NestedMap;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;

/**
 * Helper class so the logic for checking a set of selections
 * is centralized to a single point.
 */
public class ExportSelection
{
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ExportSelection() {}

	/**
	 * Return a diagnostic String if the selections made would result in
	 * an exception during the course of attempting to export a schema.
	 * 
	 * @param mdg MessageDefinitionGroup from which the schema will be exported.
	 * @param selection Name of the Message selected to be exported,
	 *                  or null.
	 *
	 * @return Diagnostic message describing why the selections aren't allowed,
	 * null if the selections would work.
	 */
	public static String selectionsInError(MessageDefinitionGroup mdg, String selection)
	{
		// A null selection is treated as an empty list, which means no message was selected.
		return selectionsInError(mdg, (selection!=null) ? Arrays.asList(selection): Collections.<String>emptyList());
	}

	/**
	 * Return a diagnostic String if the selections made would result in
	 * an exception during the course of attempting to export a schema.
	 * 
	 * @param mdg MessageDefinitionGroup from which the schema will be exported.
	 * @param selection Names of the Messages selected to be exported.
	 *
	 * @return Diagnostic message describing why the selection list is unacceptable,
	 * null if the selections would work.
	 */
	public static String selectionsInError(MessageDefinitionGroup mdg, java.util.List<String> selection)
	{
		if (mdg==null)
		{
			return "No Message Definition Group has been chosen.";
		}

		// Checked first: with an inherited namespace, no selection can be exported.
		if (mdg.dHasInheritedNamespace())
		{
			return MessageFormat.format(
				"If the group namespace is ''{0}'', a schema cannot be exported.",
				mdg.getInheritedNamespace());
		}

		if (selection.isEmpty())
		{
			// With no messages selected, a namespace defined by a message makes the export fail.
			if (mdg.dHasNamespaceDefinedByMessage())
			{
				return MessageFormat.format(
					"If the group namespace is ''{0}'', at least one Message must be selected.",
					mdg.getNamespaceDefinedByMessage());
			}
		}
		else
		{
			// Stops at the first unknown name and reports only that one.
			for (String messageName : selection)
			{
				ConfigFile cf = getConfigFileForMessageName(mdg, messageName);
				if (cf == null)
				{
					return MessageFormat.format("There is no Message named ''{0}''.",messageName);
				}
			}
		}
		return null;
	}



	/**
	 * This method gets the ConfigFile corresponding to
	 * the input message name within the given group.
	 *
	 * @param dadMDG Message Namespace object.
	 * @param name String of message name.
	 *
	 * @return Config File for message, null if no such Message.
	 */
	private static ConfigFile getConfigFileForMessageName(MessageDefinitionGroup dadMDG, String name)
	{
		return getConfigFileForMessageName(ConfigFileGroup.configFileGroupForPropertiesObject(dadMDG), name);
	}

	/**
	 * This method gets the ConfigFile corresponding to the
	 * input name, looking first among the message definitions
	 * and then among the components.
	 *
	 * @param cfg Message Namespace ConfigFile group
	 * @param name String Message Name.
	 *
	 * @return Config file for specified message or null if not found.
	 */
	static ConfigFile getConfigFileForMessageName(NestedMap cfg, String name)
	{
		ConfigFile cf = null;

		if (cfg != null)
		{
			// Message definitions are tried before components, so a message wins a shared name.
			cf = (ConfigFile)cfg.get(NestedMap.joinKeys(GroupName.MESSAGE_DEFINITIONS.toString(), name));

			if (cf == null)
			{
				cf = (ConfigFile)cfg.get(NestedMap.joinKeys(GroupName.COMPONENTS.toString(), name));
			}
		}

		if (cf==null)
		{
			// Prints a warning on every miss, including a null group, on top of any diagnostic the
			// caller returns.
			TransformerEnv.printWarning(MessageFormat.format("Could not get object for ''{0}''.", name));
		}

		return cf;
	}

}
