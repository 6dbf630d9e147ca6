/*
 * Narrows compound condition operators for SQL: each constructor lets the parent decode the
 * operator, then throws IllegalFieldValue when the resulting type is XOR or IFF.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;

public class SqlCompoundConditionOperator extends CompoundConditionOperator
{

	public SqlCompoundConditionOperator(String operator)
	{
		super(operator);
		switch (getType())
		{
			case XOR:
			case IFF:
				throw new ConfigDecodableDecoder.IllegalFieldValue(operator + " is not allowed in SQL Conditions");
			// Every other type falls through with no action, so the instance is kept.
			default:
		}
	}

	public SqlCompoundConditionOperator(CompoundConditionOperator.Type operator)
	{
		super(operator);
		switch (getType())
		{
			case XOR:
			case IFF:
				throw new ConfigDecodableDecoder.IllegalFieldValue(operator + " is not allowed in SQL Conditions");
			default:
		}
	}

}
