/*
 * Scope for the design-time pass. It maps each of three dad classes to the client whose
 * postCallback upgrades objects of that class, and it gives the text returned by
 * getUpdateDescription.
 */
package com.zenvavio.transformer.upgrade.release_2_4;

import com.zenvavio.transformer.configfiles.upgrade.UpgradeDesigntimeScope;
import com.zenvavio.transformer.dad.DeciderCall;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.TypeSpecification;

/**
 * Scope for the semantic upgrade of design time files.
 *
 */
public class Release_2_4_DesigntimeScope extends UpgradeDesigntimeScope {

	public Release_2_4_DesigntimeScope () {
		_clientMap.put(TypeSpecification.class, new TypeSpecification_DT_client());
		_clientMap.put(PathNodeSpec.class, new PathNodeSpec_DT_client());
		_clientMap.put(DeciderCall.class, new DeciderCall_DT_client());
	}
	
	@Override
	public String getUpdateDescription() {
		return "Semantic Upgrade for 3.0";
	}
	
}
