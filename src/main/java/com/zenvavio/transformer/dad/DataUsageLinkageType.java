package com.zenvavio.transformer.dad;

/**
 * Identifies the linkage of a data usage
 * - EXPLICIT     an explicit action that the user took to create the usage
 * - IMPLIED      an implied usage 
 *
 */
public enum DataUsageLinkageType
{

  /**
   * The user created this usage directly.
   */
  EXPLICIT,

  IMPLIED;

}
