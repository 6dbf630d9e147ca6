/*
 * Maps each quoting option's display text to an enum constant; lookup is an exact, case-sensitive
 * match on that text.
 */
package com.zenvavio.transformer.tbeans.separated;

public enum QuoteOutput
{
    AS_REQUIRED("As Required"),
    ALWAYS("Always");

    private String _userText;

    QuoteOutput(String userText)
    {
        _userText = userText;
    }

    public static QuoteOutput getOptionForUserText(String userText)
    {
        for (QuoteOutput noe : values())
        {
            if (noe._userText.equals(userText))
            {
                return noe;
            }
        }
        // Null or unmatched text reaches here and is rejected.
        throw new IllegalArgumentException("No such Quoting Option: " + userText);
    }
}
