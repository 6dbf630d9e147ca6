/*
 * Fills the ComponentTypeNamer slot with a fixed choice, returning a new
 * BasicClassnameComponentTypeCorrespondence on every call and reading no settings.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.externalobjects.plugins.BasicClassnameComponentTypeCorrespondence;
import com.zenvavio.transformer.externalobjects.plugins.ClassnameComponentTypeCorrespondence;

public class BasicComponentTypeNamer extends ComponentTypeNamer {

	public ClassnameComponentTypeCorrespondence getClassnameComponentTypeCorrespondence() {
		return new BasicClassnameComponentTypeCorrespondence();
	}
}
