package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;

/**
 * Interface is implemented by negating conditions, which wrap a single condition.
 */
public interface INotCondition<T extends ICondition> {

   /**
    * Replaces the single condition that is negated.
    */
   public void setCondition(T condition, ConfigUpdater originator);

   /**
    * Returns the single condition that is negated.
    */
   public T getCondition();
}
