/*
 * Common TBean base shared by the plugin beans here; adds no state or behavior.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.tbeans.TBean;

public class ExternalObjectFunction extends TBean {
	
	public ExternalObjectFunction() {
		super();
	}
}
