/*
 * Checks whether a node's string value is made up only of allowed characters, using three
 * regular-expression sources that subclasses pass to the constructor. validateConfiguration
 * rejects a configuration with no AllowedChars option. setProperties then compiles the one
 * expression that option selects. decide matches the whole resolved value against it, so
 * setProperties must run before decide.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CaseDecider extends IsTypeOfBotDecider {
  private static final String ALLOWED_NAME = "AllowedChars";
  private static final String ALPHA = "Alpha Only";
  private static final String ALNUM = "Alphanumeric";

  private String _alphaOnly;
  private String _alphanumeric;
  private String _any;

  /**
   * All three arguments are regular-expression sources. None is compiled here: setProperties
   * compiles only the one that is chosen.
   */
  protected CaseDecider(String _alpha, String alphanum, String any)
  {
    super();
    _alphaOnly = _alpha;
    _alphanumeric = alphanum;
    _any = any;
  }

  public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
    super.validateConfiguration(owner, configuration);
    Object o = configuration.getPropertyValue(ALLOWED_NAME);
    if (o == null)
      configuration.setReferenceUnusable(ALLOWED_NAME + " Must Be Specified");
  }

  /**
   * This is the compiled pattern chosen in setProperties. decide reads it, so it is null until
   * setProperties has run.
   */
  private Pattern _allowed;

  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    super.setProperties(owner, properties, configuration);
    OptionPropertyValue tmp = (OptionPropertyValue) (properties.get(ALLOWED_NAME));
    // Only the exact texts "Alpha Only" and "Alphanumeric" select the first two expressions. Any
    // other option value falls through to the any-character expression.
    if (tmp.value.equals(ALPHA))
      _allowed = Pattern.compile(_alphaOnly);
    else if (tmp.value.equals(ALNUM))
      _allowed = Pattern.compile(_alphanumeric);
    else
      _allowed = Pattern.compile(_any);
  }

  public boolean decide(Condition owner, Map properties, ActionRuntime runtime)
    throws ActionException, MomNodeException, SkipAction {
      String value = runtime.getStringFromNodeSpec(_valueSpec);
      // A value that resolves to null counts as not allowed.
      if (value == null)
        return false;
      Matcher m = _allowed.matcher(value);
      // matches() needs the entire string to fit the pattern, not just a part of it. For example,
      // "ab1" fails against an expression that admits letters only, even though "ab" would match.
      boolean ok = m.matches();
      return ok;
  }

}
