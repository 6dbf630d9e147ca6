/*
 * Parses one JSON document from a stream, byte array or string. When a JSONResultFactory is given,
 * a Jackson token parser is walked recursively and the factory builds every map, list and scalar,
 * so a subclass can return its own node types. Without a factory, a Jackson ObjectReader builds
 * plain maps, lists, BigIntegers and BigDecimals. The recursive walker signals the end of a
 * container by returning the END_OBJECT or END_ARRAY token itself, and a member by returning a
 * FieldResult, which the enclosing loop unpacks.
 */
package com.ellaria.translator.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
   JSONResult Factory is passed on to the Jackson Stream Parser.

   If no JSONResult Factory is passed, the Jackson Object Parser is called.
 */

public class JacksonJSONParser {

	/**
	 * Name and value of one object member, returned only from the FIELD_NAME case so the
	 * START_OBJECT loop can tell members apart from the closing token.
	 */
	private static class FieldResult {
		private String propertyName;
		private Object propertyValue;

		public FieldResult(String propertyName, Object propertyValue) {
			this.propertyName = propertyName;
			this.propertyValue = propertyValue;
		}
	}

	public static Object callJacksonParser(InputStream input, JSONResultFactory jsonResultfactory)
			throws JSONParseException, IOException {

		// A null factory falls back to the ObjectReader overload, which also turns empty input
		// into an empty map.
		if (jsonResultfactory == null) {
			return callJacksonParser(input);
		}

		JsonParser jp = null; // will (auto) close input stream.
		try {
			final JsonFactory f = new JsonFactory();
			jp = f.createParser(input);
			return parseObject(jp, jsonResultfactory);
		} finally {
			// Runs on success and on every exception, so the parser is closed even when a
			// JSONParseException stops the walk midway.
			if (jp != null) if (!jp.isClosed()) jp.close();
		}
	}

	public static Object callJacksonParser(byte[] input, JSONResultFactory jsonResultfactory)
			throws JSONParseException, IOException {

		if (jsonResultfactory == null) {
			return callJacksonParser(input);
		}
		JsonParser jp = null;
		try {
			final JsonFactory f = new JsonFactory();
			jp = f.createParser(input);
			return parseObject(jp, jsonResultfactory);
		} finally {
			if (jp != null) if (!jp.isClosed()) jp.close();
		}
	}

	public static Object callJacksonParser(String input, JSONResultFactory jsonResultfactory)
			throws JSONParseException, IOException {

		if (jsonResultfactory == null) {
			return callJacksonParser(input);
		}
		JsonParser jp = null;
		try {
			final JsonFactory f = new JsonFactory();
			jp = f.createParser(input);
			return parseObject(jp, jsonResultfactory);
		} finally {
			if (jp != null) if (!jp.isClosed()) jp.close();
		}
	}

	private static Object parseObject(JsonParser jp, JSONResultFactory jsonResultfactory) throws IOException, JSONParseException {

		final JsonToken jt = jp.nextToken();

		switch (jt) {
			case NOT_AVAILABLE:
				throw new JSONParseException("Unexpected JSON ParseException.  NOT_AVAILABLE token found", null);

			case START_OBJECT: {
				final Map m = jsonResultfactory.initializeMap(jp);
				Object o;
				// Example: {"a":1} gives FIELD_NAME, which returns FieldResult("a", provider of
				// 1); the next call returns END_OBJECT, which ends the loop.
				while ((o = parseObject(jp, jsonResultfactory)) instanceof FieldResult) {
					m.put(((FieldResult) o).propertyName, ((FieldResult) o).propertyValue);
				}
				// The loop stops on any result that is not a FieldResult, so this check accepts
				// only the END_OBJECT token.
				if (o != JsonToken.END_OBJECT) {
					throw new JSONParseException("Unexpected JSON ParseException.  END_OBJECT token expected, fount : " + jt.asString(), null);
				}
				return jsonResultfactory.finalizeMap(m, jp);
			}

			case START_ARRAY: {
				final List l = jsonResultfactory.initializeList(jp);
				Object o;
				// Elements are added in the order they are returned until the END_ARRAY token
				// comes back; nested containers arrive already finalized.
				while ((o = parseObject(jp, jsonResultfactory)) != JsonToken.END_ARRAY) {
					l.add(o);
				}
				return jsonResultfactory.finalizeList(l, jp);
			}

			// The closing token is returned as a marker that ends the enclosing START_OBJECT or
			// START_ARRAY loop.
			case END_OBJECT:
			case END_ARRAY:
				return jt;

			case FIELD_NAME:
				// Java evaluates arguments left to right, so the name is read before the recursive
				// call moves the parser on to the value.
				return new FieldResult(jp.getValueAsString(), parseObject(jp, jsonResultfactory));

			case VALUE_FALSE:
				return jsonResultfactory.getFalseResult(jp);

			case VALUE_TRUE:
				return jsonResultfactory.getTrueResult(jp);

			case VALUE_NULL:
				return jsonResultfactory.getNullResult(jp);

			case VALUE_STRING:
				return jsonResultfactory.getStringResult(jp);

			case VALUE_NUMBER_INT:
				// Integers of any size go to BigInteger, and numbers with a fraction or exponent
				// go to BigDecimal, matching the types the ObjectReader path is configured for.
				return jsonResultfactory.getBigIntegerResult(jp);

			case VALUE_NUMBER_FLOAT:
				return jsonResultfactory.getBigDecimalResult(jp);

			default:
				throw new JSONParseException("Unexpected token during Jackson's JSON StreamParsing: " + jt.asString(), null);
		}
	}

	public static Object callJacksonParser(InputStream input) throws JSONParseException {
		try {
			// A stream that ends before its first byte counts as empty and yields an empty map.
			if (input == null) {
				return new HashMap();
			}
			// One byte is read to tell an empty stream from a non-empty one, then pushed back so
			// that Jackson still sees the full content.
			final PushbackInputStream in = new PushbackInputStream(input);
			final int first = in.read();
			if (first == -1) {
				return new HashMap();
			}
			in.unread(first);
			return JacksonJSONParser.createObjectReader().readValue(in);
		} catch (IOException x) {
			// Jackson's parse errors are IOExceptions too, so they are wrapped here with the same
			// message.
			throw new JSONParseException(x.getMessage(), x);
		}
	}

	public static Object callJacksonParser(byte[] input) throws JSONParseException {
		try {
			if (input == null || input.length == 0) {
				return new HashMap();
			}
			return createObjectReader().readValue(input);
		} catch (IOException x) {
			throw new JSONParseException(x.getMessage(), x);
		}
	}

	public static Object callJacksonParser(String input) throws JSONParseException {
		try {
			if (input == null || input.isEmpty()) {
				return new HashMap();
			}
			return createObjectReader().readValue(input);
		} catch (JsonProcessingException x) {
			throw new JSONParseException(x.getMessage(), x);
		}
	}


	public static ObjectMapper createObjectMapper() {
		final ObjectMapper objectMapper = new ObjectMapper();

		// Integers become BigInteger and floats BigDecimal, so large or precise numbers keep their
		// full value.
		objectMapper.configure(DeserializationFeature.USE_BIG_INTEGER_FOR_INTS, true);
		objectMapper.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);

		return objectMapper;
	}

	private static ObjectReader createObjectReader() {
		final ObjectMapper objectMapper = createObjectMapper();
		return objectMapper.readerFor(Object.class);
	}

}
