package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Map;

/**
 * This is the basis for mapper functions that are based on namespaces. These functions are all read
 * only on the input and so this is implemented in this class.
 * 
 */
public abstract class NamespaceMappers extends AER_Aware_ActionFunction {
  public static final String UNUSABLE_MESSAGE = "Property must refer to field of message definition";
  protected static final String USE_BINDING_FROM_PARSE = "UseBindingsFromParse";
  protected static final String SCOPE = "Scope";

  /**
   * Read from the configuration rather than the properties map; a null value would fail the
   * Boolean unboxing.
   */
  protected boolean _useBindingsFromParse;

  @Override
  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    _useBindingsFromParse = (Boolean) configuration.getPropertyValue(USE_BINDING_FROM_PARSE);
  }

  @Override
  public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
    Object scope = configuration.getPropertyValue(SCOPE);
    // The null check is redundant since instanceof is false for null. Any non-NodeSpec scope makes
    // the whole reference unusable, not just the property.
    if (scope != null && scope instanceof NodeSpec) {
      NodeSpec mns = (NodeSpec) scope;
      if (mns.getPathNodeSpec() == null) {
        configuration.setPropertyUnusable(SCOPE, UNUSABLE_MESSAGE);
      }
    } else {
      configuration.setReferenceUnusable(UNUSABLE_MESSAGE);
    }
  }

  /**
   * Returns the node spec itself rather than a copy, because these functions only read their
   * input.
   */
  @Override
  protected final Object getValidObject(NodeSpec mns, ActionRuntime rt) throws ActionException,
      StructureException, ParseException, SkipAction {
    //data is read only and so we can use the smartSrc node instance
    return mns;
  }

  @Override
  protected final Object[] makeInputArray(int inputCount) {
    return new Object[inputCount];
  }

  /**
   * False means the destination is not rewritten after doWork.
   */
  @Override
  protected final boolean doWorkAffectsDestination() {
    //The work doesnt affect the values in the data node- its read only
    return false;
  }
}
