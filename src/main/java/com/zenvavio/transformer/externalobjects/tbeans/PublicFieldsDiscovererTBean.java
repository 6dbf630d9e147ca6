/*
 * Fills the FieldDiscovererTBean slot with a new PublicFieldsDiscoverer on each call and adds no
 * settings of its own.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.externalobjects.plugins.FieldDiscoverer;
import com.zenvavio.transformer.externalobjects.plugins.PublicFieldsDiscoverer;

public class PublicFieldsDiscovererTBean extends FieldDiscovererTBean {

	public FieldDiscoverer getFieldDiscoverer() {
		return new PublicFieldsDiscoverer();
	}
}
