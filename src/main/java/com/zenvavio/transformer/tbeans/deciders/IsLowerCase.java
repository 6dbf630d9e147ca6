/*
 * Gives CaseDecider three patterns: lower-case letters only, lower-case letters and digits, and
 * any text without an A–Z capital.
 */
package com.zenvavio.transformer.tbeans.deciders;

@SuppressWarnings("unused")
public class IsLowerCase extends CaseDecider
{
	public IsLowerCase()
	{
		super("[a-z]*", "[a-z0-9]*", "[^A-Z]*");
	}
}
