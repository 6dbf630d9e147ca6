package com.zenvavio.transformer.dad.simpletypes;

/**
 * Tag interface marking a simple type as suitable for searching.
 */
public interface Searchable
{

}
