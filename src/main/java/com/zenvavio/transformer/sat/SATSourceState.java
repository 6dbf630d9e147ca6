package com.zenvavio.transformer.sat;

/**
 * Contains information about the state of a SATSource.
 */
public interface SATSourceState {
    /**
     * Get the record number.
     * @return int
     */
    public int getRecordNumber();
    
    /**
     * Checks if the record is the end of a batch message.
     * @return boolean
     */
    public boolean isLastMessage();
    
    /**
     * Checks if the record is the start of a batch message.
     * @return boolean
     */
    public boolean isFirstMessage();
    
    /**
     * Gets the SATSource.
     *  @return SATSource
     */
    public SATSource getSource();
}
