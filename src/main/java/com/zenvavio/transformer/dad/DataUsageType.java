package com.zenvavio.transformer.dad;

/**
 * Identifies the type of usage of data
 * 
 * Source directly maps to SOURCE_DIRECT
 * Destination directly maps to DESTINATION_DIRECT
 * Source into submap call maps to SOURCE_SUBMAP_PARAM
 * Destination out of submap call maps to DESTINATION_SUBMAP_PARAM
 * Predicate in a conditional action called CONDITION
 * 
 */
public enum DataUsageType
{

  DESTINATION_DIRECT, // direct usage from data object through assignment
  SOURCE_DIRECT, // direct usage from data object in an assignment
  DESTINATION_SUBMAP_PARAM, // mapped destination param
  SOURCE_SUBMAP_PARAM, // mapped source param
  CONDITION, // direct usage from data object in a conditional action IF/WHEN/etc.
  PREDICATE; // usage in a predicate

  
  /**
   * isFunctionCall false always gives CONDITION, whatever the other flags. PREDICATE is never
   * returned here.
   */
  public static DataUsageType fromFlags(boolean isFunctionCall, boolean isSubmappingCall, boolean isDestination)
  {
    if (!isFunctionCall)
    {
      return CONDITION;
    }
    else if (isSubmappingCall)
    {
      if (isDestination)
      {
        return DESTINATION_SUBMAP_PARAM;
      }
      else
      {
        return SOURCE_SUBMAP_PARAM;
      }
    }
    else if (isDestination)
    {
      return DESTINATION_DIRECT;
    }
    else
    {
      return SOURCE_DIRECT;
    }
  }

  
  /**
   * CONDITION and PREDICATE count as neither a source nor a destination.
   */
  public boolean isSource()
  {
    return this==SOURCE_DIRECT || this==SOURCE_SUBMAP_PARAM;
  }


  public boolean isDestination()
  {
    return this==DESTINATION_DIRECT || this==DESTINATION_SUBMAP_PARAM;
  }
  
}
