package com.zenvavio.environment;

import com.zenvavio.interfaces.Clock;

import java.time.Instant;

/**
 * An implementation of the Clock interface that returns the system time when deciding what the current time is.
 */
public class SystemClock implements Clock {

    @Override
    public Instant getCurrentTime() {
        return Instant.now();
    }

}
