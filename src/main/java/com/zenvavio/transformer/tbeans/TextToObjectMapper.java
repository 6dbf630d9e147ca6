package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.simpletypes.AER_Action;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.util.Map;

/**
 * This class is intended to aid those implementing simple transformations that move from
 * Strings to Java objects. The implementer need only write a method to perform
 * the actual transformation of their String data. Other duties including enforcing
 * the AER rules are dealt with.
 * <P>
 * For most purposes it is better to implement {@code TextToObjectMapper}
 * rather than {@code AER_Aware_ActionFunction}.
 *
 */
public abstract class TextToObjectMapper extends ObjectMapperFunction {

  /**
   * Converts the String value presented in valid into a new Java object.
   *
   * @param text the String data
   * @return the created object
   * @throws BotConstructionException the conversion failed
   */
  abstract public Object makeObjectFromString(String text) throws BotConstructionException;
  

  /**
   * This method interprets a String and creates a matching Java object. A failed conversion
   * either skips the action or raises a DataStateException, depending on the effective AER setting.
   * @see com.zenvavio.transformer.tbeans.ObjectMapperFunction#mapObject(FunctionCall, Map, ActionRuntime, Object)
   */
  public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, SkipAction, ActionException {

    // A null input maps to null without calling the conversion.
    if (input == null) {
      return(null);
    }

    try {
      return makeObjectFromString((String)input);
    } catch (BotConstructionException bote) {
      // With effective AER action 0 a failed conversion skips the action; any other setting raises
      // a data-state error carrying the conversion message.
      int exAction = getAERSet().getEffectiveAsInt(AER_Scenario.SOURCE_BOT_EXCEPTION);
      if (exAction == AER_Action.SKIP_OPERATION) {
        throw new SkipAction(runtime, AER_Scenario.SOURCE_BOT_EXCEPTION);
      }
      throw new DataStateException(new AER_Scenario(AER_Scenario.SOURCE_BOT_EXCEPTION), bote.getMessage());
    }
  }
}
