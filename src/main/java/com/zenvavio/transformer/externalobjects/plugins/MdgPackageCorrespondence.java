/*
 * Two-way mapping between Java package names and mdg names.
 */
package com.zenvavio.transformer.externalobjects.plugins;

public interface MdgPackageCorrespondence {

  public String mdgNameFromPackage(String packageName);

  public String packageNameFromMdg(String mdgName);
}
