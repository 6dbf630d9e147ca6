/*
 * Converts named-table codes as its superclass does, but first checks the string against the
 * CharsetValidator built from the configured properties. When getInstance returns null, no check
 * is made.
 */
package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.converters.NamedTableCodeConverter;

import java.util.Map;

public class NamedTableConverter extends NamedTableCodeConverter {

	CharsetValidator _validator;
	
	@Override
	public void setProperties (ConfigObject owner,Map properties,TBeanConfiguration configuration) {
		
		 super.setProperties (owner,properties,configuration);
		 _validator = CharsetValidator.getInstance (properties);
	}

	@Override
	public Object objectFromString (String value)
	throws BotConstructionException {
	
		if (_validator != null) {
			_validator.validate(value);
		}
		return super.objectFromString(value);
	}

}
