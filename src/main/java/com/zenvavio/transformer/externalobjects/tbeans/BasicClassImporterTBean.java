/*
 * Supplies a new BasicClassImporter on every getClassImporter call, as a concrete
 * ClassImporterTBean.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.externalobjects.plugins.BasicClassImporter;
import com.zenvavio.transformer.externalobjects.plugins.ClassImporter;

public class BasicClassImporterTBean extends ClassImporterTBean {
	
	public ClassImporter getClassImporter() {
		return new BasicClassImporter();
	}
}
