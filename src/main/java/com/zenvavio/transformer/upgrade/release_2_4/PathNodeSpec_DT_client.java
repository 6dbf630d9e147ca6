/*
 * Design-time callback that repairs a path node spec's path. Only a path that exists and is
 * currently invalid is touched. The rewritten path is checked against the same context node, and
 * it is saved through the updater only if it passes.
 */
package com.zenvavio.transformer.upgrade.release_2_4;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeDesigntimeClient;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeDesigntimeScope;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Path;

/**
 * Replaces a trailing "#text" with "#value" in invalid paths when the result is valid.
 */
public class PathNodeSpec_DT_client extends UpgradeDesigntimeClient {

	public PathNodeSpec_DT_client() {
	}	
	
	@Override
	public void postCallback (UpgradeDesigntimeScope scope, ConfigObject branch, ConfigUpdater updater) {
		assert branch instanceof PathNodeSpec;
		PathNodeSpec pns = (PathNodeSpec) branch;
		Path p = pns.dgetPathInNAS();
		
		if ((p != null) && (!p.isValid())) {
			String oldS = p.toString();
			if (oldS.endsWith("#text")) {
				// For example, a/b/#text becomes a/b/#value: the five characters of #text are cut
				// off and #value is added.
				String newS = oldS.substring(0, oldS.length() - "#text".length()) + "#value";
				Path newP = new Path(newS);
				// The new path gets the old path's context node, so it is judged from the same
				// place.
				newP.setContextNode(p.getContextNode());
				if (newP.isValid()) {
					// If the rewritten path is still invalid, nothing is written and the old path
					// stays.
					pns.setPathString(new Literal(newS), updater);
				}
			}
		}
	}

}
