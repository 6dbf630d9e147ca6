/*
 * Base handler for designtime upgrades: UpgradeDesigntimeScope calls preCallback and postCallback
 * for each ConfigObject whose class it maps to a handler, and both do nothing here, so subclasses
 * override only what they need. printWarning adds a prefix and then the location built by
 * getLocationString. That location uses the object's config path and the scope's current file, so
 * the current file must be set or getLocationString throws NullPointerException.
 */
package com.zenvavio.transformer.configfiles.upgrade;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.TransformerEnv;

/**
 * This is the base class for designtime upgrades; its callbacks do nothing by default.
 */
public class UpgradeDesigntimeClient{

    public void preCallback(UpgradeDesigntimeScope scope, ConfigObject branch, ConfigUpdater updater){
    }

    public void postCallback(UpgradeDesigntimeScope scope, ConfigObject branch, ConfigUpdater updater){
    }

	protected void printWarning(UpgradeDesigntimeScope scope, ConfigObject branch, String warningText){
		TransformerEnv.printWarning(
			"Problem in conversion: " + warningText + '\n' + getLocationString(scope, branch));
	}

	protected String getLocationString(UpgradeDesigntimeScope scope, ConfigObject branch){
		StringBuffer sb = new StringBuffer();
        sb.append("While processing: ");
		sb.append(branch.getConfigPathToRoot().getPathExpression());
        sb.append("\nin file: ");
		sb.append(scope.getCurrentConfigFile().getName());
		return sb.toString();
	}
}// UpgradeDesigntimeClient
