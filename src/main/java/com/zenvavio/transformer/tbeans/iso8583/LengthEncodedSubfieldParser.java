/*
 * Parses a length-encoded subfield inside a composite element, passing each call to
 * parseLengthEncoded with no presence bitmap check, unlike the bit-mapped variant.
 */
package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * Handles length encoded ISO 8583 stuff for use in composite elements
 */
public class LengthEncodedSubfieldParser
 extends AbstractLengthEncodedParser
{
  public short parse
  (
   DadNode    dadNode,
   Map        tbeanProperties,
   MomNode newNode,
   ReadableMessageContent         messageContent,
   boolean                        isOnlyValidPossibility
  ) throws ReadableMessageContent.UnderflowException, CharacterCodingException, MomNodeException
  {
    // Parsing is attempted whenever this parser is called, since presence is not checked here.
    return parseLengthEncoded(dadNode, newNode, messageContent);
  }
}
