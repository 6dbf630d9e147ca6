/*
 * Decides a string is small enough when its length in chars is at most the available width, which
 * defaults to 50 and can be changed.
 */
package com.zenvavio.truncation;

public class TruncationLimitByCharacterCount implements TruncationLimitDecider {
    private int _availableWidth = 50;

    public TruncationLimitByCharacterCount() {
    }

    public TruncationLimitByCharacterCount(int width) {
        _availableWidth = width;
    }

    public void setAvailableWidth(int width) {
        _availableWidth = width;
    }

    public boolean isSmallEnough(String s) {
        return s.length() <= _availableWidth;
    }
}
