/*
 * Empty marker type shared by field getters; it declares no methods.
 */
package com.zenvavio.transformer.externalobjects.plugins;

public interface Getter {

}
