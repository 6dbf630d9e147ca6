/*
 * Fills the FieldDiscovererTBean slot with a new PublicSetAndGetMethodsDiscoverer on each call and
 * adds no settings of its own.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.externalobjects.plugins.FieldDiscoverer;
import com.zenvavio.transformer.externalobjects.plugins.PublicSetAndGetMethodsDiscoverer;

public class PublicSetAndGetMethodsTBean extends FieldDiscovererTBean {
	
	public FieldDiscoverer getFieldDiscoverer() {
		return new PublicSetAndGetMethodsDiscoverer();
	}
}
