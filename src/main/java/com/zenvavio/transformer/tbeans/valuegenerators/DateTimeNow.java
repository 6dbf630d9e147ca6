package com.zenvavio.transformer.tbeans.valuegenerators;

import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.tbeans.ValueGenerator;

/**
 * <p>
 * Title: Trace
 * </p>
 * <p>
 * Description: Represents current date and time
 * </p>
 */
public class DateTimeNow extends ValueGenerator {
	public DateTimeNow() {
	}

	public Class getObjectClass() {
		return DateTime.class;
	}

	/**
	 * Wall-clock date and time, used when no runtime is given or no simulated time applies.
	 */
	public Object generateValue() {
		return new DateTime(System.currentTimeMillis());
	}

	/**
	 * In runtime states 2 and 3, a Long stored under the simulated date-time key replaces the
	 * clock; otherwise the real current date and time is used.
	 */
	public Object generateValue(ActionRuntime actionRuntime) {
		RuntimeContext context = actionRuntime.getRuntimeContext();
		// in test run states a simulated date-time may be supplied
		if (context != null
				&& (context.getRuntimeState() == ActionRuntime.TESTIMG_STATE || context
						.getRuntimeState() == ActionRuntime.DYNAMIC_TESTING_STATE)) {
			Long longCurrentDateTime = (Long) context
					.getUserObject("com.zenvavio.transformer.test.simulateddatetime");
			if (longCurrentDateTime != null) {
				return new DateTime(longCurrentDateTime);
			}
		}

		return generateValue();
	}
}
