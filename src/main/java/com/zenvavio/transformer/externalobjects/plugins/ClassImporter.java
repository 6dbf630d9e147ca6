/*
 * Callbacks used while importing Java classes. processNewComponentType fills in a component type
 * from its Java class, and the two group hooks run for new and for existing message definition
 * groups. Each receives the external object manager and the ClassToDad context, and may throw
 * ConfigFileStructureException.
 */
package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.externalobjects.ClassToDad;
import com.zenvavio.transformer.externalobjects.ExternalObjectManager;

public interface ClassImporter {
	public void processNewComponentType(
	            Class clazz, NamedComponentType nct, ExternalObjectManager exm,
		    ClassToDad classToDad)
	  throws ConfigFileStructureException;

	public void processNewMessageDefinitionGroup(
	            MessageDefinitionGroup mdg, ExternalObjectManager exm,
		    ClassToDad classToDad)
	  throws ConfigFileStructureException;

	public void processExistingMessageDefinitionGroup(
	            MessageDefinitionGroup mdg, ExternalObjectManager exm,
		    ClassToDad classToDad)
	  throws ConfigFileStructureException;
}
