/*
 * Restricts name setting to outputs whose schema equivalent is the attribute wildcard. Reading the
 * string and writing the name are inherited from SetXMLName.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;

/**
 * Sets the name of an attribute node
 */
public class SetAttributeName extends SetXMLName {
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        // The leading " an " completes the inherited message "Can only set the name of".
        super.validateConfiguration(owner, configuration, " an " + SchemaEquivalent.stringForType(SchemaEquivalent.ATTRIBUTE_WILDCARD), SchemaEquivalent.ATTRIBUTE_WILDCARD);
    }
}
