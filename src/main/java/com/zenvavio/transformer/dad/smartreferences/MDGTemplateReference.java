/*
 * A separate type of message definition group reference that adds nothing to the inherited
 * behaviour.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;

public class MDGTemplateReference extends MessageDefinitionGroupReference {

    public MDGTemplateReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

}
