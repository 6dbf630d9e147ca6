package com.zenvavio.transformer.mom;

/**
 * Thrown by a repeater to limit or extend the length of repetition
 * 
 *
 */
public class RepeatException extends InterruptActions {
	private String _tag;
	
	protected RepeatException(String tag) {
		// The tag may be null and can be replaced later with setTag.
		_tag = tag;
	}

	public void setTag(String tag) {
		_tag = tag;
	}

	public String getTag() {
		return _tag;
	}
}
