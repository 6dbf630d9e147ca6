/*
 * Parses time-of-day text through XmlDateTimeUtil.fromTimeString and validates values by checking
 * for the TimeWithoutDate type.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.mom.bots.TimeWithoutDate;
import com.zenvavio.transformer.tbeans.converters.XmlDateTimeUtil;

public class TimeEditor extends AbstractSimplePropertyEditor {

	@Override
	public Object makeFromString(String s) throws Exception {
		return XmlDateTimeUtil.fromTimeString(s);
	}

	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor#isInstance(java.lang.Object)
	 */
	public boolean isInstance(Object obj) {
		return obj instanceof TimeWithoutDate;
	}

	/**
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor#getErrorMessage(java.lang.Object)
	 */
	public String getErrorMessage(Object value) {
		// A null value is not an instance, so it gets the error text.
		if (value instanceof TimeWithoutDate)
			return null;
		return "Object is not a valid Time";
	}

}
