package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.converters.EmbeddedTableCodeConverter;

import java.util.Map;

/**
 * ISO-8583-specific version of EmbeddedTableConverter. This applies a character set check on all
 * objectFromString() calls.
 */
public class EmbeddedTableConverter extends EmbeddedTableCodeConverter
{
  /**
   * Null when getInstance finds no charset settings in the properties; objectFromString then skips
   * the check.
   */
  CharsetValidator _validator;
  
  public void setProperties(ConfigObject co, Map properties, TBeanConfiguration config)
  {
    super.setProperties(co, properties, config);
    // Set after the superclass has taken its properties, so a reconfiguration replaces any earlier
    // validator.
    _validator = CharsetValidator.getInstance(properties);
  }
  
  public Object objectFromString(String stringValue) throws BotConstructionException
  {
    // Validation runs before conversion, so a string the validator rejects never reaches the table
    // lookup.
    if (_validator != null)
      _validator.validate(stringValue);
    // If we get here then the string is ok
    return super.objectFromString(stringValue);
  }
}
