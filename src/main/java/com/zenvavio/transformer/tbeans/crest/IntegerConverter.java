/*
 * Reuses the swift package's IntegerConverter for CREST, changing no behaviour.
 */
package com.zenvavio.transformer.tbeans.crest;

public class IntegerConverter extends com.zenvavio.transformer.tbeans.swift.IntegerConverter
{

}
