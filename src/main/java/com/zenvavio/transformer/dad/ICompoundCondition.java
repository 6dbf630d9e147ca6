/*
 * Contract for a compound condition: an indexed list of child conditions of type T, joined by an
 * operator. Every change takes a ConfigUpdater originator.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.simpletypes.CompoundConditionOperator;

/**
 * Interface is implemented by compound conditions, which join child conditions with an operator.
 */
public interface ICompoundCondition<T extends ICondition> {

   public int getConditionCount();

   public int indexOfCondition(T condition);

   public T getCondition(int index);

   public void addCondition(T condition, ConfigUpdater originator);

   public void addCondition(int index, T condition, ConfigUpdater originator);

   public void removeCondition(T condition, ConfigUpdater originator);

   public void removeCondition(int index, ConfigUpdater originator);

   /**
    * The operator can be read here, but this interface offers no way to change it.
    */
   public CompoundConditionOperator getOperator();
}
