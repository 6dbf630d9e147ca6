package com.zenvavio.transformer.sat;

import com.zenvavio.transformer.configfiles.RuntimeContext;

/**
 * A SATSource is a source for information.  It receives input from some external 
 * source, and translates it into SATRecords for the SAT pipeline.
 */
public interface SATSource {
    
    /**
     * Key naming the record number in source properties.
     */
    public static final String SAT_RECORD_NUMBER = "SAT.RECORD_NUMBER";
    
    /**
     * Key marking the last record in source properties.
     */
    public static final String SAT_LAST_RECORD = "SAT.LAST_RECORD";
    
    
    /**
     * Return an array of the SATFlavors supported by this SATSource
     * @return Array of SATFlavors
     */
    public SATFlavor[] getSupportedFlavors();

    /**
     * Set the client of the source. This is the first
     * SATOperator in the SAT pipeline.
     * @param client The client (a SATOperator to which the SATSource provides
     *  input)
     * @see SATOperator
     * @throws IllegalArgumentException if a SATOperator that does not support
     *  the flavors provided by the source is used as the client of the source.
     */
    public void setClient(SATOperator client) throws IllegalArgumentException;
    
    
    /**
     * Returns the first SATOperator in the pipeline, as set by setClient.
     */
    public SATOperator getClient();
    /**
     * Set a SATExceptionHandler for handling exceptions that occur
     * during processing of the source data while it is being
     * operated on in the pipeline.
     * @param handler SATExceptionHandler
     * @see SATExceptionHandler
     */
    public void setOperationExceptionHandler(SATExceptionHandler handler);
    
    /**
     * Get the operation exception handler.
     * @return SATExceptionHandler
     */
    public SATExceptionHandler getOperationExceptionHandler();
    
    /**
     * Set a SATExceptionHandler for handling exceptions that occur
     * while the results of the pipeline are handled.
     * @param handler SATExceptionHandler
     * @see SATExceptionHandler
     */
    public void setResultExceptionHandler(SATExceptionHandler handler);
    
    /**
     * Get the result exception handler.
     * @return SATExceptionHandler
     */
    public SATExceptionHandler getResultExceptionHandler();

    /**
     * Set the RuntimeContext.
     * @param context RuntimeContext
     */
    public void setRuntimeContext(RuntimeContext context);
    
    /**
     * Get the RuntimeContext associated with this SATSource.
     * @return RuntimeContext
     */
    public RuntimeContext getRuntimeContext();
    
    /**
     * This is an active method, causing the source to begin
     * reading inputs and pushing the corresponding SATRecords to the
     * client object.
     * @throws SATException if there is an error during reading.
     */
    public void provide() throws SATException;

   
}
