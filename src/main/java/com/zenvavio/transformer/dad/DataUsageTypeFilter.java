/*
 * Decides whether a DataUsageType passes a filter, from every usage down to only direct sources or
 * only direct destinations.
 */
package com.zenvavio.transformer.dad;

public enum DataUsageTypeFilter
{

  ACTIONS_AND_CONDITIONS,

  ACTIONS_ONLY,

  ACTIONS_ONLY_FROM,

  ACTIONS_ONLY_TO;
  
  public boolean include(DataUsageType type)
  {
    return include(this, type);
  }

  
  private static boolean include(DataUsageTypeFilter filter, DataUsageType type)
  {
    switch (filter)
    {
      case ACTIONS_AND_CONDITIONS:
      {
        return true;
      }

      case ACTIONS_ONLY:
      {
        // Only predicates and conditions are excluded, so submap parameters pass.
        return type!=DataUsageType.PREDICATE && type!=DataUsageType.CONDITION;
      }
      
      case ACTIONS_ONLY_FROM:
      {
        // Submap source parameters fail this filter, as submap destination parameters fail
        // ACTIONS_ONLY_TO.
        return type==DataUsageType.SOURCE_DIRECT;
      }
      
      case ACTIONS_ONLY_TO:
      {
        return type==DataUsageType.DESTINATION_DIRECT;
      }
      
      default:
      {
        throw new IllegalStateException("Unknown filter: "+filter);
      }
    }
  }
  
}
