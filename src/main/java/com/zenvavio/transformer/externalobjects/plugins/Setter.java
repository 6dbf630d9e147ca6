/*
 * Empty interface declaring no methods or constants.
 */
package com.zenvavio.transformer.externalobjects.plugins;

public interface Setter {
}
