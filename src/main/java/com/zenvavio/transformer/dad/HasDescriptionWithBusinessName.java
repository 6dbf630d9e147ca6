package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.simpletypes.Literal;

/**
 * A description holder that also has a business name.
 */
public interface HasDescriptionWithBusinessName extends HasDescription {

   /**
    * Sets business name.
    */
   public void setBusinessName(Literal businessName, ConfigUpdater originator);
}
