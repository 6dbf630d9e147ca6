package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.configfiles.ForeseenLinkageException;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.externalobjects.ExternalObjectManager;

/**
 * Provides a correspondence between java classes and Dad Component Types 
 */
public interface ClassnameComponentTypeCorrespondence {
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

	public String classNameFromComponentType (NamedComponentType ct, ExternalObjectManager eom);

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
	public Class classFromComponentType (NamedComponentType ct,	ExternalObjectManager eom)
		throws ClassNotFoundException, ForeseenLinkageException;

	/**
	 * Returns the component type corresponding to the passed Java class name.
	 * @param className the name of the class
	 * @param eom the context indicating where the class may be obtained
	 * @return the Component Type
	 */
	 
	public NamedComponentType componentTypeFromClassName (
			String className, ExternalObjectManager eom);

	/**
	 * Returns the component type name corresponding to the passed Java class name.
	 * @param className the name of the class
	 * @param eom the context indicating where the class may be obtained
	 * @return the Component Type name
	 */
	 
	public String componentTypeNameFromClassName (
			String className, ExternalObjectManager eom);

}
