/*
 * Cuts a character or byte input into records at a separator and passes each record to the
 * configured client. provide() reads one unit at a time from readInput and matches separator
 * positions through belongsToSeparator, writing all other units into an OutputBuffer. A record is
 * flushed only when a unit follows a complete separator, or at end of input, so the final record
 * can be flagged as last. Subclasses supply the input, the buffer and the separator test, and set
 * the separator fields.
 */
package com.zenvavio.transformer.sat;

import com.zenvavio.transformer.configfiles.RuntimeContext;

import java.io.IOException;

public abstract class StatefulSATSource extends FundamentalSATSource
{

    protected int _separatorLength;
    protected boolean _separatorIsPartOfRecord;
    /**
     * When true, SATOperationExceptions from the client are dropped and reading continues with the
     * next record.
     */
    protected boolean _ignoreErrors;

    StatefulSATSource(SATFlavor[] supportedFlavors)
    {
        super(supportedFlavors);
    }
    
    public void setIgnoreErrors(boolean ignoreErrors)
    {
        _ignoreErrors = ignoreErrors;
    }

    public boolean getIgnoreErrors()
    {
        return _ignoreErrors;
    }

    @Override
    final public void provide() throws SATException
    {
        validateSetup();
        OutputBuffer buffer = makeOutputBuffer();
        
        SimpleSourceState state = new SimpleSourceState(this);
        // The count of separator units matched so far; when it equals _separatorLength, a full
        // separator is pending.
        int separatorIdx = 0;
        int c; //define outside try
        try
        {
            while ((c = readInput()) != -1)
            {
                // We get here if there is a non-zero-length record to process.
                // (There could be a separator pending.)
                if (separatorIdx == _separatorLength)
                {
                    // We know this is not an end-of-file case because the input is
                    //  longer than the separator.
                    processRecord(buffer, separatorIdx, state, false);
                    buffer.reset();
                    separatorIdx = 0;
                }
                // A partial match broken by c is written back as data, then c is tested again from
                // position 0 so it can start a new separator. With separator "ab" and input
                // "xaaby", "x" is written, the first "a" is returned to the buffer, the second "a"
                // and "b" complete the separator, and "y" flushes record "xa".
                if (separatorIdx > 0 && !belongsToSeparator(c, separatorIdx))
                {
                    // write out the partially matched separator
                    buffer.appendSeparator(separatorIdx);
                    separatorIdx = 0;
                }
                if (belongsToSeparator(c, separatorIdx))
                {
                    separatorIdx++;
                }
                else
                {
                    buffer.write(c);
                }
            }
            // We know this is end of file, because -1 was received.
            // Process what is in the buffer, maybe as a trailing item with pendingSeparator
            if (buffer.length() > 0)
            {
                // Input ending right after a full separator still yields that record as last, e.g.
                // "xab" gives last record "x"; a partial trailing separator is kept as data by
                // processRecord.
                processRecord(buffer, separatorIdx, state, true);
            }
            closeInput();
        }
        catch (IOException e)
        {
            // On a read error, a record already closed by a full separator is still delivered,
            // though not as last; the partly read record is dropped and closeInput is not called.
            if (separatorIdx == _separatorLength)
            {
                processRecord(buffer, separatorIdx, state, false);
            }
            throw new SATSourceException("IO Exception on input", e);
        }
    }    

    private void processRecord(OutputBuffer buffer, int separatorIdx, SimpleSourceState state,
            boolean lastRecord) throws SATException
    {
        // A partial separator always counts as data; a full one is added only when it is
        // configured as part of the record.
        if (separatorIdx < _separatorLength || _separatorIsPartOfRecord)
        {
            //It doesn't matter if it's all there or only partly, so we call this method passing
            // in the whole lot. The called method will know what to do.
            buffer.appendSeparator(separatorIdx);
        }
        state.incrementRecordNumber();
        state.setLastMessage(lastRecord);
        RuntimeContext rc = getRuntimeContext();
        if (rc!=null)
        {
            // These are stored as strings so that operators can read the record position from the
            // runtime context.
            rc.putUserObject("SAT.RECORD_NUMBER", Integer.toString(state.getRecordNumber()));
            rc.putUserObject("SAT.LAST_RECORD", Boolean.toString(lastRecord));
        }
        SATOperatorWithHandlers client = new SATOperatorWithHandlers(getClient());
        client.setOperationExceptionHandler(getOperationExceptionHandler());
        client.setResultExceptionHandler(getResultExceptionHandler());
        SATRecord record = buffer.makeRecordFromBuffer(state);
        try
        {
            client.processWithHandlers(record);
        }
        catch (SATOperationException e)
        {
            if (!_ignoreErrors)
            {
                throw e;
            }
        }
    }    
    

    protected abstract int readInput() throws IOException;
       
    protected abstract void closeInput() throws IOException;
        

    protected abstract OutputBuffer makeOutputBuffer();
    
    protected abstract boolean belongsToSeparator(int c, int separatorIdx);

    protected abstract class OutputBuffer
    {
        protected abstract void reset();
       
        protected abstract void write(int c);

        protected abstract void appendSeparator(int separatorIdx);
        
        protected abstract int length();

        protected abstract SATRecord makeRecordFromBuffer(SATSourceState state);
    }

    protected abstract class SourceRecord implements SATRecord
    {   
        protected Object _content;
        private SATSourceState _state;
    
        protected SourceRecord(Object content, SATSourceState state)
        {
            _content = content;
            _state = state;
        }
        public SATFlavor[] getSupportedFlavors()
        {
            return StatefulSATSource.this.getSupportedFlavors();
        }
        public SATSourceState getSourceState()
        {
            return _state;
        }
    
        public SATRecord getFormerRecord()
        {
            return null;
        }    
    }
}
