/*
 * Restricts name setting to outputs whose schema equivalent is the element wildcard. Everything
 * else is inherited from SetXMLName.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;

/**
 * Sets the name of an element node
 */
public class SetElementName extends SetXMLName {
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        // The leading " a " completes the inherited message "Can only set the name of".
        super.validateConfiguration(owner, configuration, " a " + SchemaEquivalent.stringForType(SchemaEquivalent.WILDCARD), SchemaEquivalent.WILDCARD);
    }

}
