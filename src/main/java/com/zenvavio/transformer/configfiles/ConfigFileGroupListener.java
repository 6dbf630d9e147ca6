/*
 * Callback for a change to a single group or a bulk change.
 */
package com.zenvavio.transformer.configfiles;

public interface ConfigFileGroupListener
{
	void groupChanged(ConfigFileGroup configFileGroup);
	void bulkChange();
}
