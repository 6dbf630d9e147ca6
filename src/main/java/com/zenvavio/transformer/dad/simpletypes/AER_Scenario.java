package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.RulesetException;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.validation.ValidatedValue;

/**
 * Action and Error Recovery (AER) Scenarios that define situations in which
 * Actions may be taken.
 * 
 * <p>
 * Workflow of Scenarios (top down):
 * 
 * <pre>
 * <ul>
 * <li>Source Present Check </li>
 * <ul>
 * <li>Absent </li>
 * <li>Exception - Structure </li>
 * <li>Exception- Bot Construction </li>
 * </ul>
 * 
 * <li>Source Bot Validity Check </li>
 * <ul>
 * <li> Null </li>
 * <li>Empty String </li>
 * </ul>
 * 
 * <li>Destination Parent Check </li>
 * <ul>
 * <li> Absent </li>
 * </ul>
 * 
 * <li>Destination Present Owner Class/Attribute Check</li>
 * <ul>
 * <li> Present </li>
 * <li> Exception - Structure </li>
 * <li> Exception - Bot Construction</li>
 * <li> Exception - Converter Constraint</li>
 * <li> Exception - Ruleset </li>
 * </ul>
 * 
 * <li> Condition Check</li>
 * <ul>
 * <li> Condition Absent </li>
 * </ul>
 * 
 * </pre>
 * 
 */
public class AER_Scenario implements ValidatedValue
{

  private int _type;

  public AER_Scenario(int type)
  {
    // Rejects negative and too-large values, so every instance built this way has a valid index.
    if (type < 0 || type >= STRINGS.length)
      throw new ConfigDecodableDecoder.IllegalFieldValue(type
          + " is not a valid AER_Scenario");
    _type = type;
  }

  public AER_Scenario(String value)
  {
    _type = STRINGS.length;
    for (int i = 0; i < STRINGS.length; ++i)
    {
      if (STRINGS[i].equals(value))
      {
        _type = i;
        break;
      }
    }
    // _type stays at STRINGS.length when no name matches, so an unknown string is rejected.
    if (_type == STRINGS.length)
      throw new ConfigDecodableDecoder.IllegalFieldValue(value
          + " is not a valid AER_Scenario");
  }

  @Override
  public boolean isValid()
  {
    if (_type < STRINGS.length)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public String getValidationMessage()
  {
    if (isValid())
    {
      return null;
    }
    else
    {
      return "" + _type
          + " does not correspond to a valid MER Scenario type. The value should be > 0 and < "
          + (STRINGS.length - 1);
    }
  }

  public int asInt()
  {
    return _type;
  }

  /**
   * @see StringForType
   */
  public static final int SOURCE_ABSENT = 0;
  public static final int SOURCE_STRUCTURE_EXCEPTION = 1;
  public static final int SOURCE_BOT_EXCEPTION = 2;
  public static final int SOURCE_NULL = 3;
  public static final int SOURCE_EMPTY_STRING = 4;
  public static final int DESTINATION_PARENT_ABSENT = 5;
  public static final int DESTINATION_PRESENT = 6;
  public static final int DESTINATION_STRUCTURE_EXCEPTION = 7;
  public static final int DESTINATION_BOT_EXCEPTION = 8;
  public static final int DESTINATION_CONVERTER_EXCEPTION = 9;
  public static final int DESTINATION_RULESET_EXCEPTION = 10;
  public static final int DESTINATION_CONTEXT_ABSENT = 11;
  public static final int CONDITION_ABSENT = 12;

  final public static String[] STRINGS =
  { "SOURCE_ABSENT", "SOURCE_STRUCTURE_EXCEPTION", "SOURCE_BOT_EXCEPTION",
      "SOURCE_NULL", "SOURCE_EMPTY_STRING", "DESTINATION_PARENT_ABSENT",
      "DESTINATION_PRESENT", "DESTINATION_STRUCTURE_EXCEPTION",
      "DESTINATION_BOT_EXCEPTION", "DESTINATION_CONVERTER_EXCEPTION",
      "DESTINATION_RULESET_EXCEPTION", "DESTINATION_CONTEXT_ABSENT",
      "CONDITION_ABSENT" };

  /**
   * Rows hold action names, not action numbers, so they compare against AER_Action.toString
   * output; e.g. row 5 allows SKIP_OPERATION, THROW_EXCEPTION and CREATE_AND_UPDATE.
   */
  public static final String[][] ALLOWED_ACTIONS =
  {
      // source absent
      { AER_Action.StringForType(AER_Action.SKIP_OPERATION),
          AER_Action.StringForType(AER_Action.THROW_EXCEPTION),
          AER_Action.StringForType(AER_Action.IGNORE_EXCEPTION),
          AER_Action.StringForType(AER_Action.SMART_SKIP) },
      // source structure
      { AER_Action.StringForType(AER_Action.SKIP_OPERATION),
          AER_Action.StringForType(AER_Action.THROW_EXCEPTION),
          AER_Action.StringForType(AER_Action.IGNORE_EXCEPTION) },
      // source BOT exception
      { AER_Action.StringForType(AER_Action.SKIP_OPERATION),
          AER_Action.StringForType(AER_Action.THROW_EXCEPTION),
          AER_Action.StringForType(AER_Action.IGNORE_EXCEPTION) },
      // source null
      { AER_Action.StringForType(AER_Action.SKIP_OPERATION),
          AER_Action.StringForType(AER_Action.THROW_EXCEPTION),
          AER_Action.StringForType(AER_Action.IGNORE_EXCEPTION)
      },
      // source empty string
      { AER_Action.StringForType(AER_Action.SKIP_OPERATION),
          AER_Action.StringForType(AER_Action.THROW_EXCEPTION),
          AER_Action.StringForType(AER_Action.IGNORE_EXCEPTION)
      },
      // destination parent absent - create and update
      { AER_Action.StringForType(AER_Action.SKIP_OPERATION),
          AER_Action.StringForType(AER_Action.THROW_EXCEPTION),
          AER_Action.StringForType(AER_Action.CREATE_AND_UPDATE)
      },
      // destination present -update
      { AER_Action.StringForType(AER_Action.SKIP_OPERATION),
          AER_Action.StringForType(AER_Action.THROW_EXCEPTION),
          AER_Action.StringForType(AER_Action.UPDATE)
      },
      // destination structure
      { AER_Action.StringForType(AER_Action.SKIP_OPERATION),
          AER_Action.StringForType(AER_Action.THROW_EXCEPTION),
          AER_Action.StringForType(AER_Action.IGNORE_EXCEPTION)
      },
      // destination bot exception
      { AER_Action.StringForType(AER_Action.SKIP_OPERATION),
          AER_Action.StringForType(AER_Action.THROW_EXCEPTION),
          AER_Action.StringForType(AER_Action.IGNORE_EXCEPTION)
      },
      // destination converter constraint
      { AER_Action.StringForType(AER_Action.SKIP_OPERATION),
          AER_Action.StringForType(AER_Action.THROW_EXCEPTION),
          AER_Action.StringForType(AER_Action.IGNORE_EXCEPTION)
      },
      // destination ruleset
      { AER_Action.StringForType(AER_Action.SKIP_OPERATION),
          AER_Action.StringForType(AER_Action.THROW_EXCEPTION),
          AER_Action.StringForType(AER_Action.IGNORE_EXCEPTION)
      },
      // destination context absent
      { AER_Action.StringForType(AER_Action.SKIP_OPERATION),
          AER_Action.StringForType(AER_Action.THROW_EXCEPTION),
          AER_Action.StringForType(AER_Action.IGNORE_EXCEPTION)
      },
      // condition absent
      {
          AER_Action.StringForType(AER_Action.SKIP_OPERATION),
          AER_Action.StringForType(AER_Action.THROW_EXCEPTION),
          AER_Action.StringForType(AER_Action.EVALUATE_AS_FALSE),
          AER_Action.StringForType(AER_Action.EVALUATE_AS_TRUE),
          AER_Action.StringForType(AER_Action.IGNORE_EXCEPTION)
      } };

  /**
   * Entries are AER_Action numbers, unlike the name rows in ALLOWED_ACTIONS; each default appears
   * in its scenario's allowed row.
   */
  public static final int[] DEFAULT_VALUES =
  {
      // source absent
      AER_Action.SKIP_OPERATION,
      // source structure
      AER_Action.IGNORE_EXCEPTION,
      // source bot exception
      AER_Action.THROW_EXCEPTION,
      // source null
      AER_Action.IGNORE_EXCEPTION,
      // source empty
      AER_Action.IGNORE_EXCEPTION,
      // destination parent absent CREATE_AND_UPDATE
      AER_Action.CREATE_AND_UPDATE,
      // destination present update
      AER_Action.UPDATE,
      // destination structure
      AER_Action.SKIP_OPERATION,
      // destination bot
      AER_Action.IGNORE_EXCEPTION,
      // destination converter
      AER_Action.IGNORE_EXCEPTION,
      // destination ruleset
      AER_Action.IGNORE_EXCEPTION,
      // context absent
      AER_Action.SKIP_OPERATION,
      // condition absent
      AER_Action.IGNORE_EXCEPTION };

  /**
   * Whether each scenario can use default values.
   */
  public static final boolean[] USE_DEFAULTS_APPLICABLE =
  {
      // source absent
      true,
      // source structure
      false,
      // source bot exception
      true,
      // source null
      true,
      // source empty
      true,
      // destination parent absent CREATE_AND_UPDATE
      false,
      // destination present update
      false,
      // destination structure
      false,
      // destination bot
      false,
      // destination converter
      false,
      // destination ruleset
      false,
      // context absent
      false,
      // condition absent
      false };

  public static String StringForType(int type)
  {
    String scenarioString;
    try
    {
      // Unknown types, including negative ones, fall back to the number itself, e.g. 20 gives
      // "20", rather than failing.
      scenarioString = STRINGS[type];
    }
    catch (IndexOutOfBoundsException iobe)
    {
      scenarioString = Integer.toString(type);
    }
    return scenarioString;
  }

  @Override
  public String toString()
  {
    return StringForType(_type);
  }

  /**
   * Only destination scenarios come from this mapping; source-side exceptions need a different
   * path.
   */
  public static int getScenario(MomNodeException exMom)
  {
    // Order matters if one of these exception types extends another: the first matching check
    // decides the scenario.
    if (exMom instanceof StructureException)
    {
      return DESTINATION_STRUCTURE_EXCEPTION;
    }
    else if (exMom instanceof BotConstructionException)
    {
      return DESTINATION_BOT_EXCEPTION;
    }
    else if (exMom instanceof ConverterConstraintException)
    {
      return DESTINATION_CONVERTER_EXCEPTION;
    }
    else if (exMom instanceof RulesetException)
    {
      return DESTINATION_RULESET_EXCEPTION;
    }
    else
    {
      // Any other MomNodeException subtype is treated as a programming error.
      throw new IllegalStateException("Do not have a scenario defined for, "
          + exMom.getClass().getName());
    }
  }
}
