/*
 * Extracts the time zone string from an input value that carries a time zone.
 * validateConfiguration applies the inherited time-zoned input check so that mapObject can cast
 * the input to HasTimeZone.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.bots.HasTimeZone;

import java.util.Map;

/**
 * <b>GetTimeZone</b> function: returns the time zone string of a time-zoned input.
 */
public class GetTimeZone extends AbstractTimeZoneIOMapper
{
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		validateTimeZonedInput(configuration);
	}

	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime  runtime, Object input) throws ActionException, SkipAction
	{
		HasTimeZone dt = (HasTimeZone) input;
		// The string is returned as the value gives it, with no further formatting.
		return dt.getTimeZoneString();
	}
}
