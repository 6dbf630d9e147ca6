package com.zenvavio.transformer.util;

/**
 * Measures elapsed time in milliseconds, with split times measured from the previous split.
 */
public class StopWatch {

    private long _startTime;
    /**
     * -1 means "not stopped"; getElapsedTime then measures up to the current time.
     */
    private long _stopTime = -1;
    private long _splitStart;

    /**
     * Starts (or restarts) timing; the first split is measured from here.
     *
     * @return this stop watch
     */
    public StopWatch start() {
        _startTime = System.currentTimeMillis();
        // Splits count from the start, so the first getSplitTime equals the time elapsed so far.
        _splitStart = _startTime;
        _stopTime = -1;
        return this;
    }

    /**
     * Stops timing; the elapsed time is fixed from here on.
     */
    public void stop() {
        _stopTime = System.currentTimeMillis();
    }

    /**
     * Milliseconds from start to stop, or to now if not stopped.
     */
    public long getElapsedTime() {
        long end = (_stopTime < 0) ? System.currentTimeMillis() : _stopTime;
        return end - _startTime;
    }

    /**
     * Milliseconds since the previous split (or the start); the next split is measured from now.
     */
    public long getSplitTime() {
        long now = System.currentTimeMillis();
        long split = now - _splitStart;
        // Resetting here makes consecutive splits add up to the total elapsed time.
        _splitStart = now;
        return split;
    }
}
