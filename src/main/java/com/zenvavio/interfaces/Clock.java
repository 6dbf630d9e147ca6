package com.zenvavio.interfaces;

import java.time.Instant;

/**
 * A simple interface that objects can use to obtain the current time.
 */
public interface Clock {

    /**
     * Returns the current time in an Instant object
     *
     * @return An Instant representation of the current time.
     */
    Instant getCurrentTime();
}
