/*
 * Plain group that differs from its parent class only in using the NUL character as its separator.
 */
package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;

public class TestOutputGroup extends ConfigFileGroup
{

   public TestOutputGroup(ConfigFileGroupDefinition definition)
   {
      super(definition);
      setSeparator('\000');
   }

}
