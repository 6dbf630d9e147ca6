/*
 * Puts a message definitions group holding one entry, Order, into a MessageDefinitionGroup and
 * expects hasMessages to report true.
 */
package com.zenvavio.transformer.configfiles.configfilegroups;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.GroupName;

class MessageDefinitionGroupTest
{
   @Test
   void hasMessagesCountsTheMessagesFolder() throws Exception
   {
      MessageDefinitionGroup mdg = new MessageDefinitionGroup(new ConfigFileGroupDefinition.SystemNamed());
      ConfigFileGroup messages = new ConfigFileGroup(new ConfigFileGroupDefinition.SystemNamed());
      // The child is stored under the MESSAGE_DEFINITIONS group name's string form, the key the
      // assertion depends on.
      mdg.put(GroupName.MESSAGE_DEFINITIONS.toString(), messages);
      messages.put("Order", new ConfigFileGroup(new ConfigFileGroupDefinition.SystemNamed()));

      assertTrue(mdg.hasMessages());
   }
}
