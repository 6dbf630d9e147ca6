package com.ellaria.translator.json;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
   Default implementation for "convert objects to java objects"
 */

public class JSONResultFactory {

	/**
	 * Hooks called by the stream parser at each JSON value; subclasses override them to attach
	 * extra data such as source locations.
	 */
	public Map initializeMap(JsonParser jp) {
		return new LinkedHashMap();
	}

	public Map finalizeMap(Map map, JsonParser jp) {
		return map;
	}

	public List initializeList(JsonParser jp) {
		return new ArrayList();
	}

	/**
	 * Finalize hooks run after the closing bracket is consumed, so the parser is then positioned
	 * at the end of the container.
	 */
	public List finalizeList(List map, JsonParser jp) {
		return map;
	}

	public interface BooleanProvider {
		Boolean getBoolean();
	}

	public BooleanProvider getTrueResult(JsonParser jp) {
		return () -> Boolean.TRUE;
	}

	public BooleanProvider getFalseResult(JsonParser jp) {
		return () -> Boolean.FALSE;
	}

	public Object getNullResult(JsonParser jp) {
		return null;
	}

	public interface BigIntegerProvider {
		BigInteger getBigInteger() throws IOException;
	}

	/**
	 * Returns a method reference, so the value is read only when the provider is called; the
	 * parser must still be on the same token then.
	 */
	public BigIntegerProvider getBigIntegerResult(JsonParser jp) throws IOException {
		return jp::getBigIntegerValue;
	}

	public interface BigDecimalProvider {
		BigDecimal getBigDecimal() throws IOException;
	}

	public BigDecimalProvider getBigDecimalResult(JsonParser jp) throws IOException {
		return jp::getDecimalValue;
	}

	public  interface StringProvider {
		String getString() throws IOException;
	}

	/**
	 * getValueAsString reads the current token, so call the provider before the parser advances.
	 */
	public StringProvider getStringResult(JsonParser jp) throws IOException {
		return jp::getValueAsString;
	}


}
