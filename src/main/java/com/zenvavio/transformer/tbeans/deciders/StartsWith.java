package com.zenvavio.transformer.tbeans.deciders;

/**
 * A decider to test if string starts with a given string
 */
public class StartsWith extends StringDecider {

	/**
	 * Case folding, when configured, is done by StringDecider before this call.
	 */
	@Override
	protected boolean decide (String value, String pattern)
	{
		return value.startsWith(pattern);
	}

}
