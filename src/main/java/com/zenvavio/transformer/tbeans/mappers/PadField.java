/*
 * Pads a string field by delegating formatting to an FrlParser configured from this action's own
 * properties. The source value is read as a string, formatted into a StringWMC and written
 * straight into the destination node during doWork, so updateDestination has nothing left to do.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StringWMC;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.parsers.FrlParser;

import java.util.Map;

/**
 * action to pad a string field.
 *
 */
public class PadField extends AER_Aware_ActionFunction
{	
	private FrlParser _parser;
	
	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		super.setProperties(owner, properties, configuration);
		// The parser is created here or in validateConfiguration, whichever runs first, and that
		// same instance then receives both calls.
		if (_parser == null) _parser = new FrlParser();
		_parser.setProperties(owner, properties, configuration);
	}

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		super.validateConfiguration(owner, configuration);		// do basic validation
		if (_parser == null) _parser = new FrlParser();
		_parser.validateConfiguration(owner, configuration);
	}
	
	@Override
	protected boolean doWorkAffectsDestination()
	{
		return false;
	}

	@Override
	protected Object getValidObject(NodeSpec mns, ActionRuntime rt)
			throws ActionException, StructureException, ParseException, SkipAction
	{
		return rt.getStringFromNodeSpec(mns);
	}

	@Override
	protected Object doWork(Object input, Object destination, ActionRuntime runtime)
			throws MomNodeException, SkipAction, ActionException
	{
		// A null source leaves the destination untouched.
		if(input == null) return null;
		StringWMC wmc = new StringWMC();
		try {
			// The destination is cast to SimpleNode; a formatting failure is rethrown as an
			// unchecked RuntimeException carrying its message.
			_parser.format((String)input, wmc);
			((SimpleNode) destination).setStringValue(wmc.toString());
		} catch (WriteMessageContentException e) {
			throw new RuntimeException(e.getMessage());
		} 
		// This result goes unused, because updateDestination ignores its output argument.
		return null;
	}

	@Override
	protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException
	{
		// destination will have had its value set by now
	}
}
