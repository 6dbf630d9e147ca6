/*
 * Lists the ways a lookup can react when no entry matches, each paired with the text shown to
 * users, and converts between an option and its text in both directions.
 */
package com.zenvavio.transformer.tbeans.mappers;

public enum NoEntryOption
{
	SET_TO_NULL("Set Output To Null"), 
	COPY_INPUT("Copy Input to Output"), 
	USE_DEFAULT_VALUE("Use a Default Value"), 
	SKIP_OPERATION("Skip Operation"), 
	THROW_EXCEPTION("Throw Exception"); 

	public static final String NAME_NO_ENTRY_OPTION = "NoEntryOption";
	public static final String NAME_DEFAULT_VALUE = "DefaultValue";

	private String _userText;

	NoEntryOption(String userText)
	{
		_userText = userText;
	}
	
	static String getUserTextForOption(NoEntryOption entryOption)
	{
		for (NoEntryOption noe : NoEntryOption.values())
		{
			if (noe.equals(entryOption))
			{
				return noe._userText;
			}
		}
		throw new IllegalArgumentException("No such NoEntryOption: "+entryOption);
	}
	
	/**
	 * Matching is exact and case-sensitive; unknown text or null throws IllegalArgumentException
	 * instead of returning null.
	 */
	static NoEntryOption getOptionForUserText(String userText)
	{
		for (NoEntryOption noe : NoEntryOption.values())
		{
			if (noe._userText.equals(userText))
			{
				return noe;
			}
		}
		throw new IllegalArgumentException("No such NoEntryOption: "+userText);
	}
}
