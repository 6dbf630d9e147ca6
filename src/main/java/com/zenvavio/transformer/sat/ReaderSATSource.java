/*
 * Splits a character stream into text records at a configurable separator and offers them in TEXT
 * flavor through StatefulSATSource. A Reader and a non-empty separator must be set before
 * validateSetup passes. The class gives the base reading, closing, per-character separator
 * matching and a StringBuffer-backed output buffer.
 */
package com.zenvavio.transformer.sat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ReaderSATSource
		extends
			StatefulSATSource
	{

		protected BufferedReader _input;
		protected char[] _separator;

		public ReaderSATSource()
			{
				super(new SATFlavor[] { SATFlavor.TEXT });
			}

		protected ReaderSATSource(SATFlavor[] flavors)
			{
				super(flavors);
			}

		// Called to set the input reader to read from
		public final void setReader(Reader reader)
			{
				_input = new BufferedReader(reader);
			}

		public final void setRecordSeparator(String separator,
			boolean separatorPartOfRecord)
			{
				// The length and the flag saying whether the separator stays in the record are
				// fields inherited from StatefulSATSource.
				_separator = separator.toCharArray();
				_separatorLength = _separator.length;
				_separatorIsPartOfRecord = separatorPartOfRecord;
			}

		public final void setRecordSeparator(String separator)
			{
				setRecordSeparator(separator, false);
			}

		public final String getRecordSeparator()
			{
				return new String(_separator);
			}

		protected void validateSetup() throws SATException
			{
				super.validateSetup();

				if (_input == null)
					throw new SATSourceException("No Reader Specified.");
				// An empty separator leaves nothing to split on, so it fails setup just like a
				// missing Reader.
				if (_separator == null || _separatorLength == 0)
					throw new SATSourceException("Invalid Record Separator.");
			}

		protected OutputBuffer makeOutputBuffer()
			{
				return new MyOutputBuffer();
			}

		protected class MyOutputBuffer
				extends
					OutputBuffer
			{
				protected StringBuffer _buffer = new StringBuffer();

				protected MyOutputBuffer()
					{
						super();
					}

				protected void reset()
					{
						_buffer.setLength(0);
					}
				protected void write(int c)
					{
						_buffer.append((char)c);
					}
				protected void appendSeparator(int len)
					{
						// Appends only the first len separator characters; with separator "abc"
						// and len 2 it appends "ab".
						_buffer.append(_separator, 0, len);
					}
				protected int length()
					{
						return _buffer.length();
					}

				protected SATRecord makeRecordFromBuffer(SATSourceState state)
					{
						return new MyRecord(_buffer.toString(), state);
					}
			}

		protected int readInput() throws IOException
			{
				// Returns one character, or -1 at end of stream, as BufferedReader.read does.
				return _input.read();
			}

		protected void closeInput() throws IOException
			{
				_input.close();
			}

		protected boolean belongsToSeparator(int c, int idx)
			{
				// idx must be below the separator length, or the array access throws.
				return c == _separator[idx];
			}

		private class MyRecord
				extends
					StatefulSATSource.SourceRecord
			{
				private MyRecord(String content, SATSourceState state)
					{
						super(content, state);
					}

				public Object getContent(SATFlavor satFlavor)
						throws IllegalArgumentException
					{
						if (satFlavor.equals(SATFlavor.TEXT))
							return _content;
						// Any flavor but TEXT is rejected, with no message.
						throw new IllegalArgumentException();
					}
			}

	}
