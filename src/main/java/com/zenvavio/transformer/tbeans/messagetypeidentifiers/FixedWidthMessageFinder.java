package com.zenvavio.transformer.tbeans.messagetypeidentifiers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;

import java.util.Map;

/** 
 * The FixedWidthMessageFinder class obtains the Message Definition Name from a 
 * fixed-width position field. For example, if the Route field is always in 
 * characters 5-10 inclusive, configuring startPosition=5 and length 6 will select 
 * the Message Definition from this field.
 */
public class FixedWidthMessageFinder extends AbstractFRLMessageFinder
{
   // Property Names
   private static final String NAME_START_POSITION = "StartPosition";
   
   public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
   {
      super.validateConfiguration(owner, configuration);
      // StartPosition is zero-based: zero or more, and used without change.
      validateStartPosition(configuration, NAME_START_POSITION, 0);
   }

   public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
   {
      super.setProperties(owner, properties, configuration);
      setStartPosition(properties, NAME_START_POSITION, 0);
   }
}
