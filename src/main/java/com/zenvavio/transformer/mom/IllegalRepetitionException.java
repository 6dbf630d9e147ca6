/*
 * Reports a repeat count outside the allowed range, either with a caller-supplied message or with
 * one built from the argument and bounds. getMessage() builds with base 0, while getMessage(int)
 * adds base to each position shown.
 */
package com.zenvavio.transformer.mom;

public class IllegalRepetitionException extends ConfigurationRelatedRuntimeException
{
  private int _argument;
  private int _lowerBound;
  private int _upperBound;
  private String _explicitMessage;
  //  
  public IllegalRepetitionException(String message)
    {
      super(message);
      _explicitMessage = message;
    }
  //  
  public IllegalRepetitionException(int argument, int lowerBound, int upperBound)
    {
      _argument = argument;
      _lowerBound = lowerBound;
      _upperBound = upperBound;
    }
  //  
  public String getMessage(int base)
    {
      // An explicit message always wins; the numeric constructor leaves it null.
      if (_explicitMessage != null) return _explicitMessage;
      return makeMessage(_argument, _lowerBound, _upperBound, base);
    }

  private static String makeMessage(int argument, int lowerBound, int upperBound, int base)
    {
      // An upper bound of -1 means no repetitions exist, and RuntimeVariableResolver.POS_LAST is
      // shown as ".LAST".
      if (upperBound == -1)
        {
          String rptVal = (argument == RuntimeVariableResolver.POS_LAST) ? ".LAST" : Integer.toString(argument + base);
          return "Repeat count '" + rptVal + "' is illegal - no repetitions exist";
        }
      else
        {
          String argString;
          // E.g. argument 5, bounds 0 and 3, base 1 gives "Repeat count '6' is illegal - must be
          // between '1' and '4'"; a negative argument is shown unshifted.
          if (argument < 0)
            {
              argString = "'" + argument + "' is illegal";
            }
          else
            {
              argString = "'" + (argument + base) + "' is illegal";
            }
          return "Repeat count " + argString +" - must be between '" + (lowerBound + base) + "' and '" + (upperBound + base) + "'";
        }
    }
  //
  @Override
  public String getMessage()
    {
      return getMessage(0);
    }
}
