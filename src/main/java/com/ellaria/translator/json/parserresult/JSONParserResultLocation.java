/*
 * Position in the JSON source as line, column and character offset, taken from Jackson's
 * JsonLocation and optionally shifted back to a token's first character.
 */
package com.ellaria.translator.json.parserresult;

import com.fasterxml.jackson.core.JsonLocation;

import java.io.Serializable;
import java.util.Objects;

public class JSONParserResultLocation implements Serializable {

	/**
	 * Default span for containers and absent values; because equals compares the fields, any
	 * location whose three values are -1 equals it.
	 */
	public static JSONParserResultLocation UNKNOWN_LOCATION = new JSONParserResultLocation(-1, -1 ,-1);

	private int lineNr;
	private int colNr;
	private int offset;
	private boolean shifted = false;


	// only used for UNKNOWN_LOCATION
	private JSONParserResultLocation(int offset, int lineNr, int colNr) {
		this.lineNr = lineNr;
		this.colNr = colNr;
		this.offset = Math.toIntExact(offset);
	}

	public JSONParserResultLocation(JsonLocation location) {
		lineNr = location.getLineNr();
		colNr = location.getColumnNr();
		// Math.toIntExact throws ArithmeticException when the character offset does not fit in an
		// int.
		offset = Math.toIntExact(location.getCharOffset());
	}

	/**
	 * Column and offset are shifted by the same amount and the line is kept: column 14, offset 40
	 * and shift -4 give column 10, offset 36.
	 */
	public JSONParserResultLocation(JsonLocation location, int offset) {
		lineNr = location.getLineNr();
		colNr = location.getColumnNr() + offset;
		this.offset = Math.toIntExact(location.getCharOffset()) + offset;
		shifted = offset != 0;
	}

	public int getLineNr() {
		return lineNr;
	}

	public int getColumnNr() {
		return colNr;
	}

	public int getOffset() {
		return offset;
	}

	public boolean isShifted() {
		return shifted;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof JSONParserResultLocation)) return false;
		JSONParserResultLocation that = (JSONParserResultLocation) o;
		// The shifted flag is ignored, so a shifted and an unshifted location at the same point
		// are equal.
		return lineNr == that.lineNr &&
			colNr == that.colNr &&
			offset == that.offset;
	}

	@Override
	public int hashCode() {
		return Objects.hash(lineNr, colNr, offset);
	}


}
