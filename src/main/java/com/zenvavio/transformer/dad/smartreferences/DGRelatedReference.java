package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.NamespaceRelatedReference;

/**
 * Функциональная ссылка, которая в общем случае является разыменовыванием имени класса.
 */
public abstract class DGRelatedReference extends NamespaceRelatedReference {

    protected DGRelatedReference(ConfigObject containingObject, String nameString) {
        super(containingObject, nameString);
    }

}
