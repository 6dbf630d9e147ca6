package com.zenvavio.transformer.sat;

import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.dad.MomNodeBasket;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.serviceperformers.MessageBasketService;
import com.zenvavio.transformer.tbeans.serviceperformers.ServicePerformer;
import com.zenvavio.transformer.tbeans.serviceperformers.SingleMessageService;

import java.util.ArrayList;

/**
 * An operation that serves as an endpoint for processing SATRecord objects
 * by running them through the configured header, data or trailer service
 * operation.
 * 
 *  @see SATSource
 *  @see SATOperator
 */
public class SATServiceOperator implements SATOperator {
    

    /** List of SATFlavors that this SATOperator supports. */
    protected ArrayList<SATFlavor> _supportedFlavs;
    
    /** Client of the object. */
    private SATOperator _resultHandler;
    
    /** The service operation run for data records. */
    private ExposedServiceOperation _dataOp;
    
    /**
     * The service operation run for header records, including the first _multiHeaderNumber
     * records.
     */
    private ExposedServiceOperation _headerOp;
    
    /**
     * The service operation run for the last record of a batch.
     */
    private ExposedServiceOperation _trailerOp;
    
    /**
     * When true, header records are dropped without running any operation or emitting output.
     */
    private boolean _skipHeader;
    
    /**
     * When true, the last record is dropped without running any operation or emitting output.
     */
    private boolean _skipTrailer;
    
    /**
     * Records whose number is at most this value are treated as headers; the default of -1 means
     * only the first message is a header, as long as record numbers are not negative.
     */
    private int _multiHeaderNumber = -1;
    
    /**
     * Accepts MOM, BASKET, TEXT and BYTES input; neither header nor trailer is skipped by default.
     */
    public SATServiceOperator() {
        _supportedFlavs = new ArrayList<>();
        _supportedFlavs.add(SATFlavor.MOM);
        
        _supportedFlavs.add(SATFlavor.BASKET);
        
        _supportedFlavs.add(SATFlavor.TEXT);
        _supportedFlavs.add(SATFlavor.BYTES);
        
        _skipHeader = false;
        _skipTrailer = false;
        
    }
    
    /**
     * Marks records numbered up to and including this value as headers, e.g. 3 makes records 1 to
     * 3 headers when numbering starts at 1.
     */
    public void setNumberOfMultipleHeaders(int number) {
        _multiHeaderNumber = number;
    }
    
    /**
     * Process a record and output an event to its client.
     * @see SATRecord
     * @param record incoming SATRecord to be processed.
     * @throws SATOperationException if the service performing 
     *     the operation throws an exception.
     */
    public void process(SATRecord record) throws SATOperationException,
            SATResultException {
        Object output = null;
        SATSourceState recordState = record.getSourceState();
        SATFlavor[] recordFlav = record.getSupportedFlavors();
        // Reject records sharing no flavor with this operator before any skip check, so even
        // skipped records must have a matching flavor.
        if(!SATFlavor.oneFlavorInCommon(recordFlav, getSupportedFlavors())){
            throw new SATOperationException("SATFlavor for this record does not match any of the supported SATFlavors for this SATOperation");
        }
        
        int recordNumber = recordState.getRecordNumber();
        
        // Skip checks come before routing, so a skipped header or trailer never reaches the data
        // operation.
        if((recordState.isFirstMessage() || recordNumber <= _multiHeaderNumber)  && _skipHeader) {
            return;
        }
        
        if(recordState.isLastMessage() && _skipTrailer){
            return;
        }  
        
        // A header record with no header operation falls through to the trailer or data branch, so
        // it is processed as data.
        if((recordState.isFirstMessage() || recordNumber <= _multiHeaderNumber) && _headerOp != null) {
            output = processHeader(record);
        } else if(recordState.isLastMessage() && _trailerOp != null) {
            output = processTrailer(record);
        } else {
            // Only the data branch requires an operation; a header or trailer branch is chosen
            // only when its own operation is set.
            if(_dataOp == null)
                throw new SATOperationException("No ExposedServiceOperations have been set for this SATServiceOperation.");
            ServicePerformer performer = _dataOp.dgetPerformer();
            output = processObject(record, performer);
        }
        // A null service result is not forwarded, so the next operator sees nothing for that
        // record.
        if (_resultHandler != null && output != null) {
            ServiceOperatorRecord satOut = 
                new ServiceOperatorRecord(new Object[] {output}, recordState, record, 
                    getSupportedFlavors());
            _resultHandler.process(satOut);
        }
    }
    
    /**
     * Returns null when no header operation is set.
     */
    private Object processHeader(SATRecord headerRecord) throws SATOperationException{
        Object output = null;
        if(_headerOp != null){
            ServicePerformer performer = _headerOp.dgetPerformer();
            output = processObject(headerRecord, performer);
        }
        return output;
    }
    
    /**
     * Returns null when no trailer operation is set.
     */
    private Object processTrailer(SATRecord trailerRecord) throws SATOperationException{
        Object output = null;
        if(_trailerOp != null){
            ServicePerformer performer = _trailerOp.dgetPerformer();
            output = processObject(trailerRecord, performer);
        }
        return output;
    }
    
    /**
     * Chooses the service call by performer type, passing the source's RuntimeContext when the
     * record has a source.
     */
    private Object processObject(SATRecord object, ServicePerformer performer) throws SATOperationException {
             try {
        if(performer instanceof SingleMessageService){
            SingleMessageService sms = (SingleMessageService) performer;
            
                SATFlavor[] flavs = object.getSupportedFlavors();                
                SATSource source = object.getSourceState().getSource();
                
                // Only the record's first listed flavor decides the content type, even when later
                // flavors are also offered.
                if(flavs[0] == SATFlavor.TEXT){
                    String content = (String) object.getContent(SATFlavor.TEXT);
                    if(source != null)
                        return sms.performService(content, source.getRuntimeContext());
                    else 
                        return sms.performService(content);
                } else if(flavs[0] == SATFlavor.BYTES){
                    byte[] content = (byte[]) object.getContent(SATFlavor.BYTES);
                    if(source != null)
                        return sms.performService(content, source.getRuntimeContext());
                    else 
                        return sms.performService(content);
                } else if(flavs[0] == SATFlavor.MOM){
                    MomNode content = (MomNode) object.getContent(SATFlavor.MOM);
                    if(source != null)
                        return sms.performService(content, source.getRuntimeContext());
                    else 
                        return sms.performService(content);
                } else {
                
                    // A record whose first flavor is BASKET reaches this branch when the performer
                    // is a SingleMessageService.
                    throw new SATOperationException("No Appropriate Flavor could be found");
                }
            
        } else if(performer instanceof MessageBasketService){
            MessageBasketService mbs = (MessageBasketService) performer;

            // Basket performers always read BASKET content, whatever flavors the record lists
            // first.
            MomNodeBasket mnb = (MomNodeBasket) object.getContent(SATFlavor.BASKET);
            SATSource source = object.getSourceState().getSource();
            if(source != null)
                return mbs.performService(mnb, source.getRuntimeContext());
            else
                return mbs.performService(mnb);
            
        } else{
            String errorMsg;
            if(performer == null)
                errorMsg = "Service Performer has not been set";
            else
                errorMsg = "Service Performer is not a valid service. The performer must be either a SingleMessageService or a MessageBasketService";
            throw new SATOperationException(errorMsg);
        } 
         
            } catch (UnrecognizedMessageException e) {
        // Every checked failure from the service is wrapped in SATOperationException, with the
        // cause kept.
        throw new SATOperationException("Error Processing SATRecord: Error was " + e.getMessage(), e);
            } catch (InvalidConfigFileException e) {
        throw new SATOperationException("Error Processing SATRecord: " + e.getMessage(), e);
            } catch(MomNodeException e) {
        throw new SATOperationException("Error Processing SATRecord: MomNode Exception occurred.  Error was " + e.getFullReport(MomNodeException.SHOW_PATH), e);
            } catch(ActionException e) {
        throw new SATOperationException("Error Processing SATRecord: ActionException occurred  Error was " + e.getFullReport(), e);
            }
    }
    /**
     * Set the destination for the result of the operation. This is the next
     * SATOperator in the pipeline.
     * @param handler The next SATOperator in the pipeline.
     * @see SATOperator
     */
    public void setResultHandler(SATOperator handler) {
        _resultHandler = handler;
    }
    
    /**
     * 
     * @return the list of flavors that this SATOperator supports.  
     */
    public SATFlavor[] getSupportedFlavors() {
        // Returns a new array each call, so callers cannot change the supported list.
        return _supportedFlavs.toArray(new SATFlavor[_supportedFlavs.size()]);
    }
    
    
    /**
     * Gets the data service operation.
    * @return the service operation run for data records
    */
    public ExposedServiceOperation getDataServiceOperation() {
        return _dataOp;
    }
    
    
    /**
     * Sets the data service operation.
    * @param op the service operation run for data records
    */
    public void setDataServiceOperation(ExposedServiceOperation op) {
        _dataOp = op;
    }

    public ExposedServiceOperation getHeaderServiceOperation() {
        return _headerOp;
    }

    public void setHeaderServiceOperation(ExposedServiceOperation headerOp) {
        this._headerOp = headerOp;
    }

    public ExposedServiceOperation getTrailerServiceOperation() {
        return _trailerOp;
    }

    public void setTrailerServiceOperation(ExposedServiceOperation trailerOp) {
        this._trailerOp = trailerOp;
    }
    
    public void setSkipHeader(boolean skipHeader) {
        _skipHeader = skipHeader;
    }
    
    public void setSkipTrailer(boolean skipTrailer) {
        _skipTrailer = skipTrailer;
    }

    
    /**
     * Wraps a service result with the source state of the incoming record and a link back to that
     * record.
     */
    class ServiceOperatorRecord implements SATRecord {
        private ArrayList<SATFlavor> _satFlavorsList;

        private Object[] _contents;
        
        private SATRecord _formerRecord;
        
        private SATSourceState _sourceState;
        
        ServiceOperatorRecord(Object[] contents, SATSourceState sourceState, SATRecord formerRecord, SATFlavor[] supportedFlavors) 
                        throws IllegalArgumentException{
            
            // The output record can only hold MOM or BASKET content.
            _satFlavorsList = new ArrayList<>();
            _satFlavorsList.add(SATFlavor.MOM);
            _satFlavorsList.add(SATFlavor.BASKET);
           
            // The supportedFlavors argument only has to share one flavor with MOM or BASKET; it is
            // not stored.
            if(!contentsFlavorsMatch(supportedFlavors)){
                throw new IllegalArgumentException("None of the flavors given for this SATRecord matches expected SATFlavors ");
            }
            _contents = contents;
            _formerRecord = formerRecord;
            _sourceState = sourceState;
            
        }
        
        private boolean contentsFlavorsMatch(SATFlavor[] flavors){
            boolean flavorsMatch = false;
            for(SATFlavor flav : flavors){
                if(_satFlavorsList.contains(flav))
                    flavorsMatch = true;
            }
            return flavorsMatch;
        }
        
        
        /**
         * Return an array of the SATFlavors supported by this record
         * @return Array of SATFlavors
         */
        public SATFlavor[] getSupportedFlavors() {
            // The reported flavor follows the stored contents: BASKET or MOM when such content is
            // held; otherwise it follows the current data performer, or with no data operation,
            // the operator's full list.
            if(getContent(SATFlavor.BASKET) != null){
                return new SATFlavor[] {SATFlavor.BASKET};
            }
            else if(getContent(SATFlavor.MOM) != null){
                return new SATFlavor[] { SATFlavor.MOM };
            }
            else if(_dataOp == null){
                return _supportedFlavs.toArray(new SATFlavor[_supportedFlavs.size()]);
            }
            else if(_dataOp.dgetPerformer() instanceof MessageBasketService){
                return new SATFlavor[] {SATFlavor.BASKET};
            }
            else{
                return new SATFlavor[] { SATFlavor.MOM };
            }
        }
        
        /**
         * Return a format of this record based on a particular supported SATFlavor.
         * @param satFlavor Format to return
         * @see SATFlavor
         */
        public Object getContent(SATFlavor satFlavor)
                throws IllegalArgumentException {
            // Returns the first matching item in the contents array, or null when none matches.
            if (SATFlavor.MOM.equals(satFlavor)) {
                for (Object obj : _contents) {
                    if (obj instanceof MomNode) {
                        return obj;
                    }
                }
            }
            else if (SATFlavor.BASKET.equals(satFlavor)) {
                for (Object obj : _contents) {
                    if (obj instanceof MomNodeBasket) {
                        return obj;
                    }
                }
            }
            else {
                // TEXT, BYTES and any other flavor are never available from an output record.
                throw new IllegalArgumentException("Contents of SATFlavor " + satFlavor
                    + " type is invalid or contents of this type have not been set.");
            }                
            return null; 
        }

       
        /**
         * This method returns information about the state of the source.  
         * The SATSourceState can have functions to check if the SATRecord
         * is the last SATRecord to be produced by this SATSource,
         * if it was the first (like if it was a header record), or 
         * get the record number (like a line number, or a block number)
         * @return SATSourceState containing relevant information
         */
        public SATSourceState getSourceState() {
            return _sourceState;
        }
        
        /**
         * Get the former record
         * @return the SATRecord formerly used by a previous operation
         *  to create the current one.  
         */
        public SATRecord getFormerRecord(){
            return _formerRecord;
        }

    }

}
