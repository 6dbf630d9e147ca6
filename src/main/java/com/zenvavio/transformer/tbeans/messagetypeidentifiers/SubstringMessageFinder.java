package com.zenvavio.transformer.tbeans.messagetypeidentifiers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;

import java.util.Map;

/** 
 * The SubstringMessageFinder class obtains the Message Definition Name from a 
 * substring field. For example, if the input is "this is a test" and
 * startPosition=6 and length=3 this will select "is " from the input.
 */
public class SubstringMessageFinder extends AbstractFRLMessageFinder
{
   // Property Names
   private static final String NAME_SUBSTRING_START = "SubstringStart";
   
   public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
   {
      super.validateConfiguration(owner, configuration);
      // SubstringStart is one-based: it must be at least 1, and 1 is subtracted to give the
      // zero-based position.
      validateStartPosition(configuration, NAME_SUBSTRING_START, 1);
   }

   public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
   {
      super.setProperties(owner, properties, configuration);
      setStartPosition(properties, NAME_SUBSTRING_START, 1);
   }
}
