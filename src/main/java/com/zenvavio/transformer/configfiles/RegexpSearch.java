/*
 * Compiles a search word once into a regex and then tests pieces of text against it, counting the
 * texts that match. Case sensitivity is fixed when the object is built. A word that fails to
 * compile leaves the pattern null and keeps the compiler's message for getErrorMessage.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to perform a Regular Expression search.
 */
public class RegexpSearch implements Searcher	
{
	private String _searchWord;
	private Pattern _pattern;
	private int _matchesFound = 0;
	private boolean _matchCase = false;
	private boolean _patternValid = true;
	private boolean _searchActionValid = true;
	private String _patternError;

	public RegexpSearch(String searchWord, boolean matchCase)
	{
		_searchWord = searchWord;
		_matchCase = matchCase;
		_patternError = "";
		try
		{
			// Pattern.compile throws PatternSyntaxException for bad syntax and
			// NullPointerException for a null word; the catch below handles both.
			if(_matchCase) _pattern = Pattern.compile(_searchWord);
			else _pattern = Pattern.compile(_searchWord, Pattern.CASE_INSENSITIVE);
		}
		catch (Exception e)
		{
			_patternValid = false;
			_patternError = e.getMessage();
		}
	}

	@Override
	public int getMatchesFound()
	{
		return _matchesFound;
	}

	@Override
	public String getSearchWord()
	{
		return _searchWord;
	}

	@Override
	public String getErrorMessage()
	{
		return _patternError;
	}

	@Override
	public boolean found(String text)
	{
		if(_pattern != null && !StringUtils.isBlank(text))
		{
			Matcher m = _pattern.matcher(text);	
			// Each call adds at most one to the count, however many matches the text holds:
			// searching "a.c" in "abc abc" adds 1.
			boolean b = m.find();
			if(b) ++_matchesFound;
			return b;
		}
		return false;
	}

	@Override
	public boolean searchIsValid()
	{
		// Once this method finds the search invalid, the flag stays false for good.
		if(StringUtils.isBlank(_searchWord) || !_patternValid) _searchActionValid = false;
		return _searchActionValid;
	}
}
