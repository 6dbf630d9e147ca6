package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.w3c.xmlschema.converters.StringConverter;

import java.util.Map;

/**
 * This class is intended to aid those implementing simple transformations where String values
 * are operated upon. The implementer need only write a method to perform
 * the actual transformation of their String data. Other duties including enforcing
 * the AER rules are dealt with.
 * <P>
 * For most purposes it is better to implement {@code StringMapperFunction}
 * rather than {@code AER_Aware_ActionFunction}.
 *
 */
public abstract class StringMapperFunction extends AER_Aware_ActionFunction {

  /**
   * Converts the String value presented in valid into a new String value.
   *
   * @param owner the FunctionCall representing the Function
   * @param properties the properties defined for the Function
   * @param runtime the current Action Runtime
   * @param valid the input object the method should map
   * @return the result of the mapping
   * @exception MomNodeException for mapping failures
   * @exception SkipAction if the function invocation should be skipped in its entirety
   * @exception ActionException if the Action this function is a part of is to be aborted
   */
  abstract public String mapString(FunctionCall owner, Map<?, ?> properties, ActionRuntime runtime, Object valid)
      throws MomNodeException, SkipAction, ActionException;

  /** @return get a String value from a {@code NodeSpec} */
  protected final Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, SkipAction {
    // A null spec or one whose converter is not a StringConverter is read through the string
    // accessor, so mapString always sees text for non-string typed nodes.
    if (!(mns != null && mns.dgetConverter() instanceof StringConverter)) {
      return runtime.getStringFromNodeSpec(mns);
    }
    // Only a spec carrying a StringConverter is read as a raw object; the value is still handed to
    // mapString as an Object.
    return runtime.getObjectFromNodeSpec(mns);
  }

  /** @return get an array to hold {@code String} objects */
  protected final Object[] makeInputArray(int inputCount) {
    // The array is typed String[], so storing any non-String input in it throws
    // ArrayStoreException.
    return new String[inputCount];
  }

  /** Invoked to actually perform the core duty of the Action Function. This is implemented by calling {@code mapString} */
  protected final Object doWork(Object input, Object destinationNode, ActionRuntime runtime)
      throws MomNodeException, SkipAction, ActionException {

    // The owner is cast to FunctionCall, so this must only run for functions invoked through a
    // FunctionCall.
    return mapString((FunctionCall)_owner, _beanProps, runtime, input);
  }

  /** Finalizes the operation of the Action Function by sticking the result in the destination node. */
  protected final void updateDestination(Object input, Object destinationNode, Object value, ActionRuntime runtime) throws MomNodeException {
    ((SimpleNode)destinationNode).setStringValue((String)value, getExceptionMask());
  }

  /**
   * Returning false tells the base class the mapping itself leaves the destination untouched; the
   * result is written only by updateDestination, which casts it to String.
   */
  protected final boolean doWorkAffectsDestination() {
    return false;
  }
}
