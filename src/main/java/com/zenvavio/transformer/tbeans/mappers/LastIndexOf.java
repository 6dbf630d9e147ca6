package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;

import java.math.BigInteger;
import java.util.Map;

/**
 * The Object mapper which given a String as an input and will retrieve the index position of the last instance of a
 * search string expression. If the search string expression does not exist the mapper will return a value of zero (0).
 * 
 * 
 */
public class LastIndexOf extends ObjectMapperFunction
{
  /**
   * The default constructor.
   */
  public LastIndexOf()
  {
  }

  /**
   * Maps a single Object value to another Object value.
   * 
   * @param owner
   *             The underlying function that is performing the actions.
   * @param properties
   *             The run-time properties for the function.
   * @param runtime
   *             The current runtime state of the function processing.
   * @param inputObject
   *             The input object to perform the mapping operation on.
   * @return The output Object of the mapping operation.
   */
  @Override
  public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object inputObject) throws MomNodeException, ActionException,
      SkipAction
  {
    // A null input or either element being null yields zero, the same as "not found".
    if (inputObject != null && ((Object[]) inputObject)[0] != null && ((Object[]) inputObject)[1] != null)
    {
      // Both values go through toString(), so non-String inputs are searched by their text form.
      String input = ((Object[]) inputObject)[0].toString();
      String search = ((Object[]) inputObject)[1].toString();

      // An empty search string matches at the end, so lastIndexOf returns input.length().
      int index = input.lastIndexOf(search);

      // The result is 1-based so that zero can mean "not found"; for "a.b.c" searching "." the
      // index 3 becomes 4.
      if (index == -1)
        return BigInteger.ZERO;
      else
        return new BigInteger(String.valueOf(index + 1));
    }

    return BigInteger.ZERO;
  }

}
