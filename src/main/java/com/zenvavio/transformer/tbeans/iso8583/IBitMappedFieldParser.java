package com.zenvavio.transformer.tbeans.iso8583;

/**
 * A bit-identificator is an object (typically a parser for an ISO 8583 bit-mapped field) that
 * allows a parent ISO8583Parser to run position analysis on the FPBM (field presence bitmap).
 */
public interface IBitMappedFieldParser
{
  /**
   * One-based ISO field number checked against the parent's bitmap.
   */
  public int getFieldNumber();
}
