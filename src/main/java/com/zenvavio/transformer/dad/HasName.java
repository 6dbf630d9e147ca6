package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.simpletypes.Name;

/**
 * Interface is implemented by components that have an explicit name.
 */
public interface HasName {

   /**
    * Sets name.
    */
   public void setName(Name name, ConfigUpdater originator);

   /**
    * Gets name.
    */
   public Name getName();
}
