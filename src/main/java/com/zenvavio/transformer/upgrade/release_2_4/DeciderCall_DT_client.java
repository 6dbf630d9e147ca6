/*
 * Design-time upgrade step for decider calls. After a DeciderCall branch is visited, a call whose
 * decider reference is "Matches" gets a MatchMethod property set to "Regexp Matching" if it does
 * not have one already. Any other decider, and a call with no decider reference, is left as it
 * was.
 */
package com.zenvavio.transformer.upgrade.release_2_4;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeDesigntimeClient;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeDesigntimeScope;
import com.zenvavio.transformer.dad.DeciderCall;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.smartreferences.DeciderInfoReference;

public class DeciderCall_DT_client extends UpgradeDesigntimeClient {

	public DeciderCall_DT_client() {
	}			
	
	@Override
	public void postCallback (UpgradeDesigntimeScope scope, ConfigObject branch, ConfigUpdater updater) {
		assert branch instanceof DeciderCall;
		DeciderCall dc = (DeciderCall) branch;		
		
		DeciderInfoReference dir = dc.getDeciderReference();		
		if (dir == null) 
			return;

		// If decider is Matches, then must add a new property
		if (dir.strequals("Matches")) {
			// If there is already a property, do nothing
			boolean found = false;
			// The scan stops at the first property named MatchMethod. An existing value is kept
			// whatever it is, so running the step twice adds nothing more.
			for (int i=0; i<dc.getPropertyCount(); ++i) {
				Property prop = dc.getProperty(i);
				if (prop.getName().strequals("MatchMethod")) {
					found = true;
					break;
				}					
			}
			if (!found) {
				// Create default "regexp" entry
				Property p = Property.createOptionValue("MatchMethod", "Regexp Matching");				
				// The property is added through the updater handed to postCallback, in the same
				// way as setPathString in PathNodeSpec_DT_client.
				dc.addProperty(p, updater);
			}
		}		
		else {
			return;
		}
	}
}
