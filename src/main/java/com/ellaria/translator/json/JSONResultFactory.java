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
	 * Reads the value at once, so the provider does not depend on where the parser is later.
	 */
	public BigIntegerProvider getBigIntegerResult(JsonParser jp) throws IOException {
		BigInteger value = jp.getBigIntegerValue();
		return () -> value;
	}

	public interface BigDecimalProvider {
		BigDecimal getBigDecimal() throws IOException;
	}

	public BigDecimalProvider getBigDecimalResult(JsonParser jp) throws IOException {
		BigDecimal value = jp.getDecimalValue();
		return () -> value;
	}

	public  interface StringProvider {
		String getString() throws IOException;
	}

	/**
	 * getValueAsString reads the current token, so it is read here before the parser advances.
	 */
	public StringProvider getStringResult(JsonParser jp) throws IOException {
		String value = jp.getValueAsString();
		return () -> value;
	}


}
