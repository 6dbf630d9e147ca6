package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;

import java.util.Map;

/**
 * This class is intended to aid those implementing {@link Parser}s that can be attached
 * to nodes and who'se duties depend upon the content of the tree in which the Component is
 * defined.
 *
 * @see com.zenvavio.transformer.tbeans.SymbioticGroupParser
 */
public interface SymbioticGroupProcessor {
  /**
   * Validates that the configuration of SymbioticGroupProcessor object is valid.
   *
   * @param owner  the TB-Property
   * @param configuration to hold any cached values
   * @see SymbioticGroupProcessor
   */
  void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration);

  /**
   * Sets the properties of the processor.
   *
   * @param owner the owner ConfigObject
   * @param props a Map with property values
   * @param configuration holds cached data of interest
   */
  void setProperties(ConfigObject owner, Map props, TBeanConfiguration configuration);

}
