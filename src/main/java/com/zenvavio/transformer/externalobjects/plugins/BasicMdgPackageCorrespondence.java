/*
 * Maps a Java package name to a message definition group of the same name, except that names
 * starting with "java" map to none.
 */
package com.zenvavio.transformer.externalobjects.plugins;

public class BasicMdgPackageCorrespondence implements MdgPackageCorrespondence {
	public String mdgNameFromPackage(String packageName) {
		if (packageName.startsWith("java"))
			return null;  // java packages have no message definition group
		return packageName;
	}

	public String packageNameFromMdg(String mdg) {
		return mdg;
	}
}
