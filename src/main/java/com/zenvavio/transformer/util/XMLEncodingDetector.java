package com.zenvavio.transformer.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;

public class XMLEncodingDetector {

	private static final String ENCODING_UTF8 = "UTF-8";
	private static final String ENCODING_UTF16BE = "UTF-16BE";
	private static final String ENCODING_UTF16LE = "UTF-16LE";
	private static final String ENCODING_UCS_4 = "ISO-10646-UCS-4";
	private static final String ENCODING_CP037 = "CP037";

	private static final Charset CS_UTF8 = Charset.forName(ENCODING_UTF8);
	public static final Charset DEFAULT_ENCODING_CHARSET = CS_UTF8;

	private static final FamilyValues DEFAULT_XML_ENCODING = new FamilyValues(ENCODING_UTF8, null, 0);

	private static final String START_TAG = "<?xml";
	private static final String END_TAG = "?>";
	private static final String ENCODING_DECL = "encoding=";
	private static final String SINGLE_QUOTE = "\'";
	private static final String DOUBLE_QUOTE = "\"";

	private static final HashMap<String, byte[]> START_TAG_MAP = new HashMap<String, byte[]>();
	/**
	 * Each map holds the literal encoded in one family, keyed by the family name returned from
	 * getEncodingFamilyName. There is no entry for ISO-10646-UCS-4, so every byte-array method
	 * treats UCS-4 input as having no prolog.
	 */
	private static final HashMap<String, byte[]> END_TAG_MAP = new HashMap<String, byte[]>();
	private static final HashMap<String, byte[]> ENCODING_DECL_MAP = new HashMap<String, byte[]>();
	private static final HashMap<String, byte[]> SINGLE_QUOTE_MAP = new HashMap<String, byte[]>();
	private static final HashMap<String, byte[]> DOUBLE_QUOTE_MAP = new HashMap<String, byte[]>();

	static {
		// If any one charset is missing from the JVM, the exception stops the block there, leaving
		// later entries unset; the lookups then return null and callers fall back to the default.
		try {
			START_TAG_MAP.put(ENCODING_UTF8, START_TAG.getBytes(ENCODING_UTF8));
			START_TAG_MAP.put(ENCODING_UTF16BE, START_TAG.getBytes(ENCODING_UTF16BE));
			START_TAG_MAP.put(ENCODING_UTF16LE, START_TAG.getBytes(ENCODING_UTF16LE));
			START_TAG_MAP.put(ENCODING_CP037, START_TAG.getBytes(ENCODING_CP037));
			END_TAG_MAP.put(ENCODING_UTF8, END_TAG.getBytes(ENCODING_UTF8));
			END_TAG_MAP.put(ENCODING_UTF16BE, END_TAG.getBytes(ENCODING_UTF16BE));
			END_TAG_MAP.put(ENCODING_UTF16LE, END_TAG.getBytes(ENCODING_UTF16LE));
			END_TAG_MAP.put(ENCODING_CP037, END_TAG.getBytes(ENCODING_CP037));
			ENCODING_DECL_MAP.put(ENCODING_UTF8, ENCODING_DECL.getBytes(ENCODING_UTF8));
			ENCODING_DECL_MAP.put(ENCODING_UTF16BE, ENCODING_DECL.getBytes(ENCODING_UTF16BE));
			ENCODING_DECL_MAP.put(ENCODING_UTF16LE, ENCODING_DECL.getBytes(ENCODING_UTF16LE));
			ENCODING_DECL_MAP.put(ENCODING_CP037, ENCODING_DECL.getBytes(ENCODING_CP037));
			SINGLE_QUOTE_MAP.put(ENCODING_UTF8, SINGLE_QUOTE.getBytes(ENCODING_UTF8));
			SINGLE_QUOTE_MAP.put(ENCODING_UTF16BE, SINGLE_QUOTE.getBytes(ENCODING_UTF16BE));
			SINGLE_QUOTE_MAP.put(ENCODING_UTF16LE, SINGLE_QUOTE.getBytes(ENCODING_UTF16LE));
			SINGLE_QUOTE_MAP.put(ENCODING_CP037, SINGLE_QUOTE.getBytes(ENCODING_CP037));
			DOUBLE_QUOTE_MAP.put(ENCODING_UTF8, DOUBLE_QUOTE.getBytes(ENCODING_UTF8));
			DOUBLE_QUOTE_MAP.put(ENCODING_UTF16BE, DOUBLE_QUOTE.getBytes(ENCODING_UTF16BE));
			DOUBLE_QUOTE_MAP.put(ENCODING_UTF16LE, DOUBLE_QUOTE.getBytes(ENCODING_UTF16LE));
			DOUBLE_QUOTE_MAP.put(ENCODING_CP037, DOUBLE_QUOTE.getBytes(ENCODING_CP037));
		}
		catch (UnsupportedEncodingException exception) {
			// ignore
		}
	}

	/**
	 * Result of family detection: the charset name used to look up the literal bytes, the byte
	 * order if known (null when it is not fixed or does not apply), and how many leading BOM bytes
	 * to skip before searching.
	 */
	private static class FamilyValues {
		String _name;
		Boolean _bigEndian;
		int _bomLength;

		FamilyValues(String name, Boolean bigEndian, int bomLength) {
			_name = name;
			_bigEndian = bigEndian;
			_bomLength = bomLength;
		}
	}

	/** The constructor. */
	private XMLEncodingDetector() {
	}

	/**
	 * Return the Charset identified by the prolog in the specified String.
	 * <p>
	 * If no prolog exists in the String, return the default encoding, which is UTF-8.
	 * 
	 * @param xml the target XML as a String.
	 * @return the Charset identified by the in-scope prolog in the String.
	 * @throws UnsupportedEncodingException declared for symmetry with the byte array variant.
	 * @throws IllegalEncodingException if the declared encoding is not recognized.
	 */
	public static Charset getEncodingFromProlog(String xml) throws UnsupportedEncodingException {
		if (xml == null || xml.length() == 0) {
			return DEFAULT_ENCODING_CHARSET;
		}

		// The search is cut at the first "?>", so an encoding attribute after the prolog is never
		// read. For "<?xml version='1.0' encoding='UTF-16'?><a/>", the text kept is "<?xml
		// version='1.0' encoding='UTF-16'".
		int end = xml.indexOf(END_TAG);
		if (end == -1) {
			return DEFAULT_ENCODING_CHARSET;
		}
		xml = xml.substring(0, end);

		int start = xml.indexOf(START_TAG);
		if (start == -1) {
			return DEFAULT_ENCODING_CHARSET;
		}
		// Searching only after "<?xml" keeps an "encoding=" that comes before the prolog from
		// being taken.
		start = xml.indexOf(ENCODING_DECL, start + START_TAG.length());
		if (start == -1) {
			return DEFAULT_ENCODING_CHARSET;
		}
		start += ENCODING_DECL.length();
		// Guards the one-character substring below when "encoding=" ends the kept text.
		if (start >= xml.length()) {
			return DEFAULT_ENCODING_CHARSET;
		}

		String quote = xml.substring(start, start + 1);	    	
		if (!SINGLE_QUOTE.equals(quote) && !DOUBLE_QUOTE.equals(quote)) {
			return DEFAULT_ENCODING_CHARSET;
		}
		start++;

		end = xml.indexOf(quote, start);
		if (end == -1) {
			return DEFAULT_ENCODING_CHARSET;
		}
		String encoding = xml.substring(start, end);
		// An empty name between the quotes falls through to the default instead of raising an
		// error.
		if (encoding.length() > 0) {
			try {
				return Charset.forName(encoding.trim());
			} catch (UnsupportedCharsetException exception) {
				throw new IllegalEncodingException(exception.getMessage());
			} catch (IllegalCharsetNameException exception) { // name is illegal
				throw new IllegalEncodingException(exception.getMessage());
			}
		}

		return DEFAULT_ENCODING_CHARSET;
	}

	/**
	 * Return the Charset identified by the prolog in the specified byte array.
	 * <p>
	 * If no prolog exists in the byte array, return the default encoding, which is UTF-8.
	 * 
	 * @param data the target XML as a byte array.
	 * @return the Charset identified by the prolog in the byte array.
	 * @throws UnsupportedEncodingException if the detected encoding family cannot be used to decode
	 * the declared encoding name.
	 * @throws IllegalEncodingException if the declared encoding is not recognized.
	 */
	public static Charset getEncodingFromProlog(byte[] data) throws UnsupportedEncodingException {
		// Fewer than four bytes cannot hold a full family signature, so the default is returned
		// without any search.
		if (data == null || data.length < 4) { // 4 = bytes examined to detect the encoding family
			return DEFAULT_ENCODING_CHARSET;
		}
		FamilyValues f = getEncodingFamilyName(data);
		byte[] startTagBytes = START_TAG_MAP.get(f._name);
		byte[] endTagBytes = END_TAG_MAP.get(f._name);
		byte[] encodingDeclBytes = ENCODING_DECL_MAP.get(f._name);
		byte[] singleQuoteBytes = SINGLE_QUOTE_MAP.get(f._name);
		byte[] doubleQuoteBytes = DOUBLE_QUOTE_MAP.get(f._name);

		// An empty or missing literal means the family has no map entry (UCS-4, or a charset the
		// JVM lacks), so nothing can be searched.
		if (isEmpty(startTagBytes) || isEmpty(endTagBytes) || isEmpty(encodingDeclBytes)
				|| isEmpty(singleQuoteBytes) || isEmpty(doubleQuoteBytes)) {
			return DEFAULT_ENCODING_CHARSET;
		}

		// todo: make 'end' reference shorter portion of 'data', rather than
		// searching the whole of 'data' for the 'end tag':
		int start = f._bomLength;
		// Every later search is bounded by this first "?>", so matches must lie inside the prolog.
		int end = byteIndexOf(endTagBytes, data, start);
		if (end == -1) {
			return DEFAULT_ENCODING_CHARSET;
		}
		start = byteIndexOf(startTagBytes, data, start, end);
		if (start == -1) {
			return DEFAULT_ENCODING_CHARSET;
		}
		start = byteIndexOf(encodingDeclBytes, data, start + startTagBytes.length, end);
		if (start == -1) {
			return DEFAULT_ENCODING_CHARSET;
		}
		start += encodingDeclBytes.length;
		// todo: test start == array.length

		byte[] quoteBytes;
		// The quote must sit right after "encoding="; a quote found further on does not count.
		if (byteIndexOf(doubleQuoteBytes, data, start, end) == start) {
			quoteBytes = doubleQuoteBytes;
		}
		else if (byteIndexOf(singleQuoteBytes, data, start, end) == start) {
			quoteBytes = singleQuoteBytes;
		}
		else {
			return DEFAULT_ENCODING_CHARSET;
		}
		start += quoteBytes.length;
		// The closing quote must be the same character as the opening one; the end bound keeps it
		// inside the prolog.
		end = byteIndexOf(quoteBytes, data, start, end);
		if (end == -1) {
			return DEFAULT_ENCODING_CHARSET;
		}

		int encodingLength = end - start;
		if (encodingLength <= 0) {
			return DEFAULT_ENCODING_CHARSET;
		}
		byte[] data2 = new byte[encodingLength];
		System.arraycopy(data, start, data2, 0, encodingLength);
		// The name bytes are decoded with the family charset, so a UTF-16 name of ten bytes
		// becomes five characters.
		String encoding = new String(data2, f._name); // assume bytes represent ascii
		try {
			return Charset.forName(encoding.trim());
		} catch (UnsupportedCharsetException exception) {
			throw new IllegalEncodingException(exception.getMessage());
		} catch (IllegalCharsetNameException exception) { // name is illegal
			throw new IllegalEncodingException(exception.getMessage());
		}
	}

	/**
	 * Return true if the specified String looks like it might contain XML markup. The String is
	 * considered to smell like XML if there is a "&lt;?xml" and a "?>" in it.
	 * 
	 * @param xml The String to be tested.
	 * @return true if the String looks like it might contain XML markup. Return false in all other cases.
	 */
	public static boolean smellsLikeXml(String xml) {
		int start = xml.indexOf(START_TAG);
		if (start > -1) {
			int end = xml.indexOf(END_TAG, start + START_TAG.length());
			if (end > -1) {
				return true;
			}
		}

		return false;		
	}

	/**
	 * Return true if the specified byte array looks like it might contain XML markup. The byte array is
	 * considered to smell like XML if there is a "&lt;?xml" and a "?>" in it.
	 * 
	 * @param data the data to be tested
	 * @return true if the byte array looks like it might contain XML markup. Return false in all other
	 * cases.
	 */
	public static boolean smellsLikeXml(byte[] data) {
		if (data == null || data.length < 4) { // 4 = bytes examined to detect the encoding family
			return false;
		}
		FamilyValues f = getEncodingFamilyName(data);
		byte[] startTagBytes = START_TAG_MAP.get(f._name);
		byte[] endTagBytes = END_TAG_MAP.get(f._name);

		// The search begins after any BOM, so a BOM is never matched as part of the prolog.
		final int position = findProlog(data, f._bomLength, startTagBytes, endTagBytes);
		// Any prolog found anywhere counts here, while isXml needs it right after the BOM.
		return position >= f._bomLength;
	}

	/**
	 * Return true if the specified String starts with a prolog beginning with "&lt;?xml" that is
	 * followed by a "?>", otherwise return false.
	 * 
	 * @param xml The String to check.
	 * @return true if the String starts with an XML prolog, otherwise false.
	 */
	public static boolean isXml(String xml) {
		int start = xml.indexOf(START_TAG);
		if (start == 0) {
			// After a prolog at index 0, the "?>" search starts just past "<?xml", so the "?>" is
			// always one that comes after it.
			int end = xml.indexOf(END_TAG, START_TAG.length());
			if (end > -1) {
				return true;
			}
		}

		return false;		
	}

	/**
	 * Return true if the specified byte array starts, right after any byte order mark, with a prolog
	 * beginning with "&lt;?xml" that is followed by a "?>".
	 * 
	 * @param data the data to check.
	 * @return true if the byte array starts with an XML prolog, otherwise false.
	 */
	public static boolean isXml(byte[] data) {
		if (data == null || data.length < 4) { // 4 = bytes examined to detect the encoding family
			return false;
		}
		FamilyValues f = getEncodingFamilyName(data);
		byte[] startTagBytes = START_TAG_MAP.get(f._name);
		byte[] endTagBytes = END_TAG_MAP.get(f._name);

		final int position = findProlog(data, f._bomLength, startTagBytes, endTagBytes);
		// Only a prolog starting exactly after the BOM counts; for a 3-byte UTF-8 BOM the prolog
		// must start at index 3.
		return position == f._bomLength;
	}

	/**
	 * Return the position at which the prolog starts if there is a prolog in the specified byte array,
	 * otherwise return -1.
	 * 
	 * @param data the data to search.
	 * @return the position at which the prolog starts if there is a prolog in the specified byte array,
	 * otherwise -1.
	 */
	private static int findProlog(byte[] data, int start, byte[] startTagBytes, byte[] endTagBytes) {
		if (isEmpty(startTagBytes) || isEmpty(endTagBytes)) {
			return -1;
		}
		// The "?>" search has no upper bound and may match anywhere after "<?xml".
		int position = byteIndexOf(startTagBytes, data, start);
		if (position == -1) {
			return -1;
		}
		// todo: determine string length if data < prolog (maybe just a string)
		start += startTagBytes.length;
		int end = byteIndexOf(endTagBytes, data, start);
		if (end == -1) {
			return -1;
		}

		return position;
	}

	private static boolean isEmpty(byte[] byteArr) {
		return byteArr == null || byteArr.length == 0;
	}

	private static int byteIndexOf(byte[] byteSeq, byte[] data, int startPos) {
		return byteIndexOf(byteSeq, data, startPos, data.length);
	}

	private static int byteIndexOf(byte[] byteSeq, byte[] data, int startPos, int endPos) {
		// A non-positive end means search to the end of the data.
		if (endPos <= 0) {
			endPos = data.length;
		}
		// The last start position is lowered by the pattern length so the inner compare never
		// reads past endPos; a match must end at or before endPos.
		endPos = endPos - byteSeq.length;
		for (int position = startPos; position <= endPos; position++) {
			int searchIndex = 0;
			while (searchIndex < byteSeq.length && data[position + searchIndex] == byteSeq[searchIndex]) {
				searchIndex++;
			}
			if (searchIndex == byteSeq.length) {
				return position;
			}
		}
		return -1;
	}

	/**
	 * Return a FamilyValues instance that identifies the encoding family to which the specified byte
	 * array belongs, judged from a Byte Order Mark (BOM) or the first bytes of the prolog. The default
	 * value is "UTF-8", with no presence of a BOM in the byte array.
	 * 
	 * @param data The data whose encoding family determines the value of the return.
	 * @return an instance of FamilyValues that identifies the encoding family to which the specified
	 * byte array belongs.
	 */
	private static FamilyValues getEncodingFamilyName(byte[] data) {
		// Bytes are masked with 0xff so they compare as unsigned values against the hex constants.
		final int length = data.length;
		if (length < 2) {
			return DEFAULT_XML_ENCODING;
		}
		int byte0 = data[0] & 0x0ff;
		int byte1 = data[1] & 0x0ff;

		// Both byte order marks need a check of bytes 2 and 3, because a UCS-4 mark begins with
		// the same two bytes as a UTF-16 one.
		if (byte0 == 0x0fe && byte1 == 0x0ff) { // UTF-16, big-endian or UCS-4, unusual byte order
			if (length >= 4 && (data[2] & 0x0ff) == 0 && (data[3] & 0x0ff) == 0) {
				return new FamilyValues(ENCODING_UCS_4, null, 4);
			}
			else {
				return new FamilyValues(ENCODING_UTF16BE, Boolean.TRUE, 2);
			}
		}
		else if (byte0 == 0x0ff && byte1 == 0x0fe) { // UTF-16, little-endian or UCS-4, little-endian
			if (length >= 4 && (data[2] & 0x0ff) == 0 && (data[3] & 0x0ff) == 0) {
				return new FamilyValues(ENCODING_UCS_4, Boolean.FALSE, 4);
			}
			else {
				return new FamilyValues(ENCODING_UTF16LE, Boolean.FALSE, 2);
			}
		}

		// The UTF-8 BOM needs three bytes and the signatures below need four; shorter data gets
		// the default family.
		if (length < 3) {
			return DEFAULT_XML_ENCODING;
		}
		int byte2 = data[2] & 0x0ff;

		if (byte0 == 0x0ef && byte1 == 0x0bb && byte2 == 0x0bf) { // UTF-8
			return new FamilyValues(ENCODING_UTF8, null, 3);
		}

		if (length < 4) {
			return DEFAULT_XML_ENCODING;
		}
		int byte3 = data[3] & 0x0ff;

		// With no BOM, the family is guessed from how "<?" is laid out in the first four bytes.
		if (byte0 == 0x00 && byte1 == 0x3c && byte2 == 0x00 && byte3 == 0x3f) { // UTF-16, big-endian
			return new FamilyValues(ENCODING_UTF16BE, Boolean.TRUE, 0);
		}
		else if (byte0 == 0x3c && byte1 == 0x00 && byte2 == 0x3f && byte3 == 0x00) { // UTF-16, little-endian
			return new FamilyValues(ENCODING_UTF16LE, Boolean.FALSE, 0);

		}
		else if (byte0 == 0x4c && byte1 == 0x6f && byte2 == 0xa7 && byte3 == 0x94) { // EBCDIC
			return new FamilyValues(ENCODING_CP037, null, 0);
		}
		else if (byte0 == 0x00 && byte1 == 0x00 && byte2 == 0xfe && byte3 == 0xff) { // UCS-4
			// (BOM), big-endian
			return new FamilyValues(ENCODING_UCS_4, Boolean.TRUE, 4);
		}
		else if (byte0 == 0x00 && byte1 == 0x00 && byte2 == 0xff && byte3 == 0xfe) { // UCS-4
			// (BOM), unusual byte order
			return new FamilyValues(ENCODING_UCS_4, null, 4);
		}
		else if (byte0 == 0x00 && byte1 == 0x00 && byte2 == 0x00 && byte3 == 0x3c) { // UCS-4,
			// big-endian
			return new FamilyValues(ENCODING_UCS_4, Boolean.TRUE, 0);
		}
		else if (byte0 == 0x3c && byte1 == 0x00 && byte2 == 0x00 && byte3 == 0x00) { // UCS-4,
			// little-endian
			return new FamilyValues(ENCODING_UCS_4, Boolean.FALSE, 0);
		}
		else if (byte0 == 0x00 && byte1 == 0x00 && byte2 == 0x3c && byte3 == 0x00) { // UCS-4,
			// unusual order
			return new FamilyValues(ENCODING_UCS_4, null, 0);
		}
		else if (byte0 == 0x00 && byte1 == 0x3c && byte2 == 0x00 && byte3 == 0x00) { // UCS-4,
			// unusual order
			return new FamilyValues(ENCODING_UCS_4, null, 0);
		}
		else {
			// Anything not matched, including plain ASCII "<?xm", is read as UTF-8 with no BOM.
			return DEFAULT_XML_ENCODING;
		}
	}

	/**
	 * An unchecked IllegalArgumentException that signals that a String does not contain the name of an
	 * encoding recognized by this JVM.
	 */
	public static class IllegalEncodingException extends IllegalArgumentException {
		public IllegalEncodingException(String message) {
			super(message);
		}
	}

}
