package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionStep;

import java.util.List;
import java.util.Map;

/**
 * ConfigurationRelatedActionException instances are wrapped ActionExceptions 
 * whose details can contain info from the internal structure of ConfigObjects 
 * (without giving a stack trace).
 */
public class ConfigurationRelatedActionException extends ActionException {
	public ConfigurationRelatedActionException(String s) {
		super(s);
	}
	
	public void fillInDetails (List<ActionStep> location, List<Map<String, Integer>> repeatCounterValues, 
			String executionPointDetails) {
		super.fillInDetails(location, repeatCounterValues, executionPointDetails);
		// The last step of location is taken as the point where the failure occurred; location
		// must not be empty or get throws.
		ConfigObject topOfStack = location.get(location.size() - 1);
		ConfigFile cf = topOfStack.getRootObject().getConfigFile();
		// The config file name is kept only when the root object has a file; otherwise the message
		// carries no prefix.
		if (cf != null) _cfName = cf.getName();
	}
	
   /**
    * @return Shows the error message, preceded by 
    * (if possible) the configfile name. 
    */
	public String getShortMessage() {
		StringBuilder sb = new StringBuilder();
		if (_cfName != null) sb.append("Definition in ").append(_cfName).append(" produced an Exception\n");
		sb.append(super.getShortMessage());
		return sb.toString();
	}



	private String _cfName;
}
