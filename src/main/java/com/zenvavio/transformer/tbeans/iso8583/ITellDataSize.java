package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.mom.MomNode;

/**
 * Used to identify implementations capable of telling what their output data size
 * would be for a given node.
 */
public interface ITellDataSize
{
  /**
   * Returns the number of output units the node would produce.
   */
  public int getOutputDataSize(MomNode targetNode);
}
