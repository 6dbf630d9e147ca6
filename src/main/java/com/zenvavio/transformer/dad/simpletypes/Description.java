/*
 * Wraps free text that always validates, with static helpers that cut a description down to its
 * first line.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.validation.ValidatedValue;

public class Description implements ValidatedValue, Searchable
{
    private String _value;

    public Description(String value)
    {
        _value = value;
    }

    public static String getShortDescription (String fullDescription)
    {
        if (fullDescription == null)
        {
            return null;
        }
        // Only "\n" is searched: "Title\nBody" gives "Title", and a "\r\n" ending leaves the "\r"
        // on the first line. Text with no newline comes back whole.
        int newLineIndex = fullDescription.indexOf("\n");
        if (newLineIndex != -1)
        {
            return fullDescription.substring(0, newLineIndex);
        }
        else
        {
            return fullDescription;
        }
    }

    public static String getShortDescription (Description fullDescription)
    {
        // Goes through toString, so a Description wrapping null text gives null.
        return getShortDescription(fullDescription.toString());
    }

    public boolean isValid()
    {
        return true;
    }

    public String getValidationMessage()
    {
        return null;
    }

    public String getValue()
    {
        return _value;
    }

    public String toString()
    {
        return _value;
    }
}
