/*
 * Registers the upgrade clients for this release by filling the inherited _classHash, keyed by
 * element name, with fully qualified client class names, and supplies a fixed text describing the
 * upgrade.
 */
package com.zenvavio.transformer.upgrade.release_2_4;

import com.zenvavio.transformer.configfiles.upgrade.UpgradeScope;

public class Release_2_4_Scope extends UpgradeScope {

	public Release_2_4_Scope() {
		// Maps element names to the upgrade clients that handle them
		_classHash.put("MessageDefinitionGroup", "com.zenvavio.transformer.upgrade.release_2_4.MessageDefinitionGroupClient");
		_classHash.put("NamedComponent", "com.zenvavio.transformer.upgrade.release_2_4.NamedComponent_client");
		_classHash.put("NamedComponentType", "com.zenvavio.transformer.upgrade.release_2_4.NamedComponentType_client");
		_classHash.put("NamedLookupTable", "com.zenvavio.transformer.upgrade.release_2_4.NamedLookupTable_client");
		_classHash.put("DefaultValue", "com.zenvavio.transformer.upgrade.release_2_4.DefaultValue_client");
		_classHash.put("Property", "com.zenvavio.transformer.upgrade.release_2_4.Property_client");
		// MetaProperty and PropertyDefinition map to the same Property_client class as Property,
		// so one client class serves all three element names.
		_classHash.put("MetaProperty", "com.zenvavio.transformer.upgrade.release_2_4.Property_client");
		_classHash.put("PropertyDefinition", "com.zenvavio.transformer.upgrade.release_2_4.Property_client");
		_classHash.put("Mapper", "com.zenvavio.transformer.upgrade.release_2_4.MapperClient");
	}

	@Override
	public String getUpdateDescription() {
		return "Syntax Upgrade for 3.0";
	}
}
