package com.zenvavio.transformer.tbeans.swift;

/** Implemented by exceptions that carry a FormatMatchStatus.
 */

public interface HasFormatException
{
    /**
     * Returns the status describing why formatting failed.
     */
    FormatMatchStatus getFormatException();
}
