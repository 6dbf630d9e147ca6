/*
 * Base for deciders that compare a node's value with a pattern string. setProperties stores the
 * Value, Pattern and optional CaseSensitive settings. decide resolves both nodes at runtime,
 * returns false if either is null, and hands them to the subclass's decide(String, String),
 * lower-casing both strings first when CaseSensitive is explicitly false.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.Decider;

import java.util.Map;

public abstract class StringDecider extends Decider {
    /*
	 *      Constants
	 */
	
    private static final String VALUE = "Value";
    private static final String PATTERN = "Pattern";
    private static final String CASESENSITIVE = "CaseSensitive";
	
    /*
	 *      Properties
	 */
    
    private NodeSpec    _value;
    private NodeSpec			_pattern;
    private Boolean 	_caseSensitive;

    @Override
    public void setProperties (ConfigObject container,
		Map		properties,
		TBeanConfiguration	configuration)
    {
	_value = (NodeSpec)properties.get(VALUE);
	_pattern = (NodeSpec)properties.get(PATTERN);
	// An absent CaseSensitive stays null, which decide treats as case-sensitive.
	Object cs = properties.get(CASESENSITIVE);
	_caseSensitive = cs == null? null
				   : (Boolean)cs;
    }

    @Override
	public boolean decide(Condition container,
			Map properties, 
			ActionRuntime runtime)
	throws ActionException,
		   MomNodeException,
		   SkipAction
	{
    	Object value = runtime.getObjectFromNodeSpec(_value);
		if (value == null) return false;
		// The pattern must resolve to a String, while the value may be any object and is compared
		// through toString.
		String pattern = (String) runtime.getObjectFromNodeSpec(_pattern);
		if (pattern == null) return false;
		boolean cs = true;
		if (_caseSensitive != null) {
			cs = _caseSensitive.booleanValue();
		}
		if (cs == true) {
			return decide(value.toString(), pattern );
		}
		// Uses the default locale; with CaseSensitive false, value "Hello" and pattern "HE" reach
		// the subclass as "hello" and "he".
		return decide(value.toString().toLowerCase(), pattern.toLowerCase());
	}

	/*
	 * The core decision to be implemented by sub-class
	 */
	abstract protected boolean decide(String value, String pattern); 

}
