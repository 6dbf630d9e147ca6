/*
 * Checks that a string value is a strict year and month in the form yyyyMM. It uses a non-lenient
 * SimpleDateFormat built in setProperties, which must run before validate.
 */
package com.zenvavio.transformer.tbeans.fix;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.GenericStringConverter;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Map;

public class MonthYearConverter extends GenericStringConverter {

	/**
	 * Shared by all validate calls; SimpleDateFormat keeps parse state, so validate is
	 * synchronized.
	 */
	DateFormat _df;

	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		_df = new SimpleDateFormat("yyyyMM");
		_df.setLenient(false);
	}

	@Override
	public synchronized void validate(SimpleNode node) throws ConverterConstraintException {
		String val = (String) node.getObjectValue();
		ParsePosition pp = new ParsePosition(0);
		_df.parse(val, pp);
		// Both checks are needed: the error index flags a bad date such as 202413, and the index
		// catches trailing text such as 202401X, which parse would otherwise accept.
		if ((pp.getErrorIndex() != -1) || (pp.getIndex() < val.length())) {
			throw new ConverterConstraintException("Fix", "Unparseable MonthYear");
		}
	}
}
