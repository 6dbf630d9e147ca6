package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.simpletypes.Literal;

/**
 * Interface is implemented by all objects that have a "category" attribute.
 */
public interface HasCategory {

   /**
    * Gets the category value for this object.
    *
    * @return the category value
    */
   public Literal getCategory();

   /**
    * Sets the category value for this object
    *
    * @param category the category value
    */
   public void setCategory(Literal category, ConfigUpdater originator);
}
