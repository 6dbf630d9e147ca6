/*
 * Marker interface with no methods; ConfigFileListener extends it.
 */
package com.zenvavio.transformer.configfiles;

public interface ConfigFileWriter
{
}
