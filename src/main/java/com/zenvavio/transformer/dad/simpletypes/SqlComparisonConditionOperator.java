/*
 * Limits comparison operators to those whose basis, as decoded by the parent, is
 * OBJECT_COMPARISON; both constructors throw IllegalFieldValue for any other operator.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;

public class SqlComparisonConditionOperator extends ComparisonConditionOperator
{

	public SqlComparisonConditionOperator(int operator)
	{
		super(operator);
		// Runs after super so the parent has already decoded the operator and can report its
		// basis.
		if (this.getBasis() != OBJECT_COMPARISON)
		{
			throw new ConfigDecodableDecoder.IllegalFieldValue(this.toString() + " is not allowed in SQL Conditions");
		}
	}

	public SqlComparisonConditionOperator(String operator)
	{
		super(operator);
		if (this.getBasis() != OBJECT_COMPARISON)
		{
			throw new ConfigDecodableDecoder.IllegalFieldValue(this.toString() + " is not allowed in SQL Conditions");
		}
	}

	/**
	 * Built during class initialization, so an exception from the check here would surface as an
	 * initializer error on first use of the class.
	 */
	public final static SqlComparisonConditionOperator EQ_OPERATOR = new SqlComparisonConditionOperator(EQ);

}
