/*
 * Decimal converter whose configured Format must be either a 'd' decimal pattern or a two-part
 * decimal pattern. setProperties records which kind is in use, and validate uses that record to
 * decide how a failed format check is reported.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.FormatMatch;

import java.util.Map;

/**
 * A Swift decimal converter whose format is either a single pattern with
 * type character 'd' or a two-part decimal pattern.
 * 
 * @see FormatMatch
 */

public class EnhancedDecimalConverter extends BaseSwiftDecimalConverter
{
	/**
	 * Set in setProperties and read only by validate; false until setProperties runs.
	 */
	private boolean _twoPartDecimal;

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		FormatMatch form = (FormatMatch) configuration.getPropertyValue("Format");
		
		if(!form.isValidDecimalFormat() && !form.isTwoPartDecimalPattern() )
			configuration.setPropertyUnusable("Format", "Decimal converter requires either single pattern with type character 'd' or <num>n,[<num>]n");
	}
	
	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{	
		super.setProperties(owner, properties, configuration);
		
		// Reads _format after the base class setup has run.
		_twoPartDecimal = _format.isTwoPartDecimalPattern();	
	}
	
	@Override
	public void validate(SimpleNode node) throws ConverterConstraintException
	{
		try
		{
			// For a two-part pattern, any SwiftConverterException is replaced by a generic Format
			// error. For a single pattern, the original exception is rethrown unchanged.
			_format.getValidatedValue(node);
		}
		catch(SwiftConverterException e)
		{
			if(_twoPartDecimal)
			{
				throw new ConverterConstraintException("Format", "Decimal value does not match specified format");
			}
			else
			{
				throw e;
			}
		}
	}
	
}
