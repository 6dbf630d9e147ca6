package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.util.CharsetHelper;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 *  ByteRMC is a <CODE>ReadableMessageContent</CODE> implementation which stores the content in a byte array.  In order to satisfy the 
 * interface contract which requires that all offsets be specified as character offsets, a translation is performed from bytes to characters during construction.
 *  At that time, we verify that the charset is a <b>single-byte character encoding</b>: i.e. that 1 byte = 1 character. 
 */
public class ByteRMC_1 extends StringRMC {

    /**
     * Translate the bytes passed in the ByteBuffer which the supplied Charset.  Write the
     * chars into the supplied <code>CharBuffer</code> which must be large enough to
     * receive the entire translation. 
     */
    private void doTranslate(ByteBuffer bb, CharBuffer cb, Charset charset) {
		// Malformed or unmappable bytes become '?', so the char array always keeps one char per byte and byte
		// offsets equal char offsets.
		CharsetDecoder decoder = charset.newDecoder();
		decoder.onMalformedInput(CodingErrorAction.REPLACE);
		decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		decoder.replaceWith("?");
		decoder.decode(bb, cb, true);
		decoder.flush(cb);
    }

    /** Takes the passed in byte array and holds onto it.  On your head be it if you change it. */
    public ByteRMC_1(byte[] data) {
    	this(data, DEFAULT_CHARSET);
    }

    public ByteRMC_1(byte[] data, String charsetName) {
		this(data, Charset.forName(charsetName));
    }

    public ByteRMC_1(byte[] data, Charset charset) {
		// Rejected before any copying because offsets rely on one byte per character.
		if (! CharsetHelper.isSingleByteEncoding(charset)) throw new IllegalArgumentException("Character set '"+ charset.name()+ "' is not a single-byte encoding scheme");
    	// The array is held, not copied, so later changes by the caller alter the bytes but not
    	// the already decoded text.
    	_bytes = data;
    	_size = _bytes.length;
		_chars = new char[_size];
		ByteBuffer bb = ByteBuffer.wrap(_bytes);  // wrap the data
		CharBuffer cb = CharBuffer.wrap(_chars);  //wrap the new char array
		doTranslate(bb,cb,charset);
		_rawText = new String(_chars);
    	_limit = _size;
    }

    public boolean offsetIsMeasuredIn(Class<?> unitClass) {
    	// Byte and char offsets coincide because the charset is single-byte.
    	return unitClass == char.class || unitClass == byte.class;
    }

	/**
	 * Reads the remaining bytes, from the current position up to the limit.
	 */
	public byte[] readBytes () {
		// Returns an empty array when the position is already at the limit.
		return readBytes(_limit - _position);
	}

	/**
	 * Reads up to byteCount bytes from the current position and advances the position past them.
	 */
	public byte[] readBytes (int byteCount) {
		// Clamped to what remains, so asking for more than is left returns a shorter array rather
		// than failing.
		int len =  Math.min(byteCount, _limit - _position);
		byte[] result = new byte[len];
		System.arraycopy(_bytes, _position, result, 0, len);
		_position += len;
		return result;
	}

	public byte readByte() throws UnderflowException {
		if (_position < _limit)
			return _bytes[_position++];
		else
			throw new UnderflowException();
	}

	public int readBytes(byte[] destination, int offset, int byteCount) {
		// Returns the count actually copied, which may be less than byteCount; the destination
		// must have room from offset.
		int len =  Math.min(byteCount, _limit - _position);
		System.arraycopy(_bytes, _position, destination, offset, len);
		_position += len;
   		return len;
	}

	public int skipBytes(int byteCount) {
		// Valid only because one byte equals one char here.
		return skipChars (byteCount);
	}

	/** Returns the offset of the first occurrence of b at or after the current position, or -1 if not found.
	 * It does not change the buffers position.
	 */
	public int indexOf (byte b) {
      for (int offset=_position; offset < _limit; offset++) {
         if (_bytes[offset] == b) return offset;
      }
      return -1;
	}

	/** Returns the position of the target in this buffer, or -1 if not found.  Pointers are not altered.
	 * @see ReadableMessageContent#indexOf(byte[])
	 */
	public int indexOf (byte[] target) {
		int len = target.length;
		// Last offset where the whole target still fits, e.g. limit 10 and length 3 gives 7; an
		// empty target is not handled since target[0] is read.
		int lastStart = _limit-len;
		for (int offset=_position; offset <= lastStart; offset++) {
			if (_bytes[offset] == target[0]) {
				int j = offset+1;
				boolean match=true;
				for (int k=1; k < len; k++) {
					if (_bytes[j++] != target[k]) { match=false; break; }
				}
				if (match) return offset;
			}  //end compare loop
		}
	    return -1;  // not found
	}

	public int lastIndexOf (byte b) {
      for (int offset=_limit-1; offset >= _position; offset--) {
         if (_bytes[offset] == b) return offset;
      }
      return -1;
	}

	public int lastIndexOf (byte[] target) {
		int len = target.length;
		// Searches backwards starting at the last offset where the target still fits before the
		// limit.
		int offset = _limit - len;
		while (offset >=_position) {
			if (_bytes[offset] == target[0]) { //test first char
				boolean match=true;
				int j = offset+1;
				for (int k=1; k < len; k++) {
					if (_bytes[j++] != target[k]) { match=false; break; }
				}  // end compare loop
				if (match) return offset;
			}
			offset--;
		}
		return -1;  // is not found
	}

    /**
     * start and stop are absolute offsets, not relative to the position; a negative length or
     * out-of-range index becomes UnderflowException.
     */
    public byte[] peekBytes(int start, int stop) {
		try {
			int len = stop - start;
			byte[] result = new byte[len];
			System.arraycopy(_bytes, start, result, 0, len);
			return result;
		} catch (IndexOutOfBoundsException e) {throw new UnderflowException();}
    }

	/**
	 * Returns the 1-based line number within the content for the passed offset.
	 */
	public int getLineNumberForOffset(int offset) {
		byte endOfLine = '\n';
		int count=1;
		// Counts newlines strictly before offset, so offset 0 is line 1 and the char right after a
		// newline starts the next line.
		for (int i=0; i<offset; i++) {
			if (_bytes[i] == endOfLine)
				count++;
		}
		return count;
	}

	/**
	 * Returns the 1-based position of the passed offset within its line.
	 */
	public int getOffsetWithinLine(int offset) {
		byte endOfLine = '\n';
		// Distance from the previous newline, e.g. newline at 4 and offset 7 gives 3; with no
		// newline before it, offset 5 gives 6.
		for (int i=offset-1; i>=0; i--) {
			if (_bytes[i] == endOfLine)
				return offset-i;
		}
		return offset+1;
	}

	protected byte[] _bytes;
	/**
	 * Falls back to US-ASCII when the platform default is multi-byte so the no-argument
	 * constructor never fails the single-byte check.
	 */
	private static final Charset DEFAULT_CHARSET = CharsetHelper.isSingleByteEncoding(Charset.defaultCharset())
		? Charset.defaultCharset() 
		: Charset.forName("US-ASCII");  // ensure that we always use a single-byte charset 
}
