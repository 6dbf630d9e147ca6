/*
 * Serves a Java string as readable message content measured in characters. Reads advance the
 * inherited cursor _position up to _limit, searches scan forward or backward between those two
 * bounds, and peeks index the raw text directly without moving the cursor. Every byte-oriented
 * method throws InappropriateRMCException, so callers choose character methods when
 * offsetIsMeasuredIn reports char units.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;

/**
 * A string in the form of a readable message content
 **/
public class StringRMC extends ReadableMessageContent
{
   String _rawText;
   /**
    * Holds the same characters as _rawText, for indexed scans and array copies.
    */
   char[] _chars;

   public StringRMC(String text)
   {
      _rawText = text;
      _chars = text.toCharArray();
      _size = text.length();
      _limit = _size;
   }

   /**
    * Leaves _rawText and _chars null, so any read before they are assigned fails.
    */
   StringRMC()
   {
   }

   public boolean offsetIsMeasuredIn(java.lang.Class<?> unitClass)
   {
      return unitClass == char.class;
   }

   public String readString()
   {
      // Everything from the cursor to _limit is returned, and the cursor moves to _limit, so an
      // immediate second call returns an empty string.
      int start = _position;
      _position = _limit;
      return _rawText.substring(start, _limit);
   }

   public String readString(int charCount)
   {
      // Clamps the request to what remains: position 3, limit 5, count 10 gives end 5 and returns
      // 2 characters.
      int end = Math.min(_limit, charCount + _position);
      int start = _position;
      _position = end;
      return _rawText.substring(start, end);
   }

   public char[] readChars()
   {
      return readString().toCharArray();
   }

   public char[] readChars(int charCount)
   {
      return readString(charCount).toCharArray();
   }

   public char readChar() throws UnderflowException
   {
      if (_position < _limit)
      {
         return _chars[_position++];
      }
      throw new UnderflowException();
   }

   public int readChars(char[] destination, int offset, int charCount)
   {
      // A non-positive length returns 0 without copying or moving the cursor.
      int len = Math.min(_limit - _position, charCount);
      if (len <= 0)
         return 0;
      System.arraycopy(_chars, _position, destination, offset, len);
      _position += len;
      return len;
   }

   public int skipChars(int charCount)
   {
      int len;
      if (charCount < 0)
      {
         // A backward skip stops at _start: position 5, start 2, count -10 gives max(-10, -3) =
         // -3, leaving the cursor at 2.
         len = Math.max(charCount, _start - _position);
      }
      else
      {
         len = Math.min(charCount, _limit - _position);
      }
      _position += len;
      return len;
   }

   public int indexOf(char c)
   {
      // The result is an absolute offset into the text, not one relative to the cursor.
      for (int offset = _position; offset < _limit; offset++)
      {
         if (_chars[offset] == c)
            return offset;
      }
      return -1;
   }

   public int indexOf(char[] target)
   {
      int offset = _position;
      int len = target.length;
      // The last offset where the whole target still fits: limit 10 and a target of length 3 give
      // 7.
      int lastStart = _limit- len;
      search:
      while (true)
      {
         while (offset <= lastStart && _chars[offset] != target[0])
         {
            offset++;
         }
         if (offset > lastStart)
            return -1;
         int j = offset + 1;
         int k = 1;
         while (k < len)
         {
            if (_chars[j++] != target[k++])
            {
               // On a mismatch, resume the first-character scan one past the failed candidate.
               offset++;
               continue search;
            }
         }
         return offset;
      }
   }

   public int lastIndexOf(char c)
   {
      for (int offset = _limit - 1; offset >= _position; offset--)
      {
         if (_chars[offset] == c)
            return offset;
      }
      return -1;
   }

   public int lastIndexOf(char[] target)
   {
      int len = target.length;
      // The backward search starts at the rightmost offset where the target fits.
      int offset = _limit - len;

      search:
      while (true)
      {
         while (offset >= _position && _chars[offset] != target[0])
         {
            offset--;
         }
         if (offset < _position)
            return -1;
         int j = offset + 1;
         int k = 1;
         while (k < len)
         {
            if (_chars[j++] != target[k++])
            {
               offset--;
               continue search;
            }
         }
         return offset;
      }
   }

   public byte[] readBytes()
   {
      throw new InappropriateRMCException();
   }

   public byte[] readBytes(int byteCount)
   {
      throw new InappropriateRMCException();
   }

   public byte readByte() throws UnderflowException
   {
      throw new InappropriateRMCException();
   }

   public int readBytes(byte[] destination, int offset, int byteCount)
   {
      throw new InappropriateRMCException();
   }

   public int skipBytes(int byteCount)
   {
      throw new InappropriateRMCException();
   }

   public int indexOf(byte b)
   {
      throw new InappropriateRMCException();
   }

   public int indexOf(byte[] b)
   {
      throw new InappropriateRMCException();
   }

   public int lastIndexOf(byte b)
   {
      throw new InappropriateRMCException();
   }

   public int lastIndexOf(byte[] b)
   {
      throw new InappropriateRMCException();
   }

   public String peekString(int start, int stop) throws CharacterCodingException
   {
      try
      {
         // Indices are absolute into the whole text, ignoring the cursor and _limit, and an
         // out-of-range index becomes UnderflowException.
         return _rawText.substring(start, stop);
      }
      catch (StringIndexOutOfBoundsException e)
      {
         throw new UnderflowException();
      }
   }

   public char[] peekChars(int start, int stop) throws CharacterCodingException
   {
      return peekString(start, stop).toCharArray();
   }

   public char peekChar(int pos) throws CharacterCodingException
   {
      try
      {
         return _rawText.charAt(pos);
      }
      catch (StringIndexOutOfBoundsException e)
      {
         throw new UnderflowException();
      }
   }

   public byte[] peekBytes(int start, int stop)
   {
      throw new InappropriateRMCException();
   }

   public int trimFieldRight(int start, int end, char fillChar)
   {
      // For "ab  " with start 0, end 4 and fill ' ', end shrinks to 2.
      while (end > start && _chars[end - 1] == fillChar)
         end--;
      return end;
   }
   
   public int trimFieldLeft(int start, int end, char fillChar)
   {
      // For "00ab" with start 0, end 4 and fill '0', start grows to 2.
      while (start < end && _chars[start] == fillChar)
         start++;
      return start;
   }
   
   public int getLineNumberForOffset(int offset)
   {
      // Counts newlines between 0 and offset and adds one, giving a one-based line number.
      return StringUtils.count(_rawText, '\n', 0, offset) + 1;
   }

   public int getOffsetWithinLine(int offset)
   {
      if (offset - 1 >= _chars.length)
         return -1;
      // Scans back from offset - 1 for a newline: in "ab\ncd" offset 4 finds index 2 and returns
      // 2. The scan never reaches index 0, so offset 1 returns 2.
      for (int i = offset - 1; i > 0; i--)
      {
         if (_chars[i] == '\n')
            return offset - i;
      }
      return offset + 1;
   }

}
