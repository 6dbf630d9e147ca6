/*
 * Abstract bean whose subclasses each return the MdgPackageCorrespondence to use through one
 * abstract getter.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.externalobjects.plugins.MdgPackageCorrespondence;

public abstract class GroupNamer extends ExternalObjectFunction {

	public abstract MdgPackageCorrespondence getMdgPackageCorrespondence();
}
