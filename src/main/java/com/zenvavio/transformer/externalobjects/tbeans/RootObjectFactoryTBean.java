/*
 * Abstract bean whose subclasses each choose the RootObjectFactory that getRootObjectFactory
 * returns.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.externalobjects.plugins.RootObjectFactory;

public abstract class RootObjectFactoryTBean extends ExternalObjectFunction {

	public abstract RootObjectFactory getRootObjectFactory();
}
