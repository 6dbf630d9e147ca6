/*
 * Abstract bean whose subclasses each choose which FieldDiscoverer getFieldDiscoverer hands out.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.externalobjects.plugins.FieldDiscoverer;

public abstract class FieldDiscovererTBean extends ExternalObjectFunction {
	
	public abstract FieldDiscoverer getFieldDiscoverer();
}
