package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.GroupRelated;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;

/**
 * Implemented by ConfigObjects which are related to Message Definition Groups.
 * (A GroupReference is used so that the element can record the Group under
 * which it is declared.)
 */
public interface MDGRelated extends GroupRelated<MessageDefinitionGroupReference> {

  /**
   * The group reference type is narrowed to message-definition groups, so implementors return that
   * reference type rather than the generic one.
   */
  @Override
  MessageDefinitionGroupReference getGroupReference();

  @Override
  void setGroupReference(String group_name, ConfigUpdater originator);

}
