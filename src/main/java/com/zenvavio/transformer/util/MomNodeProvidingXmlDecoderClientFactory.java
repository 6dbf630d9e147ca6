package com.zenvavio.transformer.util;

/**
 * Creates decoder clients which can supply a MomNode.
 *
 */
public interface MomNodeProvidingXmlDecoderClientFactory
{
  /**
   * Each call makes a decoder client that can supply a MomNode.
   */
  MomNodeProvidingXmlDecoderClient makeDecoderClient();
}
