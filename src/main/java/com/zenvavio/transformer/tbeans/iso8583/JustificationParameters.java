package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;

/**
 * Stores a TBean's justification settings.
 */
public class JustificationParameters
{
  public enum Type { NONE, STRING, NUMERIC, NUMERIC_STRING }
  
  private static final String NUMERIC_TYPE = "n";
  private static final String SIGNED_NUMERIC_TYPE = "xn";
  
  /** Default constructor */
  JustificationParameters()
  {
    _leftJustify = true;
    _trim = null;
    _fill = null;
  }
  
  /** Constructor for the standard combinations */
  JustificationParameters(ConfigObject co, TBeanConfiguration config)
  {
    // NONE leaves text untouched; NUMERIC trims and fills zeros on the left; NUMERIC_STRING fills
    // zeros but keeps leading zeros on read.
    Type jt = getJustification(co, config);
    switch (jt)
    {
      case NONE:
        _leftJustify = true;
        _trim = null;
        _fill = null;
        break;
      case STRING:
        _leftJustify = true;
        _trim = ' ';
        _fill = ' ';
        break;
      case NUMERIC:
        _leftJustify = false;
        _trim = '0';
        _fill = '0';
        break;
      case NUMERIC_STRING:
        _leftJustify = false;
        _trim = null;
        _fill = '0';
        break;
    }
  }
  
  /** Returning the type we'd like to look at */
  private static Type getJustification(ConfigObject co, TBeanConfiguration config)
  {
    // A node with content under RUNTIME_TREE is treated as a layout, which handles its own padding.
    DadNode dNode = ComponentDefinition.getDadNode(co);
    // If there's anything in the layout we won't apply justification
    if (dNode.dgetComplexContent(DadNode.RUNTIME_TREE) == null)
    {
      // Check the data representation. We're interested in "n" or "xn" behaviour
      String dataRep = (String)config.getPropertyValue("DataRepresentation");
      // Any representation other than "n" or "xn", including none, gets space-filled left
      // justification.
      if (!(NUMERIC_TYPE.equals(dataRep) || SIGNED_NUMERIC_TYPE.equals(dataRep)))
        return Type.STRING;
      // n or xn then check in the BOT
      String botName = dNode.dgetEffectiveBOTName();
      // With no BOT name the numeric rule applies.
      if (botName != null)
      {
        // Zero-filled without trimming
        if ("String".equals(botName) || "Code".equals(botName))
          return Type.NUMERIC_STRING;
        // No justification for these
        if ("Date".equals(botName) || "Time".equals(botName) || "DateTime".equals(botName))
          return Type.NONE;
      }
      // Otherwise apply this
      return Type.NUMERIC;
    }
    // Layouts are good to go... no justification
    return Type.NONE;
  }
  
  public boolean _leftJustify;
  /**
   * Null means no trimming or filling for that direction.
   */
  public Character _trim;
  public Character _fill;
}
