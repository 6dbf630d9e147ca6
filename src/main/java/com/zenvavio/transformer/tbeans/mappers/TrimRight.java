/*
 * Trims only the end of the input, reusing Trim's input handling and its trimRight rules for
 * whitespace or repeated text.
 */
package com.zenvavio.transformer.tbeans.mappers;

public class TrimRight extends Trim
{
    @Override
    protected String doWork(String input, String toTrim)
    {
        return trimRight(input, toTrim);
    }
}
