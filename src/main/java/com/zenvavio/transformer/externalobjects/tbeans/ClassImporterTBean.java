/*
 * Abstract bean whose subclasses each supply the ClassImporter to use through getClassImporter.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.externalobjects.plugins.ClassImporter;

public abstract class ClassImporterTBean extends ExternalObjectFunction {
	
	public abstract ClassImporter getClassImporter();
}
