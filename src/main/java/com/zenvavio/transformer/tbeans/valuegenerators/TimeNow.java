/*
 * Produces the current time of day as a TimeWithoutDate. When the runtime context is in a testing
 * state and holds a simulated timestamp under the fixed user-object key, that timestamp is used
 * instead of the system clock.
 */
package com.zenvavio.transformer.tbeans.valuegenerators;

import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;
import com.zenvavio.transformer.tbeans.ValueGenerator;

/**
 * <p>
 * Title: Trace
 * </p>
 * <p>
 * Description: Current Time
 * </p>
 */
public class TimeNow extends ValueGenerator {
	public TimeNow() {
	}

	public Class getObjectClass() {
		return TimeWithoutDate.class;
	}

	public Object generateValue() {
		return new TimeWithoutDate(System.currentTimeMillis());
	}

	public Object generateValue(ActionRuntime actionRuntime) {
		RuntimeContext context = actionRuntime.getRuntimeContext();
		// in test run states a simulated date-time may be supplied
		if (context != null
				&& (context.getRuntimeState() == ActionRuntime.TESTIMG_STATE || context
						.getRuntimeState() == ActionRuntime.DYNAMIC_TESTING_STATE)) {
			// The user object must be a Long of milliseconds; any other type makes this cast throw
			// ClassCastException.
			Long longCurrentTime = (Long) context
					.getUserObject("com.zenvavio.transformer.test.simulateddatetime");
			if (longCurrentTime != null) {
				return new TimeWithoutDate(longCurrentTime);
			}
		}

		// Reached outside testing states, with no context, or with no simulated value, and falls
		// back to the system clock.
		return generateValue();
	}
}
