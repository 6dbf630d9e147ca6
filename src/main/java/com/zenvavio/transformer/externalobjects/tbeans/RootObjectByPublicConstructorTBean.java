/*
 * Returns the shared ObjectFactoryByConstructor.PUBLIC_CONSTRUCTOR constant rather than a new
 * object, so every caller receives the same RootObjectFactory instance.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.externalobjects.plugins.ObjectFactoryByConstructor;
import com.zenvavio.transformer.externalobjects.plugins.RootObjectFactory;

public class RootObjectByPublicConstructorTBean extends RootObjectFactoryTBean {
	
	public RootObjectFactory getRootObjectFactory() {
		return ObjectFactoryByConstructor.PUBLIC_CONSTRUCTOR;
	}
}
