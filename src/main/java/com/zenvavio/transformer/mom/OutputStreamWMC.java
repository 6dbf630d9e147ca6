package com.zenvavio.transformer.mom;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * An implementation of a declared WritableMessageContent (WMC) that directly serializes
 * to a java.io.OutputStream using a character set.
 * 
 *
 */
public class OutputStreamWMC implements WritableMessageContent 
{
	private CharsetEncoder _encoder;
	private OutputStream _stream;
	private int _size;
	
	/**
	 * Create a WMC, that will use the default charset of the JVM to encode characters.
	 * @param stream_ stream to serialize to
	 */
	public OutputStreamWMC(OutputStream stream_) {
		this (stream_, Charset.defaultCharset());
	}
	
	/**
	 * Create a WMC, that will use the specified charset to encode characters.
	 * @param stream_ stream to serialize to
	 * @param charset_ name of the charset to use
	 */
	public OutputStreamWMC(OutputStream stream_, String charset_) {
		this (stream_, Charset.forName(charset_));
	}

	/**
	 * Create a WMC, that will use the specified charset to encode characters.
	 * @param stream_ stream to serialize to
	 * @param charset_ Charset to use
	 */
	public OutputStreamWMC(OutputStream stream_, Charset charset_) {
		_stream = stream_;
		_encoder = charset_.newEncoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	@Override
	public boolean prefersBinary() {
		return true;
	}

	@Override
	public boolean supportsAppendString() {
		return true;
	}

	@Override
	public boolean supportsAppendBytes() {
		return true;
	}

	@Override
	public boolean supportsToString() {
		return false;
	}

	@Override
	public boolean supportsToBytes() {
		return false;
	}

	@Override
	public boolean supportsAppendFromRmc (ReadableMessageContent rmc) {
		// Only sources whose offsets count chars can be appended, since append copies them via
		// peekChars.
		return (rmc != null) && rmc.offsetIsMeasuredIn(char.class);
	}

	@Override
	public int getSize() {
		return _size;
	}
	
	private byte[] doEncode(CharSequence cs) {
		CharBuffer cb = CharBuffer.wrap(cs);
		// room for multi-byte encodings
		ByteBuffer bb = ByteBuffer.allocate((int) Math.ceil(cs.length() * (double) _encoder.maxBytesPerChar()));
		// The encoder is shared across calls, so it must be reset before each new sequence.
		_encoder.reset();
		// The result of encode is ignored; unmappable or malformed input is replaced, not reported.
		_encoder.encode(cb, bb, true);
		// Flushing after an end-of-input encode lets stateful charsets write their closing bytes.
		_encoder.flush(bb);
		// Only the bytes actually written, up to the position, are copied out.
		byte[] value = new byte[bb.position()];
		bb.position(0);
		bb.get(value);
		return value;
	}

	@Override
	public void append(String s) throws WriteMessageContentException {
		// The size counts characters as given, not encoded bytes, so a multi-byte charset writes
		// more bytes than this adds.
		_size += s.length();
		try {
			_stream.write(doEncode(s));
		} catch (IOException e) {
			throw new WriteMessageContentException(e);
		}
	}

	@Override
	public void append(char[] chars) throws WriteMessageContentException {
		_size += chars.length;
		try {
			_stream.write(doEncode(new String(chars)));
		} catch (IOException e) {
			throw new WriteMessageContentException(e);
		}
	}

	@Override
	public void append(byte[] bytes) throws WriteMessageContentException {
		// Raw bytes are counted by byte length, so the size mixes chars and bytes when both append
		// forms are used.
		_size += bytes.length;
		try {
			_stream.write(bytes);
		} catch (IOException e) {
			throw new WriteMessageContentException(e);
		}		
	}

	@Override
	public void append(ReadableMessageContent rmc, int start, int end)  throws WriteMessageContentException {
		// A null source appends nothing and leaves the size unchanged.
		if (rmc == null) return;
		try {
			char[] c = rmc.peekChars(start, end);
			// append(char[]) accounts for the size
			append(c);
		} catch (CharacterCodingException e) {
			// should not happen on underlying string
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] toBytes() {
		throw new UnsupportedOperationException();
	}
}
