package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.util.CharsetHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Optimised to operate with byte[] in the parts array list so as to avoid
 * unnecessary conversions between bytes and strings.
 */
public class ByteWMC_1 extends StringWMC {

	public ByteWMC_1() {
		this(CharsetHelper.isSingleByteEncoding(Charset.defaultCharset()) ? Charset.defaultCharset() : StandardCharsets.US_ASCII);
	}

	public ByteWMC_1(String charsetName) {
		this(Charset.forName(charsetName));
	}

	public ByteWMC_1(Charset charset) {
		super();
		// The encoder is created before the check, so an unusable charset still fails here with
		// IllegalArgumentException.
		_encoder = charset.newEncoder();
		if (! CharsetHelper.isSingleByteEncoding(charset)) throw new IllegalArgumentException("Character set '"+ charset.name()+ "' is not a single-byte encoding scheme");
	}

	public boolean prefersBinary()  { return true; }

	/**
	 * Byte arrays are appended directly, without conversion.
	 */
	public boolean supportsAppendBytes() { return true; }

	/**
	 * Returns true if the passed ReadableMessageContent can be appended without
	 * denormalising its content, ie if its offsetIsMeasuredIn(byte) or offsetIsMeasuredIn(char).
	 */
	public boolean supportsAppendFromRmc(ReadableMessageContent rmc) {
		return  ( (rmc != null) &&
				( rmc.offsetIsMeasuredIn(char.class) ||
				  rmc.offsetIsMeasuredIn(byte.class)) );
	}

	/** Encodes the characters with the charset of this content. */
	private byte[] doEncode (CharSequence cs)  {
		// Replacement text is encoded in this content's charset; with _throwException set,
		// encoding errors become WriteMessageContentException instead.
		byte[] rep = _replacementChar.getBytes(_encoder.charset());
		try {
		   return CharsetHelper.encodeString(_encoder.charset(),cs.toString(), !_throwException, rep);
		} catch (CharacterCodingException e) {
		   throw new WriteMessageContentException(e);
		}
   	}

    /**
     * Appends a byte array directly, without conversion.
     */
	public void append(byte[] bytes) {
		if (bytes == null) return;
		_size += bytes.length;
		// Any pending string buffer is flushed first so pieces stay in append order.
		addCurrentStringBuffer();
		_pieces.add(bytes);  // add directly without conversion
   	}

	/**
	 * Appends a portion of a ReadableMessageContent.
	 * If the rmc is byte or char oriented, its bytes are added as is, without invoking any decoding.
	 * Otherwise the superclass appends it.
	 */
   public void append(ReadableMessageContent rmc, int start, int end) {
		if (rmc == null) return;
		if (supportsAppendFromRmc(rmc)) {
			// Size grows by end minus start, which counts bytes and chars alike for byte- or
			// char-measured content.
			_size += end - start;
			addCurrentStringBuffer();
			byte[] b = rmc.peekBytes(start,end);
			_pieces.add(b);
		} else {
			super.append(rmc, start, end);
		}
	}

   /** return the encoded String.  This may lead to loss of data integrity. */
   public String toString() {
       Charset charset = _encoder.charset();
       byte[] content = toBytes();
	   try {
	      // Calls toBytes, which also collapses the pieces into one.
	      return  CharsetHelper.decodeBytes(charset, content, ! _throwException, _replacementChar);
       } catch (CharacterCodingException e) {
	    	throw new ForeseenRuntimeException(e.getMessage());
	   }
   }

    /**
     * @return the content of this SegmentedCharContent converted to bytes.  Coder
     * and CodingErrorActions are used as defined by the underlying buffer.
     */
    public byte[] toBytes()  {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			writeToStream(bos);
		} catch (IOException e) {
			// This should not happen.
			throw new RuntimeException(e);
		}
	    // After this call the piece list holds only the single encoded array, so later calls do
	    // not encode again.
	    byte[] value = bos.toByteArray();
	    // replace the pieces with the single encoded byte array
		_pieces.clear();	    
		addPiece(value);
	    return value;  
     }

    /**
     * Writes the contents to the stream.
     * <p> If the data is of type CharSequence(a String or a buffer) then it is possible to have
     * a character sequence straddling two strings.  For this reason we copy all character data
     * into a single buffer, and encode those in one big chunk.
     * Binary data needs no encoding, so it is written immediately.
     */
    private void writeToStream(OutputStream bos) throws IOException {
		// Pending characters must become a piece before iterating or they would be dropped.
		addCurrentStringBuffer();
		int length = _pieces.size();
		if (length == 0) return;
		StringBuilder sb = null;
		for (Object piece : _pieces) {
			if (piece instanceof CharSequence) {
				if (sb == null) sb = new StringBuilder(_size);
				sb.append((CharSequence) piece);
			} else if (piece instanceof char[]) {
				if (sb == null) sb = new StringBuilder(_size);
				sb.append((char[]) piece);
			} else if (piece instanceof byte[]) { // write any string buffer as needed
				// We have to maintain character sequencing across all char[] and StringBuilders before
				// we start writing the character output.
				if (sb != null && sb.length() > 0) {
					bos.write(doEncode(sb));
					sb.setLength(0);
				}
				bos.write((byte[])piece);
			}
		}
		// Encodes characters left after the last binary piece.
		if (sb != null && sb.length() > 0) bos.write(doEncode(sb));
	}
}
