package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.mom.MessageContentFactory;

/**
 * Identifies the serializability characteristics of a {@link DadNode} (raw, XML, JSON, etc.). 
 */
public enum DadNodeSerializability
{


  /** This type appears to be serialized as a raw text string having no XML, JSON or other explicit structure, and
   * not having any specified Charset. */
  RAW_TEXT,
  
  /** This type appears to be serialized as a raw text string having no XML, JSON or other explicit structure, and
   * having a specified Charset. */
  RAW_EXPLICITLY_ENCODED,
  
  /** This type appears to be serialized as a raw binary string having no XML, JSON or other explicit structure. */
  RAW_BINARY,
  
  /** This type appears to be serialised as raw XML. */
  XML,
  
  /** This type appears to be serialised as JSON. */
  JSON,

  /** This type is an artificial DadNode representing the global scope. */
  GLOBAL,

  /** This type appears to be serialized as a raw text string having no XML, JSON or other explicit structure, and
   * based on a BOT. */
  TEXT_BOT,

  /** This type appears to be serialized as a raw binary string having no XML, JSON or other explicit structure, and
   * based on a BOT. */
  BINARY_BOT;

  
  /**
   * Returns the matching <code>DadNodeSerializability</code>. Never returns null.
   * @param dn The non-null DadNode to test.
   * @return The non-null serializability.
   */
  public static DadNodeSerializability forDadNode(DadNode dn)
  {
    MessageDefinitionGroup mdg = dn.getDefiningGroup();
    BusinessObjectType bot = dn.dgetBOT();
    // When there is no defining group, a BOT decides the result by its value adapter's binary
    // flag.
    if (mdg==null && bot!=null) // Some DadNodes have a BOT instead of an MDG.
    {
      return bot.getBOTValueAdapter().isBinary() ? BINARY_BOT : TEXT_BOT;
    }
    // Having no group at all is treated the same as having a global one.
    if (mdg==null || DadNodeUtils.isGlobal(mdg)) return GLOBAL;
    if (mdg.isXML()) return XML;
    // JSON cannot yet be detected

    return MessageContentFactory.supportStringContent(mdg) 
      ? (MessageContentFactory.getSpecifiedCharset(mdg)==null ? RAW_TEXT : RAW_EXPLICITLY_ENCODED)
      : RAW_BINARY;
  }

}
