package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.simpletypes.Description;

/**
 * Interface is implemented by objects that have a description.
 */
public interface HasDescription {

   /**
    * Gets description.
    */
   public Description getDescription();

   /**
    * Sets description.
    */
   public void setDescription(Description description, ConfigUpdater originator);
}
