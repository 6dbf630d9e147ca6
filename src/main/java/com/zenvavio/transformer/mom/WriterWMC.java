package com.zenvavio.transformer.mom;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.CharacterCodingException;

/**
 * Assumes the streamed data will be used as XML
 * and, as such, does not have abstract SimpleComponentPeekers.
 *
 */
public class WriterWMC implements WritableMessageContent {

   public WriterWMC(Writer w) {
      this._writer = w;
   }

   ///////////////////////////
	// Update methods to follow
	//////////////////////////
	/**
     * In some cases, the Payload will prefer character data or binary data and this
     * method can indicate the preference.
     *
	 */
   @Override
	public boolean prefersBinary() { return false; }

	/**
     * Simple method to indicate if the implementation supports strings being appended
     * to the data.
     *
	 */
   @Override
	public boolean supportsAppendString() { return true; }

	/**
     * Simple method to indicate if the implementation supports bytes being appended
     * to the data.
     *
	 */
   @Override
	public boolean supportsAppendBytes() { return false; }

	/**
     * Simple method to indicate if the implementation supports converting the data
     * to a string.
     *
	 */
   @Override
	public boolean supportsToString() { return false; }

	/**
     * Simple method to indicate if the implementation supports converting the data
     * to bytes.
     *
	 */
   @Override
	public boolean supportsToBytes() { return false; }

   @Override
   public boolean supportsAppendFromRmc(ReadableMessageContent rmc) {
      // Only sources whose offsets count chars can be copied, since the writer takes characters.
      return (rmc != null) && rmc.offsetIsMeasuredIn(char.class);
   }

	/**
     * The size of the contents
     *
	 */
   @Override
	public int getSize() { return _size; }

	/**
     * appends the string to the end
     *
	 */
   @Override
	public void append(String s) throws WriteMessageContentException {
      // The size is counted before the write, so it includes text whose write then fails.
      _size += s.length();
      try {
         this._writer.write(s);
      }
      catch(IOException e) {
         throw new WriteMessageContentException(e);
      }
	}

	/**
     * appends the chars to the end
     *
	 */
   @Override
	public void append(char[] chars) throws WriteMessageContentException {
      _size += chars.length;
      try {
         this._writer.write(chars);
      }
      catch(IOException e) {
         throw new WriteMessageContentException(e);
      }
	}

	/**
     * appends the bytes to the end
     *
	 */
   @Override
	public void append(byte[] bytes) {
      // This writer accepts characters only; bytes are not supported.
      throw new UnsupportedOperationException();
	}

	/**
     * Appends the data at the offsets.
     *
     */
   @Override
	public void append(ReadableMessageContent rmc, int begin, int end)
		throws WriteMessageContentException {
      if(rmc == null) return;
      // The size grows by end minus begin; with begin 3 and end 10 that adds 7 chars.
      _size += (end - begin);

      try {
         if(rmc instanceof StringRMC) {
            StringRMC srmc = (StringRMC) rmc;
            // A StringRMC writes straight from its char array; other sources are copied out with
            // peekChars first.
            this._writer.write(srmc._chars,
                               begin, (end - begin));
         } else {
            try {
               char[] c = rmc.peekChars(begin , end);
               this._writer.write(c);
            } catch(CharacterCodingException e) {
               // A decoding failure is rethrown unchecked, not as a WriteMessageContentException.
               throw new RuntimeException(e);
            }
         }
      } catch(IOException e) {
         throw new WriteMessageContentException(e);
      }
	}

	/**
     * This method is the writable analog of ReadableMessageContent.stringValue()
     *
	 */
   @Override
	public String toString() {
         // The written text goes to the writer and is not kept, so it cannot be returned.
         throw new UnsupportedOperationException();
	}

	/**
     * This method is the writable analog of ReadableMessageContent.getBytes()
     *
	 */
   @Override
	public byte[] toBytes() {
      throw new UnsupportedOperationException();
	}

   ///////////////////
   // Data Members
   ///////////////////
	private Writer _writer;
	private int _size;
}
