/*
 * Joins string inputs into one string, using the input at index 1 as a separator between values
 * and never as a value.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.StringMapperFunction;

import java.util.Map;

public class Concatenate extends StringMapperFunction
{
  public Concatenate()
  {
  }

  @Override
  public String mapString(FunctionCall owner,
                          Map properties,
                          ActionRuntime runtime, Object input)
      throws MomNodeException, ActionException, SkipAction
  {
    StringBuffer sb = new StringBuffer();
    // Precondition: at least two inputs, since index 1 is always read as the separator.
    String inParam[] = (String[]) input;
    String separator = null;
    // the second input field is the delimiter
    if (inParam[1] != null) {
    	separator = inParam[1];
    }
    
    boolean added = false;
    
    // Null inputs are skipped and the separator goes only before the second and later values; for
    // example {"a", "-", null, "b"} gives "a-b", and a null separator gives "ab".
    for (int x=0; x<inParam.length;x++) {
    	if (x != 1) {
    		String p = inParam[x];
    		if (p != null) {
    			if (separator != null  &&  added) {
        			sb.append(separator);
        		}    			
				sb.append(p);
				added = true;
    		}   
    	}
    }
    return sb.toString();
  }

}
