/*
 * Exposes an ILookupKeys over Object keys, for key-membership checks.
 */
package com.zenvavio.transformer.lookup;

public interface HasLookup {

    ILookupKeys<Object> getLookup();
}
