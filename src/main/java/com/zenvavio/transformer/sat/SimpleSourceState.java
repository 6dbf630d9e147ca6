/*
 * Tracks where a record stands within one run of a source: a record number that the source
 * increments before each record, so the first record is 1; a last-record flag; and the source
 * itself. copyFrom snapshots any SATSourceState into a separate instance.
 */
package com.zenvavio.transformer.sat;

public class SimpleSourceState implements SATSourceState
{
    private int _recordNumber;
    private boolean _lastMessage;
    private SATSource _source;

    public SimpleSourceState(SATSource source)
    {
        _source = source;
        _recordNumber = 0;
        _lastMessage = false;
    }

    @Override
    public boolean isFirstMessage()
    {
        // A fresh state reads 0, so it counts as first only after the first incrementRecordNumber.
        return _recordNumber == 1;
    }
    
    public void incrementRecordNumber()
    {
       _recordNumber++; 
    }

    @Override
    public int getRecordNumber()
    {
       return  _recordNumber;
    }

    public void setLastMessage(boolean value)
    {
       _lastMessage = value;
    }

    @Override
    public boolean isLastMessage()
    {
       return _lastMessage;
    }
    
    public SATSource getSource()
    {
       return _source;
    }
    
    public static SimpleSourceState copyFrom(SATSourceState original)
    {
       SimpleSourceState sss = new SimpleSourceState(original.getSource());
       sss._recordNumber = original.getRecordNumber();
       sss._lastMessage = original.isLastMessage();
       return sss;
    }
}
