/*
 * Base for string converters that enforce a lexical rule. validate runs StringConverter's checks,
 * then passes non-empty values to the subclass's validatePattern. On a mismatch the subclass calls
 * invalidate, which throws a "pattern" ConverterConstraintException quoting the value and
 * patternAsRegex.
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;

public abstract class PatternStringConverter extends StringConverter
{
	protected abstract void validatePattern(String value) throws ConverterConstraintException;

	protected abstract String patternAsRegex();

	protected void invalidate(String value) throws ConverterConstraintException
	{
		throw new ConverterConstraintException("pattern",
			"Value '" + value +
			"' does not match specified pattern: " +
			patternAsRegex());
	}

	public void validate(SimpleNode simpleNode) throws ConverterConstraintException
	{
		// Base checks run first, and a failure there throws before the pattern is checked.
		super.validate(simpleNode);
		String s = simpleNode.getStringValue();
		// Null and empty strings skip the pattern check, so subclasses never see them.
		if ((s != null) && (s.length() > 0))
			validatePattern(s);
	}
}
