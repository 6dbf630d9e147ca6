/*
 * Runs a public static method of a class loaded through the project, converting values with an
 * ExternalObjectManager. At configuration time getDynamicPropertyDefinitions offers each public
 * static method as a signature label in the Methods option and, when all of the chosen method's
 * types map to a bot, adds Output and Param1..n node-spec properties; validateConfiguration flags
 * unusable class, return or parameter types. At run time setProperties resolves the manager and
 * the method, doWork converts the inputs, invokes the method and converts the result back, and
 * updateDestination writes it. _methodHash and _method are shared state that several of these
 * methods overwrite.
 */
package com.zenvavio.transformer.externalobjects;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ForeseenLinkageException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNodeReference;
import com.zenvavio.transformer.dad.ExternalObjectManagerDefinition;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.smartreferences.ExternalObjectManagerDefinitionReference;
import com.zenvavio.transformer.externalobjects.plugins.SimpleObjectConverter;
import com.zenvavio.transformer.logging.TApplicationLogEntry;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.propertyeditors.PropertyRendering;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action that calls a public static method, converting its inputs and output
 * through an ExternalObjectManager.
 */
public class CallStaticMethod extends AER_Aware_ActionFunction {
  /**
   * Class.getName() for a void return type is "void", so this string marks methods that yield no
   * value.
   */
  private static final String VOID = "void";
  public static final String CLASSNAME = "ClassName";
  public static final String METHODS = "Methods";
  private static final String EXTERNAL_OBJECT = "ExternalObject";

  /**
   * Maps each signature label, such as "max(int,int)", to its Method; every buildMethodHash call
   * refills it.
   */
  private Map<String, Method> _methodHash = new HashMap<String, Method>();

  /**
   * Overwritten by setProperties, validateConfiguration and getDynamicPropertyDefinitions; doWork
   * uses whichever was set last.
   */
  private Method _method; // the selected method
  private ExternalObjectManager _eom;

  /**
   * Resolves the manager from the ExternalObject reference, loads ClassName through the project,
   * rebuilds the label map and selects the method whose label is stored in Methods; with no
   * Methods value, _method keeps its previous value. Class lookup failures are rethrown unchecked.
   */
  @Override
  public void setProperties(ConfigObject owner, Map properties,
      TBeanConfiguration configuration) {

    try {
      ExternalObjectManagerDefinitionReference eoRef = ((ExternalObjectManagerDefinitionReference) properties
          .get(EXTERNAL_OBJECT));
      ExternalObjectManagerDefinition eomd = ((ExternalObjectManagerDefinition) eoRef
          .getObject());
      eomd.instantiateAllReferences();
      _eom = eomd.dgetEternalObjectManager();

      String className = (String) properties.get(CLASSNAME);
      Class c = owner.getProject().loadClass(className);
      buildMethodHash(c.getMethods());
      OptionPropertyValue opv = ((OptionPropertyValue) properties.get(METHODS));
      if (opv != null) {
        String methodName = opv.value;
        _method = _methodHash.get(methodName);
      }
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    } catch (ForeseenLinkageException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Converts each input with the converter for the parameter type at the same position, invokes
   * the method, and converts a non-void result with the converter for the return type. For
   * "add(int,int)" with input {a, b}, both a and b go through the int converter, and the result
   * comes back through it as well.
   */
  @Override
  protected Object doWork(Object input, Object dest, ActionRuntime runtime)
      throws MomNodeException, SkipAction, ActionException {

    try {
      Class[] c = _method.getParameterTypes();

      // Stays null for a zero-parameter method given a non-array input; Method.invoke accepts null
      // arguments when the method has no parameters.
      Object[] o = null;
      // An Object[] input holds one value per parameter, matched by position; any other input is a
      // single value for the first parameter.
      if (input instanceof Object[]) {
        Object[] inputs = (Object[]) input;
        o = new Object[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
          SimpleObjectConverter soc = _eom.getSimpleObjectConverter(c[i]);
          o[i] = soc.externalObjectFromTransformer(inputs[i]);
        }
      } else if (c.length > 0) {
        SimpleObjectConverter soc = _eom.getSimpleObjectConverter(c[0]);
        o = new Object[1];
        o[0] = soc.externalObjectFromTransformer(input);
      }

      // The receiver is null because a static method needs no instance.
      Object rtn = _method.invoke(null, o);

      Class rtnType = _method.getReturnType();
      if (rtnType == null || rtnType.getName().equals(VOID)) {
        return null;
      } else {
        // convert the external result back into a transformer value
        SimpleObjectConverter soc = _eom.getSimpleObjectConverter(rtnType);
        return soc.transformerFromExternalObject(rtn);
      }

    } catch (DataException e) {
      // Conversion failures surface as DataStateException, which keeps only the converter's
      // message.
      String message = "Data Exception: " + e.getMessage();
      throw new DataStateException(message);
    } catch (InvocationTargetException ex) {
      // InvocationTargetException wraps whatever the called method threw; that cause is logged as
      // a warning and reported as a configuration-related action failure that uses the cause's
      // message.
      Throwable cause = ex.getCause();
      String errorMessage = "CallStaticMethod threw Exception: " + cause.getMessage();
      TApplicationLogEntry ale = new TApplicationLogEntry("CallStaticMethod threw Exception", cause);
      TransformerEnv.logWarning("com.ellaria.APP.EXCEPTION", ale);

      throw new ConfigurationRelatedActionException(errorMessage);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The destination must be a SimpleNode; otherwise the cast throws ClassCastException.
   */
  @Override
  protected void updateDestination(Object input, Object dest, Object output,
      ActionRuntime runtime) throws MomNodeException {
    // the method's result is stored as the value of the destination node
    ((SimpleNode) dest).setObjectValue(output);
  }

  /**
   * doWork never touches dest; the result reaches it only through updateDestination.
   */
  @Override
  protected boolean doWorkAffectsDestination() {

    return false;
  }

  @Override
  protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
      throws ActionException, StructureException, ParseException, SkipAction {

    // return the plain object for the node spec
    return runtime.getObjectFromNodeSpec(mns);
  }

  /**
   * Returns an untyped array of inputCount slots; an Object[] input is what sends doWork into its
   * per-parameter conversion loop.
   */
  @Override
  protected Object[] makeInputArray(int inputCount) {
    return new Object[inputCount];
  }

  //-------------------------------------------------------
  // Validate the config/state of the action and look for usable methods
  //-------------------------------------------------------
  @Override
  public void validateConfiguration(ConfigObject owner, TBeanConfiguration config) {
    // Checks the configured class, method and types, reporting problems through
    // setPropertyUnusable instead of throwing. It looks the method up in _methodHash without
    // rebuilding the map, so a label matches only after setProperties or
    // getDynamicPropertyDefinitions has filled it for this class.
    ExternalObjectManagerDefinitionReference eoRef = (ExternalObjectManagerDefinitionReference) config
        .getPropertyValue(EXTERNAL_OBJECT);
    ExternalObjectManagerDefinition eomd = ((ExternalObjectManagerDefinition) eoRef
        .getObject());
    eomd.instantiateAllReferences();
    ExternalObjectManager eom = eomd.dgetEternalObjectManager();
    try {
      String className = (String) config.getPropertyValue(CLASSNAME);
      Project p = owner.getProject();
      p.loadClass(className);

      Object mets = config.getPropertyValue(METHODS);
      // The type checks are skipped if no method is chosen, if the label is not in the map, or if
      // there is no manager.
      if (!(mets instanceof OptionPropertyValue)) {
        return;
      }
      OptionPropertyValue opv = ((OptionPropertyValue) mets);
      String methodName = opv.value;
      _method = (_methodHash.get(methodName));
      if (_method == null) {
        return;
      }
      if (eom == null) {
        return;
      }
      // The return type is checked first, and parameters are checked only when it passes; each
      // parameter without a bot flags Methods again.
      boolean isOk = isReturnTypeOK(eom);
      if (isOk) {
        // check the input types
        Class[] inputs = _method.getParameterTypes();
        for (Class in : inputs) {
          String bot = eom.getBotForExternalClass(in);
          if (bot == null) {
            config.setPropertyUnusable(METHODS,
                "Method has an unusable Parameter type " + in.getCanonicalName());
          }
        }
      } else {
        Class returnType = _method.getReturnType();
        config.setPropertyUnusable(METHODS,
            "Method has an unusable Return type " + returnType.getCanonicalName());
      }

    } catch (ClassNotFoundException ex) {
      config.setPropertyUnusable(CLASSNAME, "Class Not Found. " + ex.getMessage());
    } catch (ForeseenLinkageException ex) {
      config.setPropertyUnusable(CLASSNAME, "Unable to load class " + ex.getMessage());
    } catch (NoClassDefFoundError ex) {
      // Thrown when the class itself loads but a class it refers to cannot be found.
      config.setPropertyUnusable(CLASSNAME, "Referenced Class Not Found. " + ex.getMessage());
    }
  }

  //-------------------------------------------------------
  // Build the config extensions.
  //-------------------------------------------------------
  @Override
  public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner,
      TBeanConfiguration config) {
    // Builds the editor's property set: a copy of the base set plus a Methods option list, and
    // Output and Param properties once a supported method is chosen. Any exception yields null
    // rather than a partial set.
    ExternalObjectManagerDefinitionReference eoRef = (ExternalObjectManagerDefinitionReference) config
        .getPropertyValue(EXTERNAL_OBJECT);
    ExternalObjectManagerDefinition eomd = ((ExternalObjectManagerDefinition) eoRef
        .getObject());
    eomd.instantiateAllReferences();
    ExternalObjectManager eom = eomd.dgetEternalObjectManager();
    try {
      String className = (String) config.getPropertyValue(CLASSNAME);
      Project p = owner.getProject();
      Class clazz = p.loadClass(className);
      Method[] methods = clazz.getMethods();
      //-------------------------------------------------------
      // Clone the base definition set
      //-------------------------------------------------------
      PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) config.getReference()
          .getObject();
      // Working on a clone leaves the base definition set unchanged; the project is set on the
      // copy explicitly.
      PropertyDefinitionSet newDefinitionSet = (PropertyDefinitionSet) baseDefinitionSet.cloneSelf();
      newDefinitionSet.setProject(baseDefinitionSet.getProject());
      //--------------------------------------------------------
      // Make new methods property options
      //--------------------------------------------------------
      PropertyDefinition pd = PropertyDefinition.createDefinition(METHODS,
          "option");
      // Also refreshes _methodHash, so the lookup below sees this class's methods; the options
      // follow getMethods order.
      Property metap = Property.createOptionsList(buildMethodHash(methods));
      pd.addMetaProperty(metap, null);
      newDefinitionSet.addPropertyDefinition(pd, null);

      Object mets = config.getPropertyValue(METHODS);
      if (!(mets instanceof OptionPropertyValue)) {
        return newDefinitionSet;
      }
      OptionPropertyValue opv = ((OptionPropertyValue) mets);
      String methodName = opv.value;
      _method = (_methodHash.get(methodName));
      if (_method == null) {
        return newDefinitionSet;
      }
      if (eom == null) {
        return newDefinitionSet;
      }
      //--------------------------------------------------------
      // Add output and parameter properties for a supported method
      //--------------------------------------------------------
      boolean isOk = isMethodSupported(eom);
      // An unsupported method leaves only the Methods option, so no Output or Param properties are
      // offered.
      if (!isOk)
        return newDefinitionSet;

      Class returnType = _method.getReturnType();
      if (returnType == null || returnType.getName().equals(VOID)) {
        // void methods have no output property
      } else {
        // Output is a destination node spec typed by the bot for the return type; void methods get
        // no Output property.
        PropertyDefinition outputPdef = makePropertyDef("Output", returnType, true,
            eom);
        newDefinitionSet.addPropertyDefinition(outputPdef, null);
      }

      //--------------------------------------------------------
      // Inputs..
      //--------------------------------------------------------
      Class[] inputs = _method.getParameterTypes();
      // Parameters become Param1, Param2 and so on in declaration order; for example
      // "f(int,java.lang.String)" gives Param1 for int and Param2 for String.
      int i = 1;
      for (Class in : inputs) {
        PropertyDefinition inputPdef = makePropertyDef("Param" + i, in, false,
            eom);
        newDefinitionSet.addPropertyDefinition(inputPdef, null);
        i++;
      }

      return newDefinitionSet;

    } catch (Exception e) {
      return null;
    }

  }

  /**
   * True only when the return type is usable and every parameter type has a bot; the loop stops at
   * the first parameter without one. For a method with no parameters, only the return type
   * matters.
   */
  private boolean isMethodSupported(ExternalObjectManager eom) {
    boolean isOk = isReturnTypeOK(eom);
    if (!isOk) {
      return isOk;
    } else {
      Class[] inputs = _method.getParameterTypes();
      for (Class in : inputs) {
        String bot = eom.getBotForExternalClass(in);
        isOk = (bot != null);
        if (!isOk) {
          break;
        }
      }
    }
    return isOk;
  }

  /**
   * Void counts as usable; any other return type needs a bot from the manager.
   */
  private boolean isReturnTypeOK(ExternalObjectManager eom) {
    Class returnType = _method.getReturnType();
    return (returnType == null || returnType.getName().equals(VOID)
        || eom.getBotForExternalClass(returnType) != null);
  }

  /**
   * Clears the map, then keeps only public static methods and labels each with its name and its
   * comma-separated canonical parameter type names, with no spaces, e.g.
   * "parse(java.lang.String,int)". Overloads get distinct labels, and the labels are returned in
   * order for the option list.
   */
  private List<String> buildMethodHash(Method[] methods) {
    _methodHash.clear();
    List<String> names = new ArrayList<String>();
    for (Method method : methods) {

      int mod = method.getModifiers();
      // getMethods already returns only public members, inherited ones included, so the static
      // test does the real filtering.
      if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) {
        continue;
      }

      StringBuilder label = new StringBuilder();
      label.append(method.getName());
      label.append("(");
      Class[] types = method.getParameterTypes();
      for (int i = 0; i < types.length; i++) {
        if (i > 0) {
          label.append(",");
        }
        label.append(types[i].getCanonicalName());
      }
      label.append(")");

      names.add(label.toString());
      _methodHash.put(label.toString(), method);
    }

    return names;
  }

  /**
   * Returns null when the type has no bot; the callers here reach it only after isMethodSupported
   * has found a bot for every type. Otherwise it builds a node spec typed by the bot, suppressed
   * in rendering, and marked as the destination when isOutput is true.
   */
  private PropertyDefinition makePropertyDef(String name, Class type,
      boolean isOutput, ExternalObjectManager eom) {
    String bot = eom.getBotForExternalClass(type);
    if (bot == null) {
      return null;
    }
    PropertyDefinition pdef = PropertyDefinition.createDefinition(name,
        "nodespec");
    if (isOutput) {
      Property metaP = Property.createBooleanValue("isDestination", true);
      pdef.addMetaProperty(metaP, null);
    }
    DadNodeReference dnr = new DadNodeReference();
    dnr.setBotReference(bot, null);
    Property metaP = Property.createDadNodeRefValue("Type", dnr);
    pdef.addMetaProperty(metaP, null);
    metaP = PropertyRendering.makeRenderingMetaProp(PropertyRendering.Behaviour.SUPPRESSED);
    pdef.addMetaProperty(metaP, null);
    return pdef;
  }

}
