/*
 * Currency converter that upper-cases values in both directions whenever the configured format's
 * type letters request upper-case shifting, and otherwise passes them through unchanged.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.mom.BotConstructionException;

public class CurrencyConverter extends com.zenvavio.transformer.tbeans.swift.CurrencyConverter
  {
  @Override
  public Object objectFromString(String value) throws BotConstructionException
    {
    if (_format.shiftsToUpperCase())
      return value.toUpperCase();

    return value;
    }

  @Override
  public String stringFromObject(Object o)
    {
    String value = o.toString();
    if (_format.shiftsToUpperCase())
      return value.toUpperCase();

    return value;
    }  
  }
