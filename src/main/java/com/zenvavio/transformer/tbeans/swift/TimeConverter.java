/*
 * Converts time fields whose configured Format core is either 4!n or 6!n, mapping them to HHmm or
 * HHmmss patterns and reporting parse failures as an illogical-time status. validateConfiguration
 * flags any other core as unusable at configuration time. setProperties must run before validate,
 * because validate reads the stored _format.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.converters.AbstractDateTimeCommon;
import com.zenvavio.transformer.tbeans.converters.AbstractTimeConverter;

import java.util.Map;

public class TimeConverter extends AbstractTimeConverter {
  protected FormatMatch _format;
  
  public TimeConverter() {}
  
  public void validateConfiguration(ConfigObject parentFactory, TBeanConfiguration configuration)
  {
    FormatMatch form = (FormatMatch)configuration.getPropertyValue("Format");
    String core = form.getCoreString();
    if ((!core.equals("4!n")) && (!core.equals("6!n"))) {
      configuration.setPropertyUnusable("Format", "For Time converter, must be either 4!n or 6!n");
    }
  }
  
  public void setProperties(ConfigObject parentFactory, Map properties, TBeanConfiguration configuration) {
    _format = ((FormatMatch)properties.get("Format"));
    String core = _format.getCoreString();
    // Any core other than 4!n gets HHmmss, since validateConfiguration has flagged every other
    // core as unusable.
    if (core.equals("4!n")) {
      setMsgFormat("HHmm");
    }
    else {
      setMsgFormat("HHmmss");
    }
  }
  




  public void validate(SimpleNode node)
    throws ConverterConstraintException
  {
    _format.getValidatedValue(node);
  }
  
  public Object objectFromString(String value) throws BotConstructionException
  {
    try
    {
      // Any BotConstructionException from parsing is replaced by a SwiftBotConstructionException
      // carrying ILLOGICAL_TIME, so the original message is not passed on.
      return makeTimeFromString(value);
    } catch (BotConstructionException re) {
      throw new SwiftBotConstructionException(FormatMatchStatus.ILLOGICAL_TIME); }
    }
  
  public String stringFromObject(Object o) {
    return formatDateTimeObject(o, AbstractDateTimeCommon.FormatZone.Local);
  }
}
