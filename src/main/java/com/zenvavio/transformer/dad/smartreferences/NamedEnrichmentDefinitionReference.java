/*
 * A definition-group-related reference that resolves names in the enrichment definitions folder, a
 * plain folder name.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

public class NamedEnrichmentDefinitionReference extends DGRelatedReference {

    public NamedEnrichmentDefinitionReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public String getFolderName() {
        return GroupName.ENRICHMENT_DEFINITIONS.toString();
    }

}
