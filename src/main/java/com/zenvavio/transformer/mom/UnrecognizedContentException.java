/*
 * Records data that could not be handled, with a cause that is always history-based, located
 * either by a character range in the content or by a SAX document position. Each constructor sets
 * at most one kind of location and leaves the other fields at -1.
 */
package com.zenvavio.transformer.mom;

import org.xml.sax.Locator;

/**
 * Generates an exception to state that we have encountered some data for
 * which we cannot determine the proper handling of.
 *
 * @see MomNodeException
 */
public class UnrecognizedContentException extends MomNodeException {

	public UnrecognizedContentException(String xMessage) {
		super("UNRECOGNIZED_DATA" , xMessage);
	}

	public UnrecognizedContentException(String xMessage ,
	                                    int offset , int limit) {
		super("UNRECOGNIZED_DATA" , xMessage);
		_offset = offset;
		_limit = limit;
	}

	/**
	 * Uses a default message, e.g. offsets 10 and 25 are kept for getDataFragment to read back.
	 */
	public UnrecognizedContentException(int offset , int limit) {
		this("Unrecognized or unexpected data" , offset , limit);
	}

	public UnrecognizedContentException(String xMessage ,
	                                    Locator documentLocator) {
		super("UNRECOGNIZED_DATA" , xMessage);
		// A SAX Locator may itself report -1 when a position is unknown, which matches the unset
		// default.
		_line = documentLocator.getLineNumber();
		_column = documentLocator.getColumnNumber();
	}

	public int getLineNumber() { return _line; }
	public int getColumnNumber() { return _column; }

	@Override
	public int getRmcOffset() { return _offset; }

	@Override
	public int getRmcLimit() { return _limit; }

	@Override
	protected String getDataFragment() {
		// Without an offset, as after the message-only or Locator constructors, no fragment is
		// produced.
		if(_offset > - 1)
			return getRmcFragment(_offset , _limit);
		else return null;
	}

	@Override
	protected boolean determinedByHistory() { return true; }
	@Override
	protected boolean determinedByContent() { return false; }
	@Override
	protected boolean determinedByDefinition() { return false; }

	/**
	 * -1 marks a location that was never set.
	 */
	int _offset = -1;
	int _limit = -1;
	int _line = -1;
	int _column = -1;
}
