package com.zenvavio.transformer.mom;

import java.nio.charset.CharacterCodingException;

/**
 * ReadableMessageContent (RMC) allows message content to be presented to the translator for reading.
 * <p>
 * This class represents an abstract base from which other specialized versions are derived.
 * The notion of readExhausted() and current stream position are held in the abstract class
 * but the reading methods and production are derived.
 * <p>
 * There are two ways of accessing the linear stream - one is by reading and incrementing 
 * the current position.
 * And the other is by peeking 
 * <ul>
 * <li>reading: all read methods start at the current position, and when it completes gathering
 * 		the data for the method, the current position is shifted past what has been read.
 * <li>peeking: all peek methods ignore the current position altogether and operate on an
 * 		absolute offset within the buffer. The current position does not change when peeking.
 * </ul>
 * The main current positon arithmetic methods are getStart/setStart, getPosition/setPosition
 * and getLimit/SetLimit. Supplying values beyond the size of the content to the setters
 * results in an UnderflowException.
 * 
 *
 */
public abstract class ReadableMessageContent {
	/**
	 * Exception thrown when there has been a problem decoding glyphs from bytes
	 */
	public static class RegionEncodingException extends RuntimeException {
	}
	/**
	 * Thrown by the setters when a value goes past the content size.
	 */
	public static class UnderflowException extends RuntimeException {
	}
	
	/**
	 * Offsets are in the unit reported by offsetIsMeasuredIn, and all lie between 0 and the size.
	 */
	protected int _position = 0;
	protected int _start = 0;
	protected int _size;
	/**
	 * The limit need not be at or above the position; a position past it simply reads as
	 * exhausted.
	 */
	protected int _limit;
	
	public abstract boolean offsetIsMeasuredIn(Class<?> c);
	/**
	 * @return the size of the buffer of this RMC
	 */
	public final int size() {
		return _size;
	}

	/**
	 * @return the start offset in the readable buffer
	 */
	public final int getStart() {
		return _start;
	}
	
	/**
	 * Specify the start offset in the readable buffer
	 * @param newStart must be non-negative and not greater than size.
	 * @throws UnderflowException if newStart is greater than size
	 * @throws IllegalArgumentException newStart is negative
	 */
	public void setStart(int newStart)
	throws UnderflowException, IllegalStateException {
		// Zero and the size itself are both allowed, so an empty region at the end is valid.
		if ( newStart < 0 ) throw new IllegalArgumentException("start must be non-negative");
		if ( newStart > _size ) throw new UnderflowException();
		_start = newStart;
	}

	/**
	 * @return the current position in the readable buffer for converting to characters
	 * This is the position of the next byte which to be read decoded into a character
	 */
	public final int getPosition() {
		return _position;
	}
	
	/**
	 * Specify the buffer cursor position for the next filling action
	 * @param newPosition must be non-negative and not greater than size.
	 * @throws UnderflowException if newPosition is greater than size
	 * @throws IllegalArgumentException newPosition is negative
	 */
	public void setPosition(int newPosition) 
	throws UnderflowException, IllegalStateException {
		if ( newPosition < 0 ) throw new IllegalArgumentException("position must be non-negative");
		// The position is checked against the size, not the limit, so it may sit beyond the limit.
		if ( newPosition > _size ) throw new UnderflowException();
		_position = newPosition;
	}
	
	/**
	 * @return the limit in the readable buffer
	 */
	public final int getLimit() {
		return _limit;
	}
	
	/**
	 * Specify the limit up to which all decoding operations should be performed.
	 * After the limit has been set, read operations and parsing which reach that
	 * limit in the buffer will behave as though the end of buffer has been reached.
	 * Note: the position is not restricted by the new limit.
	 * @param newLimit
	 * @throws UnderflowException if newLimit is greater than size.
	 * @throws IllegalArgumentException newLimit is negative
	 */
	public void setLimit(int newLimit)
	throws UnderflowException, IllegalStateException {
		if ( newLimit < 0 ) throw new IllegalArgumentException("position must be non-negative");
		// A limit equal to the size means the whole content can be read.
		if ( newLimit > _size ) throw new UnderflowException();
		_limit = newLimit;
	}
	
	/**
	 * readExhausted tells you whether the underlying data stream has reached its limit
	 * and nothing more can or needs to be read in.
	 * @return true of the read position has reached the limit
	 */
	public final boolean readExhausted() {
		// True as well when the position has been set beyond the limit.
		return _position >= _limit;
	}
	
	/*
	 * below here are the usual read methods, that operate on the current position (and, for decoding, 
	 * the character set)
	 */

	 /**
	 * Decode remaining bytes between the position and the limit into a string
	 */
	public abstract String readString() throws CharacterCodingException;
	
	/**
	 * Decode a string from the current position
	 * @param numChars the number of characters to be decoded
	 * @return a string of numChars characters decoded from bytes starting at position
	 * @throws CharacterCodingException if the bytes do not contain a valid character sequence
	 *		for the current character set
	 */
	public abstract String readString(int numChars)  throws CharacterCodingException;

	/**
	 * Decode characters from the current position to the limit.
	 */
	public abstract char[] readChars() throws CharacterCodingException;
	
	/**
	 * Decode a character array of the specified length, starting at the current position.
	 * Advance the position by the number of bytes needed 
	 * @param numChars number of characters to be converted
	 * @return a new character array containing the converted characters.
	 * @throws CharacterCodingException 
	 */
	public abstract char[] readChars(int numChars) throws CharacterCodingException;
	
	/**
	 * Decode characters into the specified character[] array starting at the
	 * the specified offset and up to length
	 * 
	 * @param buf the buffer to be filled
	 * @param offset the offset within the buffer to be filled
	 * @param length the maximum number of characters to be supplied into buf from offset
	 * @return the number of characters converted
	 * @throws CharacterCodingException 
	 */
	public abstract int readChars(char[] buf, int offset, int length) throws CharacterCodingException;

	/**
	 * Read a single character at the current position and advance the position past it.
	 * @return the character read
	 * @throws UnderflowException if the position has reached the limit
	 */
	public abstract char readChar() throws UnderflowException;
	
	/**
	 * Advance the read position by given number of characters. This is a simple read operation,
	 * no object is created.
	 * @param numChars the number of characters to be skipped
	 * @return the number of characters actually skipped (may be less if end of buffer is reached)
	 */
	public abstract int skipChars(int numChars) throws CharacterCodingException;

	/**
	 * Report the first index at which the specified character happens to be, between
	 * the current position and the limit.
	 * @param c
	 * @return index of first occurrence of c, between position and limit.
	 * @throws CharacterCodingException
	 */
	public abstract int indexOf(char c) throws CharacterCodingException;

	/**
	 * Report the first index at which the specified characters happen to be, between
	 * the current position and the limit
	 * @param cs
	 * @return index of first occurrence of c, between position and limit.
	 * @throws CharacterCodingException
	 */
	public abstract int indexOf(char[] cs) throws CharacterCodingException;
	
	/**
	 * Report the last index at which the specified character happens to be, between
	 * the current position and the limit.
	 * @param c
	 * @return index of last occurrence of c, between position and limit.
	 * @throws CharacterCodingException
	 */
	public abstract int lastIndexOf(char c) throws CharacterCodingException;
	
	/**
	 * Report the last index at which the specified characters happen to be, between
	 * the current position and the limit - not overlapping current position. 
	 * @param cs contains the list of characters to be searched for
	 * @return index of last occurrence of c, between position and limit. -1 if not found.
	 * @throws CharacterCodingException
	 */
	public abstract int lastIndexOf(char[] cs) throws CharacterCodingException;

	/**
	 * Read bytes from the current position to the limit.
	 */
	public abstract byte[] readBytes();
	
	/**
	 * Read a byte array of the specified length, starting at the current position.
	 * Advance the position by the number of bytes needed 
	 * @param numBytes number of bytes to be read
	 * @return a new byte array containing the bytes read.
	 */
	public abstract byte[] readBytes(int numBytes);
	
	/**
	 * Read a single byte
	 * @return the byte read
	 */
	public abstract byte readByte() throws UnderflowException;
	
	/**
	 * Read bytes into the specified byte[] array starting at the
	 * the specified offset and up to length
	 * 
	 * @param buf the buffer to be filled
	 * @param offset the offset within the buffer to be filled
	 * @param length the maximum number of bytes to be supplied into buf from offset
	 * @return the number of bytes read
	 */
	public abstract int readBytes(byte[] buf, int offset, int length);
	
	/**
	 * Advance the current position by the specified number of bytes
	 * @param byteCount
	 * @return number of bytes actually skipped over
	 */
	public abstract int skipBytes(int byteCount);
	
	/**
	 * Report the index of the first occurrence of the given byte after the current position
	 * but before the limit.
	 * @param b
	 * @return
	 */
	public abstract int indexOf(byte b);
	
	/**
	 * Report the index of the first occurrence of the given byte array after the current position
	 * but before the limit.
	 * @param bs
	 * @return
	 */
	public abstract int indexOf(byte[] bs);


	/**
	 * Report the last index of the given byte after the current position
	 * but  before the limit
	 * @param b
	 * @return -1 if not found
	 */
	public abstract int lastIndexOf(byte b);


	/**
	 * Report the last index of the given byte array after the current position
	 * but before the limit.
	 * @param bs
	 * @return -1 if not found
	 */
	public abstract int lastIndexOf(byte[] bs);



 	/* -----------------------------------------------------------------------------------
 		For the following methods, specify an absolute index to start looking from.
 		Peeks take NO account of position and limit.
 		The first extent is a zero-based starting position, and the second one is exclusive,
 		i.e. the extent length is the delta between the start and the end, so that the [0,0]
 		extent is for a zero length range where only the start position is of interest.
	 */

	/**
	 * Decode characters between position and endPosition.
	 * @param position starting position
	 * @param endPosition position of the first byte which is not part of the region, 
	 * such that l = endPosition - position gives the length of the byte region
	 * @return a new string containing the converted characters.
	 * @throws CharacterCodingException 
	 */
	public abstract String peekString(int position, int endPosition) throws CharacterCodingException;

	/**
	 * Decode characters between position and endPosition.
	 * @param position starting position
	 * @param endPosition 
	 * @return a new character array containing the converted characters.
	 * @throws CharacterCodingException 
	 */
	public abstract char[] peekChars(int position, int endPosition) throws CharacterCodingException;

	/**
	 * Decode character starting at specified position in the buffer.
	 * @param position starting position
	 * @return a character, if a character is starting at this position.
	 * @throws CharacterCodingException 
	 */
	public abstract char peekChar(int position) throws CharacterCodingException;

	/**
	 * Copy bytes between position and endPosition.
	 * @param position starting position
	 * @param endPosition position of the first byte which is not part of the region, immediately succeeding
	 * @return a new byte array containing the bytes.
	 */
	public abstract byte[] peekBytes(int position, int endPosition);

	/**
	 * Trim the field on the right side of given value
	 * @param startPosition starting position
	 * @param endPosition position of the first byte which is not part of the region, immediately succeeding
	 * @param charToBeTrimmed the character which should be trimmed
	 * @return the position after trimming.
	 */
	public abstract int trimFieldRight(int startPosition, int endPosition, char charToBeTrimmed);
	
	/**
	 * Trim the field on the left side of given value
	 * @param startPosition starting position
	 * @param endPosition position of the first byte which is not part of the region, immediately succeeding
	 * @param charToBeTrimmed the character which should be trimmed
	 * @return the position after trimming.
	 */
	public abstract int trimFieldLeft(int startPosition, int endPosition, char charToBeTrimmed);
	
	/**
	 * Retrieves the line number from an offset.
	 * @param offset
	 * @return Position of the line number
	 */
	public abstract int getLineNumberForOffset(int offset);
	
	/**
	 * Retrieves the offset within the line from an offset in the whole buffer.
	 * @param offset
	 * @return Offset within the line
	 */
	public abstract int getOffsetWithinLine(int offset);
}
