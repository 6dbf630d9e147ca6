/*
 * Generates header values for a node from its grandparent message node, according to the qualifier
 * given at construction. HSMT yields a sub-message type code, HVRN yields a three-digit version,
 * and other qualifiers yield null.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.tbeans.GenerateDataProperties;

public class CrestGenerator implements Generator
  {
  private static final String HEADER = "FileTransferHeader";
  private static final String TRAILER = "FileTransferTrailer";
  private static final String HEADER_CODE = "ZHDR";
  private static final String TRAILER_CODE = "ZTLR";
  private static final String SUB_MSG_TYPE = "HSMT";
  private static final String VERSION = "HVRN";
  
  private String _qual;
  public CrestGenerator(String qualifier) 
    {
    _qual = qualifier;
    } 
  
  @Override
  public String generate(GenerateDataProperties properties)
    { 
    String qualifier = _qual;
    MomNode node = properties.getMomNode();
    // The grandparent is taken as the message, so a node without a parent or grandparent yields
    // null.
    if ((node == null) || (node.getParent() == null) || (node.getParent().getParent() == null))
      return null;

    MomNode msg = node.getParent().getParent();

    String name = msg.getName();
    
    if (SUB_MSG_TYPE.equals(qualifier))
      {
      // Header and trailer parents get fixed codes; any other parent uses the first four
      // characters of the message name.
      if (node.getParent().getName().equals(HEADER))
        return HEADER_CODE;
      else if (node.getParent().getName().equals(TRAILER))
        return TRAILER_CODE;
      else
        return name.substring(0, 4);
      }
    else if (VERSION.equals(qualifier))
      {
      String num = "1";
      // Takes the name from index 5 and left-pads it with zeros to three digits: "ABCD.2" gives
      // "002", and a name without a dot gives "001".
      if (name.contains("."))
        num = name.substring(5);
      while (num.length() < 3)
        num = "0" + num;

      return num;
      }
    else
      return null;
    }  
  }
