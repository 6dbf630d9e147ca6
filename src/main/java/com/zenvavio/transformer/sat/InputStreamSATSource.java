package com.zenvavio.transformer.sat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read an InputStream, chunking the data into SATRecords according to a separator,
 * which may optionally be kept as part of the SATRecord.
 */
public class InputStreamSATSource extends StatefulSATSource
{
    protected InputStream _input;
    protected byte[] _separator;

    /**
     * Create a SATSource which reads an InputStream and produces SATRecords with
     * a bytes flavor, rather than a text flavor.
     */
    public InputStreamSATSource()
    {
        super(new SATFlavor[]{SATFlavor.BYTES});
    }

    protected InputStreamSATSource(SATFlavor[] flavors)
    {
        super(flavors);
    }

    /**
     * @param stream The InputStream from which to read.
     * @see java.io.InputStream
     */
    public final void setInputStream(InputStream stream)
    {
        _input = stream;
    }

    @Override
    protected void closeInput() throws IOException
    {
        // This assumes setInputStream was called; validateSetup enforces that before any reading.
        _input.close();
    }

    public final void setRecordSeparator(byte[] separator, boolean separatorPartOfRecord)
    {
        _separator = separator;
        // A null separator throws NullPointerException here, before validateSetup can report it.
        _separatorLength = _separator.length;
        _separatorIsPartOfRecord = separatorPartOfRecord;
    }

    public final void setRecordSeparator(byte[] separator)
    {
        setRecordSeparator(separator, false);
    }

    public final byte[] getRecordSeparator()
    {
        return _separator;
    }

    /**
     * @see com.zenvavio.transformer.sat.FundamentalSATSource#validateSetup()
    */
    @Override
    protected void validateSetup() throws SATException
    {
        super.validateSetup();

        if (_input == null)
        {
            throw new SATSourceException("No Reader Specified.");
        }

        // An empty separator is rejected because it could never end a record.
        if (_separator == null || _separatorLength == 0)
        {
            throw new SATSourceException("Invalid Record Separator.");
        }
    }

    @Override
    protected StatefulSATSource.OutputBuffer makeOutputBuffer()
    {
        return new MyOutputBuffer();
    }

    @Override
    protected int readInput() throws IOException
    {
        return _input.read();
    }

    @Override
    protected boolean belongsToSeparator(int c, int idx)
    {
        // read() yields unsigned byte values, so compare against the unsigned separator byte
        return (c == (_separator[idx] & 0xFF));
    }

    /**
     * Internal class used to buffer the input.
     */
    protected class MyOutputBuffer extends OutputBuffer
    {

        protected ByteArrayOutputStream _buffer = null;

        protected MyOutputBuffer()
        {
            super();
            _buffer = new ByteArrayOutputStream();
        }

        @Override
        protected void reset()
        {
            _buffer.reset();
        }

        @Override
        protected void write(int c)
        {
            // The cast keeps the low eight bits of the value read.
            _buffer.write((byte)c);
        }

        @Override
        protected void appendSeparator(int len)
        {
            // Only the first len separator bytes are appended, which allows a partial separator
            // match to be written back as data.
            _buffer.write(_separator, 0, len);
        }

        @Override
        protected int length()
        {
            return _buffer.size();
        }

        @Override
        protected SATRecord makeRecordFromBuffer(SATSourceState state)
        {
            return new MyRecord(_buffer.toByteArray(), state);
        }
    }

    /**
     * A Default SATRecord for this class - which has a byte flavor.
     */
    private class MyRecord extends SourceRecord
    {
        private MyRecord(byte[] content, SATSourceState state)
        {
            super(content, state);
        }

        @Override
        public Object getContent(SATFlavor satFlavor) throws IllegalArgumentException
        {
            if (satFlavor.equals(SATFlavor.BYTES))
            {
                // The internal array is returned as is, so callers share it with this record.
                return _content;
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }
    }
}
