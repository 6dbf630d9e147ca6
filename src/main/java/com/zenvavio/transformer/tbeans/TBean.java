package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;

import java.util.Map;

/**
 * TBeans are objects specified in the configuration that may be invoked to create links between the
 * configuration metadata and program code in a Java language environment. TBeans may be invoked from the configuration through AER expressions
 * or more commonly via AER functions. Sub classes of TBean
 * provide specific function in those end usage situations.
 * <P>
 * Sub classes must guarantee thread safety as the Engine
 * may invoke a single instance of a Bean via multiple threads for multiple messages.
 *
 * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction
 * @see com.zenvavio.transformer.tbeans.Tester
 * @see com.zenvavio.transformer.tbeans.Parser
 */

public abstract class TBean {

  /** special instance pattern for SINGLETON instances of TBeans */
  public static final int SINGLETON = 0;
  /** special instance pattern for PROPERTYVALUE instances of TBeans */
  public static final int PROPERTYVALUE_SPECIFIC = 1;
  /** special instance pattern for CONTEXT instances of TBeans */
  public static final int CONTEXT_SPECIFIC = 2;

  /** Validate the operation of the current TBean
   */
  public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
  }

  /**
   * Instances are meant to be shared across threads, so per-message state must not be kept in
   * fields.
   */
  protected TBean() {
  }
  
  /**
   * @return the instance pattern of this TBean, {@code PROPERTYVALUE_SPECIFIC} by default
   */
  public int instancePattern() {
    // Returns one of SINGLETON, PROPERTYVALUE_SPECIFIC or CONTEXT_SPECIFIC; subclasses override to
    // change sharing.
    return PROPERTYVALUE_SPECIFIC;
  }

  /**
   * @param owner calling ConfigObject, could be TB-Property
   * @param props the passed tuinig properties
   * @param configuration holds cached information from the call to {@code validateConfiguration}
   */
  public void setProperties(ConfigObject owner, Map props, TBeanConfiguration configuration) {
  }


  /**
   * This method can be used to add properties beyond those explicitly defined in the TBeanInfo into the TBeanConfiguration.
   *
   * @param owner calling ConfigObject, could be TB-Property
   * @param configuration holds cached information from the call to {@code validateConfiguration}
   * @return the dynamic properties to be added to the configuration, or null if there are none
   */
  public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration configuration) {
    // Null means no properties beyond those in the TBeanInfo.
    return null;
  }


  /**
   * Validates the TBeanInfo of this TBean.
   *
   * @param info the TBeanInfo to check
   * @return a message describing a problem with the TBeanInfo, or null if there is none
   */
  public String validateTBeanInfo(TBeanInfo info) {
    // Null means the info is acceptable; any string is a problem description.
    return null;
  }
  
}
