package com.zenvavio.transformer.util;

import com.zenvavio.interfaces.ForeseenFailure;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Centralises conversion from bytes to String and back. Candidate charsets come from the prolog section of an
 * XML document, the root container, UTF-8 and the default Charset for the current running JVM, tried in the
 * order given by the caller.
 */
public class CharsetHelper {

    private static final String UNMAPPABLE_BYTE_REPLACEMENT = "?";

    private static final Charset UTF_16LE = Charset.forName("UTF-16LE");
    private static final Charset UTF_16BE = Charset.forName("UTF-16BE");

    public static final CharsetBasis[] TESTDATA_DECODE_ORDER = {CharsetBasis.XML_PROLOG, CharsetBasis.ROOT_CONTAINER,
            CharsetBasis.UTF_8, CharsetBasis.DEFAULT_PLATFORM};
    public static final CharsetBasis[] TESTDATA_ENCODE_ORDER = {CharsetBasis.XML_PROLOG, CharsetBasis.ROOT_CONTAINER,
            CharsetBasis.DEFAULT_PLATFORM, CharsetBasis.UTF_8};
    public static final CharsetBasis[] CONFIG__ENCODE_DECODE_ORDER = {CharsetBasis.ROOT_CONTAINER, CharsetBasis.UTF_8,
            CharsetBasis.DEFAULT_PLATFORM};

    private static Map<Charset, Boolean> _sbAssessedCharsets = new HashMap<Charset, Boolean>();

    private CharsetHelper() {
        throw new UnsupportedOperationException("Non-instantiable");
    }

    public enum CharsetBasis {XML_PROLOG, DEFAULT_PLATFORM, UTF_8, ROOT_CONTAINER}

    public static class CodingOperationResult<T> {

        private CharsetBasis _charsetBasis;
        private T _content;
        private Charset _charset;

        CodingOperationResult(T content, Charset charset, CharsetBasis charsetBasis) {
            _content = content;
            _charset = charset;
            _charsetBasis = charsetBasis;
        }

        public T getContent() {
            return _content;
        }

        public CharsetBasis getCharsetBasis() {
            return _charsetBasis;
        }

        public Charset getCharset() {
            return _charset;
        }
    }

    private abstract static class CodingOperation<T, U> {
        T _input;
        String _rootContainerCharsetName;
        CharsetBasis[] _bases;
        String _replacement;

        CodingOperation(T input, String rootContainerCharsetName, CharsetBasis[] bases, String replacement) {
            this._input = input;
            this._rootContainerCharsetName = rootContainerCharsetName;
            this._bases = bases;
            this._replacement = replacement;
        }

        abstract U operate(T input, Charset charset, CodingErrorAction errorAction);

        abstract Charset getCharsetFromXMLContent(T content) throws UnsupportedEncodingException;

        Charset getCharset(CharsetBasis basis) throws UnsupportedEncodingException {
            switch (basis) {
                case DEFAULT_PLATFORM:
                    return Charset.defaultCharset();
                case UTF_8:
                    return getCharsetForName("UTF-8");
                case ROOT_CONTAINER:
                    return getCharsetForName(_rootContainerCharsetName);
                case XML_PROLOG:
                    return getCharsetFromXMLContent(_input);
                default:
                    throw new IllegalArgumentException("Unexpected CharsetBasis " + basis);
            }
        }

        private static Charset getCharsetForName(String name) throws UnsupportedEncodingException {
            try {
                return (name == null) ? null : Charset.forName(name);
            } catch (UnsupportedCharsetException e) {
                throw new UnsupportedEncodingException(e.getMessage());
            } catch (IllegalCharsetNameException e) {
                throw new UnsupportedEncodingException(e.getMessage());
            }
        }

        CodingOperationResult<U> operate() {
            Charset[] charsets = new Charset[_bases.length];

            bases:
            for (int i = 0; i < _bases.length; i++) {
                CharsetBasis basis = _bases[i];
                try {
                    charsets[i] = getCharset(basis);
                } catch (UnsupportedEncodingException ignore) { // possible but no problem
                    charsets[i] = null;
                } catch (XMLEncodingDetector.IllegalEncodingException ignore) {
                    charsets[i] = null;
                }

                CodingErrorAction errorAction;
                if (i != _bases.length - 1) { // first channels that are all but the last option
                    errorAction = CodingErrorAction.REPORT;
                    // A basis that cannot be resolved is skipped. Examples are a missing container
                    // name, content that is not XML, or an unknown charset name.
                    if (charsets[i] == null) continue;
                    // Skip if this charset has already been used
                    for (int j = 0; j < i; j++) {
                        // A charset already tried under an earlier basis would fail again in the
                        // same way, so it is not retried.
                        if (charsets[i].equals(charsets[j])) continue bases;
                    }
                } else { // last channel always replaces what it cannot map
                    errorAction = CodingErrorAction.REPLACE;
                    // The last basis has no fallback. A null charset here, such as XML_PROLOG on
                    // non-XML content, means the operation cannot succeed.
                    if (charsets[i] == null) throw new IllegalStateException("no character set for last chance " + basis);
                }

                U output = operate(_input, charsets[i], errorAction);
                // A null output means this REPORT attempt failed, and the loop moves on to the
                // next basis.
                if (output != null) return new CodingOperationResult<U>(output, charsets[i], basis);
            }

            // This is reached only when the final basis was skipped as a duplicate of an earlier
            // one and nothing before it succeeded.
            throw new IllegalStateException("coding operation failed");
        }
    }

    private static class DecodingOperation extends CodingOperation<byte[], String> {
        DecodingOperation(byte[] input, String rootContainerCharsetName, CharsetBasis[] order, String replacement) {
            super(input, rootContainerCharsetName, order, replacement);
        }

        String operate(byte[] input, Charset charset, CodingErrorAction errorAction) {
            return attemptDecode(input, errorAction, _replacement, charset);
        }

        /**
         * Any failure to find or accept the prolog encoding counts as "no charset", so decoding
         * falls through to the next basis.
         */
        Charset getCharsetFromXMLContent(byte[] content) {
            if (!XMLEncodingDetector.isXml(content)) return null;
            try {
                return XMLEncodingDetector.getEncodingFromProlog(content);
            } catch (UnsupportedEncodingException ignored) {
                return null;
            } catch (XMLEncodingDetector.IllegalEncodingException ignore) {
                return null;
            }
        }
    }

    private static class EncodingOperation extends CodingOperation<String, byte[]> {
        EncodingOperation(String input, String rootContainerCharsetName, CharsetBasis[] order, String replacement) {
            super(input, rootContainerCharsetName, order, replacement);
        }

        byte[] operate(String input, Charset charset, CodingErrorAction errorAction) {
            // The replacement is encoded in the target charset, so it is always valid output bytes
            // for that charset.
            return attemptEncode(input, errorAction, _replacement.getBytes(charset), charset);
        }

        Charset getCharsetFromXMLContent(String content) throws UnsupportedEncodingException {
            // Unlike the decode side, an UnsupportedEncodingException from the prolog propagates
            // here. operate() catches it and treats the basis as unavailable.
            if (!XMLEncodingDetector.smellsLikeXml(content)) return null;
            return XMLEncodingDetector.getEncodingFromProlog(content);
        }
    }

    /**
     * Decodes binary string using charsets from XML prolog, root containing message, default platform charset and UTF-8.
     * Returns a structure which can be used for logging tracing or accounting if required. Generates
     * the String "?" for characters that cant be mapped
     * <p/>
     * Will try to decode using parameter REPORT, and only use REPLACE as a last resort if unsuccessful, if successful
     * with REPORT charset will be returned. If even REPLACE fails an illegal state exception will be thrown
     *
     * @param bytes                   Object to be decoded
     * @param rootContainerCharsetName Name of the charset for Object's container
     * @param bases                   the order to use charsets for decoding
     * @return Accounting structure that also wraps successfully decoded object
     */
    public static CodingOperationResult<String> decode(byte[] bytes, String rootContainerCharsetName,
                                                       CharsetBasis[] bases) {
        return new DecodingOperation(bytes, rootContainerCharsetName, bases, UNMAPPABLE_BYTE_REPLACEMENT).operate();
    }

    public static CodingOperationResult<String> decode(byte[] bytes, String rootContainerCharsetName,
                                                       CharsetBasis[] bases, String replacement) {
        return new DecodingOperation(bytes, rootContainerCharsetName, bases, replacement).operate();
    }

    private static String attemptDecodeWithThrow(byte[] bytes, CodingErrorAction errorAction, String replacement,
                                                 Charset charset) throws CharacterCodingException {
        ByteBuffer bb = null;
        try {
            CharsetDecoder decoder = charset.newDecoder();
            if (replacement != null) decoder.replaceWith(replacement);
            decoder.onUnmappableCharacter(errorAction);
            decoder.onMalformedInput(errorAction);
            bb = ByteBuffer.wrap(bytes);
            String s = decoder.decode(bb).toString();
            return (s.length() > 1 && s.startsWith("\ufeff")) ? s.substring(1) : s;
        } catch (CharacterCodingException e) {
            final String msg = "Cannot decode data with charset " + charset.displayName() +
                    ". Problem occurred at or around offset " + bb.position();
            throw new CharsetHelper.TransformerCharacterCodingException(msg);
        }
    }

    private static String attemptDecode(byte[] bytes, CodingErrorAction errorAction, String replacement,
                                        Charset charset) {
        try {
            return attemptDecodeWithThrow(bytes, errorAction, replacement, charset);
        } catch (CharacterCodingException cce) {
            // Failure under REPORT gives null so the caller can try another charset. Failure under
            // REPLACE is not expected and is raised as an error.
            if (errorAction == CodingErrorAction.REPLACE)
                throw new IllegalStateException("Decode with REPLACE failed " + charset.name(), cce);
        }
        return null;
    }

    public static String decodeBytes(Charset charset, byte[] bytes) {
        return attemptDecode(bytes, CodingErrorAction.REPLACE, "?", charset);
    }

    /**
     * Decodes bytes using the given character set possibly throwing an exception if the bytes cannot be
     * decoded. If replace is true character sequences that cannot be decoded are replaced with the
     * {@link String} replacement.
     *
     * @param charset     Character set by which the data was encoded
     * @param bytes       Data to be decoded using that charset
     * @param replace     Replace un decodable bytes with {@link String} substitute. Will throw {@link CharacterCodingException}
     *                    if false.
     * @param replacement The substitute {@link String} for un decodable data. Ignored if null.
     * @return Text decoded with this charset.
     * @throws CharacterCodingException if replace is false and data cannot be decoded.
     */
    public static String decodeBytes(Charset charset, byte[] bytes, boolean replace,
                                     String replacement) throws CharacterCodingException {
        return replace
                ? attemptDecodeWithThrow(bytes, CodingErrorAction.REPLACE, replacement, charset)
                : attemptDecodeWithThrow(bytes, CodingErrorAction.REPORT, replacement, charset);
    }

    /**
     * Encodes a string using charsets from XML prolog, root containing message, default platform charset and UTF-8.
     * Returns a structure which can be used for logging tracing or accounting if required.
     * <p/>
     * Will try to encode using parameter REPORT, and only use REPLACE as a last resort if unsuccessful, if successful
     * with REPORT charset will be returned. If even REPLACE fails an illegal state exception will be thrown
     *
     * @param txt                     String to be encoded to binary
     * @param rootContainerCharsetName Name of charset for Object's container
     * @param bases                   the order to use charsets for encoding
     * @param replacement             what sequence to use to replace characters that cant be mapped
     * @return Accounting structure that also wraps successfully encoded object
     */
    public static CodingOperationResult<byte[]> encode(String txt, String rootContainerCharsetName,
                                                       CharsetBasis[] bases, String replacement) {

        return new EncodingOperation(txt, rootContainerCharsetName, bases, replacement).operate();
    }

    public static CodingOperationResult<byte[]> encode(String txt, String rootContainerCharsetName,
                                                       CharsetBasis[] bases) {

        return new EncodingOperation(txt, rootContainerCharsetName, bases, UNMAPPABLE_BYTE_REPLACEMENT).operate();
    }

    private static byte[] attemptEncodeWithThrow(String txt, CodingErrorAction errorAction, byte[] replacement,
                                                 Charset charset) throws CharacterCodingException {
        CharBuffer cb = null;
        try {
            CharsetEncoder encoder = charset.newEncoder();
            if (replacement != null) encoder.replaceWith(replacement);
            encoder.onUnmappableCharacter(errorAction);
            encoder.onMalformedInput(errorAction);
            String text = txt;
            // UTF-16 without explicit byte order gets a byte order mark
            if (!txt.startsWith("\ufeff") && (charset.equals(UTF_16BE) || charset.equals(UTF_16LE)))
                text = "\ufeff" + txt;
            cb = CharBuffer.wrap(text);
            ByteBuffer bb = encoder.encode(cb);
            // The buffer is sized from bb.limit(), because the array behind the encoder's buffer
            // can be larger than the encoded data.
            byte[] value = new byte[bb.limit()];
            bb.get(value);
            return value;
        } catch (CharacterCodingException e) {
            final String msg = "Cannot encode string using charset " + charset.displayName() +
                    ". Problem occurred at or around offset " + cb.position() + ". Suspect character: " +
                    cb.toString();
            throw new CharsetHelper.TransformerCharacterCodingException(msg);
        }
    }

    private static byte[] attemptEncode(String txt, CodingErrorAction errorAction, byte[] replacement,
                                        Charset charset) {
        try {
            return attemptEncodeWithThrow(txt, errorAction, replacement, charset);
        } catch (CharacterCodingException cce) {
            if (errorAction == CodingErrorAction.REPLACE)
                throw new IllegalStateException("Encode with REPLACE failed", cce);
        }
        return null;
    }

    /**
     * Encode provided String with the given character set to generate a byte array
     *
     * @param charset Character set to encode with
     * @param text    String to be encoded to a byte array
     * @return The data in the given character set
     */
    public static byte[] encodeString(Charset charset, String text) {
        return attemptEncode(text, CodingErrorAction.REPLACE, UNMAPPABLE_BYTE_REPLACEMENT.getBytes(charset), charset);
    }

    /**
     * Encode provided String with the given character set to generate a byte array possibly throwing an exception
     * if the text cannot be encoded. If replace is true character sequences that cannot be encoded are
     * replaced with the byte array replacement.
     *
     * @param charset     Character set to encode with
     * @param text        String to be encoded to a byte array
     * @param replace     Replace un encodable characters with byte[] substitute. Will throw CharacterCodingException if false.
     * @param replacement The substitute byte[] for un encodable data. Ignored if null.
     * @return Data in the given character set
     * @throws CharacterCodingException if replace is false and data cannot be encoded.
     */
    public static byte[] encodeString(Charset charset, String text, boolean replace,
                                      byte[] replacement) throws CharacterCodingException {
        return replace
                ? attemptEncodeWithThrow(text, CodingErrorAction.REPLACE, replacement, charset)
                : attemptEncodeWithThrow(text, CodingErrorAction.REPORT, replacement, charset);
    }

    public static boolean canEncode(Charset charset, String s) {
        // A null string gives false. Otherwise this is true only if every character encodes under
        // REPORT.
        return s != null && attemptEncode(s, CodingErrorAction.REPORT, null, charset) != null;
    }

    /**
     * The results are cached per charset. The method is synchronized because the cache is a plain
     * HashMap shared by all callers.
     */
    public synchronized static boolean isSingleByteEncoding(Charset charset) {
        Boolean b = _sbAssessedCharsets.get(charset);
        if (b == null) {
            CharsetEncoder encoder = charset.newEncoder();
            // A charset counts as single-byte only if both directions report exactly one unit per
            // unit on average and at most. For example, UTF-8 fails the encoder's max check.
            if (encoder.maxBytesPerChar() == 1.0f && encoder.averageBytesPerChar() == 1.0f) {
                CharsetDecoder decoder = charset.newDecoder();
                b = (decoder.maxCharsPerByte() == 1.0f && decoder.averageCharsPerByte() == 1.0f);
            } else
                b = false;
            _sbAssessedCharsets.put(charset, b);
        }
        return b;
    }

    public static class TransformerCharacterCodingException extends CharacterCodingException
            implements ForeseenFailure {

        private String _error;

        public TransformerCharacterCodingException(String errorMessage) {
            _error = errorMessage;
        }

        public String getMessage() {
            return _error;
        }

        public String getErrorMessage() {
            return _error;
        }
    }
}
