package com.zenvavio.transformer.util;

import com.ellaria.translator.decoder.DecoderClient;
import com.zenvavio.transformer.mom.MomNode;

/**
 * A DecoderClient which can supply a MomNode.
 *
 */
public interface MomNodeProvidingXmlDecoderClient extends DecoderClient
{
  /**
   * Gives the MomNode this decoder client supplies.
   */
  MomNode getMomNode();
}
