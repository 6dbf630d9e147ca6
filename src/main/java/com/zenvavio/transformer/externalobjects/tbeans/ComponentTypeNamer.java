/*
 * Abstract ExternalObjectFunction whose subclasses each return a
 * ClassnameComponentTypeCorrespondence from its single abstract getter.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.externalobjects.plugins.ClassnameComponentTypeCorrespondence;

public abstract class ComponentTypeNamer extends ExternalObjectFunction {

	public abstract ClassnameComponentTypeCorrespondence getClassnameComponentTypeCorrespondence();
}
