/*
 * Fills the GroupNamer slot by returning a new BasicMdgPackageCorrespondence on each call; it
 * reads no configuration.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.externalobjects.plugins.BasicMdgPackageCorrespondence;
import com.zenvavio.transformer.externalobjects.plugins.MdgPackageCorrespondence;

public class BasicGroupNamer extends GroupNamer {

	public MdgPackageCorrespondence getMdgPackageCorrespondence() {
		return new BasicMdgPackageCorrespondence();
	}
}
