/*
 * Decimal converter inheriting all of its behaviour unchanged.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.tbeans.swift.EnhancedDecimalConverter;

public class DecimalConverter extends EnhancedDecimalConverter
  {
  }
