/*
 * Date converter that restricts the Format property to three Crest core strings and sets the
 * message date pattern and length to match. Validation marks any other core string unusable, and
 * setProperties picks the pattern from the core string.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.tbeans.FormatMatch;

import java.util.Map;

public class DateConverter extends com.zenvavio.transformer.tbeans.swift.DateConverter
  {
  private static final String FORMAT_FSA   = "10!y";
  private static final String FORMAT_ERROR = "For Date converter, must be one of: 6!n, 8!n or 10!y";
  
  @Override
  public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) 
    {
    FormatMatch format = (FormatMatch)configuration.getPropertyValue("Format");
    String core = format.getCoreString();
    // Only "8!n", "6!n" and "10!y" are accepted; any other core string makes Format unusable with
    // FORMAT_ERROR.
    if (!core.equals("8!n") && !core.equals("6!n") && !core.equals(FORMAT_FSA) )
      configuration.setPropertyUnusable("Format", FORMAT_ERROR);
    }

  @Override
  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) 
    {
    _format = (FormatMatch)properties.get("Format");
    String core = _format.getCoreString();

    if (core.equals("8!n"))
      {
      setMsgFormat("yyyyMMdd");
      _formatLen = 8;
      }
    else if (core.equals("6!n"))
      {
      setMsgFormat("yyMMdd");
      _formatLen = 6;
      }
    else
      {
      // Any core string other than the two numeric ones falls here, giving the 10-character dashed
      // form, for example "2024-01-31".
      setMsgFormat("yyyy-MM-dd");
      _formatLen = 10;
      }
    }  
  }
