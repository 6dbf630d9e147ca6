/*
 * Contract shared by rules, which are tied to a definition group through DGRelated and carry a
 * description. A rule holds a rule set reference that is read as type T but set from a string,
 * plus a disable flag, a target definition, indexed context paths and a target DadNode.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.dad.smartreferences.RuleSetReference;

/**
 * Common methods of rules.
 */
public interface IRule<T extends RuleSetReference> extends DGRelated, HasDescription {

   public T getRuleSetReference();

   public void setRuleSetReference(String ruleSetReference, ConfigUpdater originator);

   public boolean getDisable();

   public void setDisable(boolean value, ConfigUpdater originator);

   public InputOutputDefinition getTargetDefinition();

   public int getContextPathCount();

   public Path getContextPath(int index);

   public DadNode getTargetDadNode();
}
