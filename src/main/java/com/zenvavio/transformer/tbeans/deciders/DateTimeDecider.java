/*
 * Decides whether a node's string value parses strictly and completely in a configured
 * SimpleDateFormat pattern. Validation requires an IllegalChars property, which is used as the
 * inside of a character class. It also requires a Format that is non-empty, contains none of those
 * characters, and is accepted by SimpleDateFormat. setProperties stores the format text. decide
 * builds a non-lenient formatter and checks that the whole value was consumed without error.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DateTimeDecider extends IsTypeOfBotDecider {
  private String _formatString;

  private static final String FORMAT = "Format";
  private static final String ILLEGAL_CHARS = "IllegalChars";

  public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
    super.validateConfiguration(owner, configuration);
    Object o = configuration.getPropertyValue(ILLEGAL_CHARS);
    if (o == null) {
      configuration.setReferenceUnusable(ILLEGAL_CHARS + " property not specified");
      return;
    }


    String illegal = (String) o;
    Pattern banned;
    try {
      // The configured characters are wrapped in a bracket class, so that matches() succeeds when
      // the format contains any of them anywhere. For example, "xy" becomes .*[xy]+.*, which
      // rejects any format containing x or y.
      banned = Pattern.compile(".*[" + illegal + "]+.*");
    } catch (PatternSyntaxException pse) {
      configuration.setPropertyUnusable(ILLEGAL_CHARS, ILLEGAL_CHARS + " is not a valid character set");
      // Return early, because the Format checks below need the compiled banned pattern.
      return;
    }

    o = configuration.getPropertyValue(FORMAT);
    if (o == null) {
      configuration.setReferenceUnusable(FORMAT + "must be specified");
    } else if (o instanceof String) {
      String format = (String) o;
      if (format.length() == 0) {
        configuration.setPropertyUnusable(FORMAT, FORMAT + "cannot be zero-length");
      } else if (containsIllegalChars(format, banned)) {
        configuration.setPropertyUnusable(FORMAT, FORMAT + " contains illegal characters");
      }
    } else {
      // A Format value that is present but not a String makes the whole reference unusable, not
      // only the property.
      configuration.setReferenceUnusable(FORMAT + " must be string");
    }

  }

  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    super.setProperties(owner, properties, configuration);
    // The format was checked during validation. It is stored here as text and turned into a
    // formatter only inside decide.
    _formatString = (String) properties.get(FORMAT);
  }

  public boolean decide(Condition owner, Map properties, ActionRuntime runtime)
    throws ActionException, MomNodeException, SkipAction 
  {
    String value = runtime.getStringFromNodeSpec(_valueSpec);
    // A value that resolves to null counts as not matching the format.
    if (value == null)
      return false;
    ParsePosition pp = new ParsePosition(0);
    SimpleDateFormat format = new SimpleDateFormat(_formatString);
    // Non-lenient parsing makes out-of-range fields fail instead of rolling over. For example, a
    // month of 13 is rejected rather than moved into the next year.
    format.setLenient(false);
    // Parsing with a ParsePosition reports failure through that position and does not throw. The
    // parsed Date itself is not needed.
    format.parse(value, pp);
    // Both checks are needed. With the format HH:mm, the value "12:30x" parses without error but
    // stops at index 5 of 6, so it is rejected.
    return (pp.getErrorIndex() == -1) && (pp.getIndex() == value.length());
  }

  /**
   * Returns true when the format contains a banned character, or when SimpleDateFormat rejects it
   * with IllegalArgumentException.
   */
  private boolean containsIllegalChars(String format, Pattern banned) 
  {
    Matcher m = banned.matcher(format);
    if (m.matches())
      return true;

    try
    {
      new SimpleDateFormat(format);
    }
    catch (IllegalArgumentException iae)
    {
      return true;
    }
    return false;
  }


}
