package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;

/**
 * Interface is implemented by all objects that have a default value.
 */
public interface HasDefaultValue {

   /**
    * Gets the default value for this object.
    *
    * @return the default value
    */
   public DefaultValue getDefaultValue();

   /**
    * Sets the default value for this object
    *
    * @param value the default value
    */
   public void setDefaultValue(DefaultValue value, ConfigUpdater originator);
}
