/*
 * Unchecked exception for message import parse failures, with an optional cause.
 */
package com.zenvavio.transformer.tbeans.messageimporters;

public class MessageImportParseException extends RuntimeException
{
  public MessageImportParseException(String message)
  {
    super(message);
  }
  public MessageImportParseException(String message,Exception cause)
  {
    super(message,cause);
  }
}
