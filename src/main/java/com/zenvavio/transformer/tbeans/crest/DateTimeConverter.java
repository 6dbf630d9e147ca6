/*
 * Date-time converter whose expected format is 20 numeric characters, matching the timestamp
 * pattern of 4+2+2+2+2+2+6 = 20 characters.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.tbeans.swift.BaseSwiftDateTimeConverter;

public class DateTimeConverter extends BaseSwiftDateTimeConverter
  {
  private static final String EXPECTED_FORMAT = "20!n";
  static final String TIMESTAMP_FORMAT  = "yyyyMMddHHmmssSSSSSS";

  public DateTimeConverter() 
    {
    super(EXPECTED_FORMAT, TIMESTAMP_FORMAT);
    }
  }
