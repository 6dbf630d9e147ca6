/*
 * An abstract bean whose subclasses create an ILookupKeys lookup over Objects.
 */
package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.lookup.ILookupKeys;

public abstract class LookupProviderTBean extends TBean {
	public abstract ILookupKeys<Object> createLookup();
}
