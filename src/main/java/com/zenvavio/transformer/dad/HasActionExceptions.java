package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;

/**
 * Methods required of classes having exceptions attached.
 */
public interface HasActionExceptions {

   /**
    * Get all possible scenario indices to which this context's action exceptions may apply.
    *
    * @return an array of indices of scenarios
    */
   public int[] getApplicableAERScenarios();

   /**
    * Returns the root action exceptions object.
    *
    * @return the action exception set object
    */
   public ActionExceptionSet getActionExceptionSet();

   /**
    * Returns an action exception rule of the specified index.
    *
    * @param index the index of the action exception rule to get
    * @return the <code>ActionExceptionRule</code> object
    */
   public ActionExceptionRule getActionExceptionRule(int index);

   /**
    * Returns the count of action exception rules.
    *
    * @return the count of action exception rules
    */
   public int getActionExceptionRuleCount();

   /**
    * Returns the index of the specified action exception rule.
    *
    * @param value the action exception rule for which to get the index
    */
   public int indexOfActionExceptionRule(ActionExceptionRule value);

   /**
    * Appends a rule after the existing ones.
    */
   public void addActionExceptionRule(ActionExceptionRule rule, ConfigUpdater originator);

   /**
    * Inserts a rule at the given position.
    */
   public void addActionExceptionRule(int index, ActionExceptionRule rule, ConfigUpdater originator);

   /**
    * Removes the rule at the given position.
    */
   public void removeActionExceptionRule(int index, ConfigUpdater originator);

   /**
    * Removes the given rule object.
    */
   public void removeActionExceptionRule(ActionExceptionRule rule, ConfigUpdater originator);

   /**
    * Replaces whatever rule is at the given position.
    */
   public void setActionExceptionRule(int index, ActionExceptionRule rule, ConfigUpdater originator);

   /**
    * Replaces a known rule with another; the position is found from the original rule.
    */
   public void replaceActionExceptionRule(ActionExceptionRule originalRule, ActionExceptionRule replacementRule, ConfigUpdater originator);

   /**
    * Moves a rule from one position to another.
    */
   public void resequenceActionExceptionRule(int currentIndex, int newIndex, ConfigUpdater originator);
}
