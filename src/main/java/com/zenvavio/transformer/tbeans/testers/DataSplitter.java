package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;

import java.util.List;

/**
 * Splits data into chunks and joins chunks back together,
 * either as bytes or as strings.
 */
public
  interface DataSplitter
{
  /**
   * Thrown by implementations that have no way to divide the data.
   */
  public static class CannotSplitException
    extends ForeseenRuntimeException
  {
    public CannotSplitException(String message) {
      super(message);
    }
  }

  public static class CannotJoinException
    extends ForeseenRuntimeException
  {
    public CannotJoinException(String message) {
      super(message);
    }
  }

  /**
   * Joining the chunks from a split is expected to give the original data back.
   */
  public List<byte[]> splitBytes(byte[] data);
  public byte[] joinBytes(List<byte[]> chunks);
  public List<String> splitString(String data);
  public String joinString(List<String> chunks);
}
