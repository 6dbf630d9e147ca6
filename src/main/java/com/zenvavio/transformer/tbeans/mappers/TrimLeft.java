/*
 * Trims only the start of the input, reusing Trim's input handling and its trimLeft rules for
 * whitespace or repeated text.
 */
package com.zenvavio.transformer.tbeans.mappers;

public class TrimLeft extends Trim
{
    @Override
    protected String doWork(String input, String toTrim)
    {
        return trimLeft(input, toTrim);
    }
}
