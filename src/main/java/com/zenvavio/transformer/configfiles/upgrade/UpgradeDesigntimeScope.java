/*
 * Base for designtime upgrade scopes, serving as the ConfigFileWriter (getWriter returns itself)
 * and the ConfigUpdater. configFileCallback walks a ConfigObject tree with an inner recursion
 * whose pre and post callbacks look up a handler by the object's exact runtime class in
 * _clientMap. They pass the handler the object, this scope and the updater, and objects with no
 * mapped handler are passed over. Subclasses fill _clientMap and supply getUpdateDescription.
 */
package com.zenvavio.transformer.configfiles.upgrade;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileWriter;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigObjectRecursion;
import com.zenvavio.transformer.configfiles.ConfigUpdater;

import java.util.HashMap;

public abstract class UpgradeDesigntimeScope
    implements ConfigFileWriter, ConfigUpdater
{
    protected ConfigFile _cf;
    /**
     * Keys are Class objects and values are UpgradeDesigntimeClient instances; since lookup is by
     * exact class, a subclass of a mapped class finds no handler unless it is mapped too.
     */
    protected HashMap _clientMap = new HashMap();

    public UpgradeDesigntimeClient getClient(ConfigObject co){
        return (UpgradeDesigntimeClient) _clientMap.get(co.getClass());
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

    public void configFileCallback(ConfigUpdater updater, ConfigObject root){
        // A new recursion is made on each call, so the updater is held only for that one walk.
        new MyConfigObjectRecursion(updater).recurse(root);
    }

    private class MyConfigObjectRecursion extends ConfigObjectRecursion{
        ConfigUpdater _updater;
        public MyConfigObjectRecursion(ConfigUpdater updater){
            _updater = updater;
        }
        public boolean preCallback(ConfigObject origin, ConfigObject branch){
            UpgradeDesigntimeClient client = UpgradeDesigntimeScope.this.getClient(branch);
            if (client != null){
                client.preCallback(UpgradeDesigntimeScope.this, branch, _updater);
            }
            // Returns true for every branch, whether or not a handler was found.
            return true;
        }
        public void postCallback(ConfigObject origin, ConfigObject branch){
            UpgradeDesigntimeClient client = UpgradeDesigntimeScope.this.getClient(branch);
            if (client != null){
                client.postCallback(UpgradeDesigntimeScope.this, branch, _updater);
            }
        }
    }

}// UpgradeDesigntimeScope
