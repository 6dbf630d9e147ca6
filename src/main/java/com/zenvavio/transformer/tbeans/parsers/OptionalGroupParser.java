/*
 * Deprecated subclass that adds nothing, so it behaves exactly as PositionalGroupParser.
 */
package com.zenvavio.transformer.tbeans.parsers;

@Deprecated 
public class OptionalGroupParser extends PositionalGroupParser {
    
    }
