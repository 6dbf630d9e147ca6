/*
 * Base scope for XML-level upgrades: _classHash maps element local names to UpgradeClient class
 * names for UpgradeClient.getCorrectClient, and the scope holds the current file that
 * UpgradeRecursion sets. It is its own writer, and subclasses fill the map and supply
 * getUpdateDescription.
 */
package com.zenvavio.transformer.configfiles.upgrade;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileWriter;
import com.zenvavio.transformer.configfiles.ConfigUpdater;

import java.util.HashMap;

public abstract class UpgradeScope
    implements ConfigFileWriter, ConfigUpdater
{
    protected ConfigFile _cf;
    protected HashMap _classHash = new HashMap();

    /**
     * Returns null for an unmapped name, which makes getCorrectClient fall back to a plain
     * UpgradeClient.
     */
    public String getClass(String key){
        return (String) _classHash.get(key);
    }

    public void setCurrentConfigFile(ConfigFile cf){
        _cf = cf;
    }

    public ConfigFile getCurrentConfigFile(){
        return _cf;
    }

    public ConfigFileWriter getWriter(){
        return this;
    }

	// abstract method in the ConfigUpdater interface which should be overriden.
	public abstract String getUpdateDescription();

}// UpgradeScope
