package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.configfiles.ForeseenLinkageException;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.InvalidConfigFileRuntimeException;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.externalobjects.ExternalObjectManager;
import com.zenvavio.util.StringUtils;

/**
 * Provides a correspondence between java classes and Dad Component Types
 * by defining the class name by giving the fully qualified java package
 * as the name of the Message Definition group, then the name of the class,
 * as defined by Java, appended.  <P>
 *
 * Inner class separators ("$") correspond to dots in the component type name.
 */
public class BasicClassnameComponentTypeCorrespondence
		implements ClassnameComponentTypeCorrespondence {


	/**
	 * Returns the correct fully qualified class name corresponding to
	 * the passed ComponentType.  The passed component type may, or
	 * may not, be valid.
	 * <p>
	 * This is the central method for computing the class name corresponding
	 * to the Component Type.  No other method should duplicate this
	 * implementation.
	 * @param ct the ComponentType to determine the corresponding class
	 * @param eom the context
	 * @return the class name corresponding to this Component Type or null
	 * if a corresponding class does not exist.
	 */

	public String classNameFromComponentType (NamedComponentType ct, ExternalObjectManager eom) {
		// An inner class name such as Outer.Inner becomes Outer$Inner, the form the class loader
		// expects.
		String name = ct.getName().toString();
		if (name.contains("."))
			name = StringUtils.replace(name, ".", "$");
		String groupName = ct.getGroupReference().toString();
		String packageName = eom.packageNameFromMdg(groupName);
		// A group with no corresponding package, for example one mapped from a java package,
		// yields null instead of a class name.
		return (packageName == null)
				? null
				: packageName + '.' + name;
	}

	
	/**
	 * Returns the Java Class for the Component Type, regardless
	 * of whether the Component Type is valid
	 * @param ct the ComponentType
	 * @param eom the context
	 * @return the corresponding java Class, if any
	 * @throws ClassNotFoundException if the class does not exist or is not available
	 * @throws ForeseenLinkageException if the class or a corresponding class was not
	 * linked as expected, or if any error occurs relating to building the class loader.
	 */
	public Class classFromComponentType (
			NamedComponentType ct, ExternalObjectManager eom)
			throws ClassNotFoundException, ForeseenLinkageException {
		String className = classNameFromComponentType(ct, eom);
		return (className == null) ? null : eom.getProject().loadClass(className);
	}

	/**
	 * The class name must contain a package; with no dot, lastIndexOf gives -1 and substring
	 * throws.
	 */
	public NamedComponentType componentTypeFromClassName (
			String className, ExternalObjectManager eom) {
		String compName = componentTypeNameFromClassName(className, eom);
		int indexOfLastDot = className.lastIndexOf(".");
		String packageName = className.substring(0, indexOfLastDot);
		String groupName = eom.mdgNameFromPackage(packageName);
		try {
			return NamedComponentType.getNamedComponentTypeRunTime(eom.getProject(), groupName, compName);
		} catch (InvalidConfigFileException e) {
			throw new InvalidConfigFileRuntimeException(e);
		}
	}

	/**
	 * Drops the package and maps "$" to "."; for example a.b.Outer$Inner gives Outer.Inner.
	 */
	public String componentTypeNameFromClassName (
			String className, ExternalObjectManager eom) {
		int indexOfLastDot = className.lastIndexOf(".");
		String compName = className.substring(indexOfLastDot + 1);
		if (compName.contains("$"))
			compName = StringUtils.replace(compName, "$", ".");
		return compName;
	}


}
