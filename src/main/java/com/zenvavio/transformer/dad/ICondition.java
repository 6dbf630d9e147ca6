/*
 * Contract for one node of a generic condition tree. A node reports whether it is a compound or a
 * not condition and whether its parent is, and it exposes the compound or not wrappers around it
 * along with its containing and root objects. It can also clone itself and edit the tree in place
 * by negating itself or inserting a compound operator, each with a ConfigUpdater originator.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.simpletypes.CompoundConditionOperator;

/**
 * Interface is implemented by conditions.
 * It enumerates methods for generic logic tree manipulation.
 */
public interface ICondition<T extends ICondition> {

   public boolean isCompoundCondition();

   public boolean isNotCondition();

   public boolean isParentACompoundCondition();

   public boolean isParentANotCondition();

   public ICompoundCondition<T> getParentCompoundCondition();

   public ICompoundCondition<T> getCompoundCondition();

   public INotCondition<T> getParentNotCondition();

   public INotCondition<T> getNotCondition();

   public ConfigObject getRootObject();

   public ConfigObject getContainingObject();

   public T createClone();

   public void negate(ConfigUpdater originator);

   public void insertCompoundOperator(CompoundConditionOperator.Type operatorType, ConfigUpdater originator);
}
