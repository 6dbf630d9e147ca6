/*
 * Checks and builds category strings, where a comma separates categories and a slash starts a
 * sub-category level, as in "A/B,C". validateText splits on commas, then on slashes, checks the
 * edges of each token, and marks a failing Literal as unusable; the other methods split, join or
 * build such strings.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.util.StringUtils;

public class CategoryUtils
{
	private CategoryUtils()
	{
		// Private empty constructor.
	}

	private static final String _ERROR_MSG = "Categorisation invalid. Slash ('/') denotes start of sub-category, Comma (',') separates multiple categories; internal spaces only.";

	public static boolean validateText(Object category)
	{
		boolean categOk = true;
		if(category != null)
		{
			String s = category.toString().trim();
			// Leading / trailing delim not allowed.
			if(s.startsWith(",") || s.endsWith(",") || s.startsWith("/") || s.endsWith("/"))
			{
				categOk = false;
			}
			else
			{
				// No piece from the comma split holds a comma, so unpickCategorisation below never
				// throws here.
				String[] categs = splitCategories(category);
				// Then process each category in turn.
				for(String categ : categs)
				{
					String[] tokens = unpickCategorisation(categ);
					for(String tok : tokens)
					{
						categOk = validateToken(tok);
						if(!categOk)
							break;
					}
					if(!categOk)
						break;
				}
			}
			// Only a Literal input gets the error message; any other object just yields false, and
			// null yields true.
			if(!categOk && category instanceof Literal)
			{
				((Literal)category).setUnusable(_ERROR_MSG);
			}
		}
		return categOk;
	}
	
	private static boolean validateToken(String token)
	{
		boolean tokenOk = token.length() > 0; // No empty tokens, eg cannot have ,, or ,/ etc
		if(tokenOk)
		{
			tokenOk = !Character.isWhitespace(token.charAt(0)); // No leading or trailing whitespace in separate tokens
			if(tokenOk)
			{
				tokenOk = !Character.isWhitespace(token.charAt(token.length() - 1));
			}
		}
		return tokenOk;
	}

	public static boolean specifiesSubCategories(Object category)
	{
		// The category must be non-null, since toString is called on it directly.
		return category.toString().contains("/");
	}

	public static String[] splitCategories(Object category)
	{
		return category == null ? null : StringUtils.split(category.toString(), ',');
	}
	
	/**
	 * Needs at least one argument, since category[0] is read first; ("A","B") gives "A,B".
	 */
	public static String joinCategories(String... category)
	{
		StringBuilder sb = new StringBuilder(category[0]);
		for(int i = 1; i < category.length; i++)
		{
			sb.append(",");
			sb.append(category[i]);
		}
		return sb.toString();
	}

	public static String[] unpickCategorisation(Object category)
	{
		if(category != null && category.toString().contains(","))
		{
			throw new IllegalStateException("Categorisation contains multiple categories.");
		}
		return category == null ? null : StringUtils.split(category.toString(), '/');
	}

	/**
	 * Sub-levels stop at the first null, so ("A","B",null,"C") gives "A/B".
	 */
	public static String makeCategorisation(String cat, String...sub)
	{
		StringBuilder sb = new StringBuilder(cat);
		for(String s : sub)
		{
			if(s == null)
				break;
			sb.append("/");
			sb.append(s);
		}
		return sb.toString();

	}
}
