package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.util.CharsetHelper;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;

/**
 * A string buffer in the form of a writable message content
 **/
public class StringWMC implements WritableMessageContent
{
   /**
    * Should the encoder throw exceptions on unmappable characters
    */
   protected boolean _throwException;
   /**
    * Character string to substitute for unmappable characters
    */
   protected String _replacementChar = "?";
   /**
    * Holds Strings and StringBuilders in append order. Appended char arrays are put into
    * _currentStringBuffer until a String or toString ends that run.
    */
   ArrayList<Object> _pieces = new ArrayList<Object>();
   StringBuilder _currentStringBuffer = null;
   protected CharsetEncoder _encoder;
   /**
    * _size is the total char count, used to size the joined builder. It counts chars, not encoded
    * bytes.
    */
   protected int _size;

   /**
    * The string will be produced in character form.
    */
   public StringWMC()
   {
   }

   /**
    * The string will be produced in encoded form in the charset specified by
    * the argument.
    *
    * @param encoding the charset
    */
   public StringWMC(String encoding)
   {
      // Charset.forName throws for an unknown or illegal name.
      this(Charset.forName(encoding));
   }

   /**
    * The string will be produced in encoded form in the charset specified by
    * the argument.
    *
    * @param charset the charset
    */
   public StringWMC(Charset charset)
   {
      _encoder = charset.newEncoder();
   }

   /**
    * Determines whether characters which cannot be encoded in the output charset
    * should result in CharacterCodingExceptions. If false, unencodable characters
    * will be replaced by a replacement character, default "?".
    * <p>
    * Note that any client-supplied CharsetEncoder is expected to supply any
    * replacement characters.
    * </p>
    *
    * @param throwException whether coding exceptions should be thrown
    */
   public void setThrowException(boolean throwException)
   {
      _throwException = throwException;
   }

   /**
    * Determines what characters will be used to replace characters that cannot
    * be rendered in the selected character set (unless or until an exception is
    * thrown).
    *
    * @param character any string
    */
   public void setReplacementChar(String character)
   {
      _replacementChar = character;
   }

   public boolean prefersBinary()
   {
      // Binary output is preferred only when an encoder was given.
      return _encoder != null;
   }

   public boolean supportsAppendString()
   {
      return true;
   }

   public boolean supportsAppendBytes()
   {
      return false;
   }

   public boolean supportsToString()
   {
      return true;
   }

   public boolean supportsToBytes()
   {
      return true;
   }

   public boolean supportsAppendFromRmc(ReadableMessageContent rmc)
   {
      return rmc != null && rmc.offsetIsMeasuredIn(char.class);
   }

   public int getSize()
   {
      return _size;
   }

   public void append(String s)
   {
      if (s == null)
         return;
      _size += s.length();
      // The open buffer must be closed before the string is added, or later char appends would be
      // placed ahead of it.
      addCurrentStringBuffer();
      addPiece(s);
   }

   public void append(char[] chars)
   {
      if (chars == null)
         return;
      _size += chars.length;
      getCurrentStringBuffer().append(chars);
   }

   public void append(byte[] bytes)
   {
      throw new UnsupportedOperationException();
   }

   public void append(ReadableMessageContent rmc, int start, int end)
   {
      if (rmc == null)
         return;
      _size += end - start;
      StringBuilder buffer = getCurrentStringBuffer();
      if (rmc instanceof StringRMC)
      {
         StringRMC srmc = (StringRMC) rmc;
         // Offsets are taken as indexes into the char array, without the peek range check used for
         // other kinds of content.
         buffer.append(srmc._chars, start, end - start);
      }
      else
      {
         try
         {
            char[] c = rmc.peekChars(start, end);
            buffer.append(c);
         }
         catch (CharacterCodingException e)
         {
            // Coding failure becomes unchecked here, since append declares no checked exception.
            throw new RuntimeException(e);
         }
      }
   }

   public String toString()
   {
      addCurrentStringBuffer();
      int length = _pieces.size();
      if (length == 0)
         return "";
      if (length == 1)
      {
         Object piece = _pieces.get(0);
         if (piece instanceof char[])
            return new String((char[]) piece);
         if (piece == null)
            return "";
         return piece.toString();
      }
      StringBuilder sb = new StringBuilder(_size);
      for (Object piece : _pieces)
         {
            if (piece instanceof char[])
               sb.append((char[]) piece);
            else if (piece instanceof CharSequence)
               sb.append((CharSequence) piece);
            else
               throw new IllegalStateException("Unexpected piece " + piece.getClass().getName());
         }
      // After joining, the pieces collapse into one builder that stays open for later appends, so
      // the next call does not rejoin everything.
      _currentStringBuffer = sb; // make future changes accessible
      _pieces.clear();
      return sb.toString();
   }

   public byte[] toBytes() throws WriteMessageContentException
   {
      if (_encoder != null)
      {
         // The replacement is encoded in the output charset itself.
         byte[] rep = _replacementChar.getBytes(_encoder.charset());
         try
         {
            return CharsetHelper.encodeString(_encoder.charset(),
                                              toString(),
                                              !_throwException, rep);
         }
         catch (CharacterCodingException e)
         {
            throw new WriteMessageContentException(e);
         }
      }
      else
         return toString().getBytes();
   }

   final protected void addCurrentStringBuffer()
   {
      if (_currentStringBuffer != null)
         addPiece(_currentStringBuffer);
      _currentStringBuffer = null;
   }

   final protected StringBuilder getCurrentStringBuffer()
   {
      if (_currentStringBuffer == null)
         _currentStringBuffer = new StringBuilder();
      return _currentStringBuffer;
   }

   void addPiece(Object o)
   {
      _pieces.add(o);
   }

}
