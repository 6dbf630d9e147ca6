package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;

/**
 * Interface is implemented by containers of an (optional) condition.
 */
public interface HasCondition<T extends ICondition> {

   /**
    * Gets the (optional) condition.
    *
    * @return the condition
    */
   public T getCondition();

   /**
    * Sets the condition.
    *
    * @param condition the condition to set
    */
   public void setCondition(T condition, ConfigUpdater originator);
}
