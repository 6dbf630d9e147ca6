package com.zenvavio.transformer.sat;

import com.ellaria.translator.decoder.DecoderClient;
import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.serviceperformers.SingleMessageService;
import com.zenvavio.transformer.util.MomNodeProvidingXmlDecoderClient;

/**
 * A SAXSATServiceOperator passes MomNode records to a SingleMessageService
 * and hands the results on to its result handler.
 *
 * Only the MOM flavor is supported.
 * @see SingleMessageService
 * @see SATOperator
 */
public class SAXSATServiceOperator implements SAXSATOperator{
  private ExposedServiceOperation _operation;
  /** Client of the object. */
  private SATOperator _resultHandler;

  /**
   * Rejects any performer that is not a SingleMessageService, so the casts below always succeed.
   */
  public SAXSATServiceOperator(ExposedServiceOperation op){
    if (op.dgetPerformer() instanceof SingleMessageService) {
      _operation = op;
    } else {
      throw new IllegalArgumentException(
          "The Performer for the service must be a SingleMessageService");
    }
  }

  public DecoderClient getDecoderClient(){
    SingleMessageService sms = (SingleMessageService)_operation.dgetPerformer();
    return sms.makeDecoderClient();
  }

  public SATRecord createSATRecord(DecoderClient client, SATSourceState state){
    // Only clients that provide a MomNode can be turned into a record.
    if (client instanceof MomNodeProvidingXmlDecoderClient) {
      MomNode mn = ((MomNodeProvidingXmlDecoderClient)client).getMomNode();
      return new MomNodeSATRecord(mn, state);
    }
    throw new IllegalArgumentException(
        "This method was called with the wrong type of DecoderClient");
  }

  @Override
  public void process(SATRecord result) throws SATOperationException,
      SATResultException {
    SingleMessageService sms = (SingleMessageService)_operation.dgetPerformer();
    MomNode mn = null;
    SATSourceState state = result.getSourceState();
    SATSource source = state.getSource();
    SATFlavor[] flavs = result.getSupportedFlavors();
    // Records whose first flavor is not MOM are not processed, and mn stays null.
    if (flavs[0] == SATFlavor.MOM) {
      MomNode content = (MomNode)result.getContent(SATFlavor.MOM);
      try {
        if (source != null)
          mn = sms.performService(content, source.getRuntimeContext());
        else
          mn = sms.performService(content);        

      } catch (UnrecognizedMessageException e) {
        throw new SATOperationException(
            "Error Processing SATRecord: Error was " + e.getMessage(), e);
      } catch (MomNodeException e) {
        throw new SATOperationException(
            "Error Processing SATRecord: MomNode Exception occured.  Error was "
                + e.getFullReport(MomNodeException.SHOW_PATH), e);
      } catch (ActionException e) {
        throw new SATOperationException(
            "Error Processing SATRecord: ActionException occured  Error was "
                + e.getFullReport(), e);
      }
    }
    // Unlike SATServiceOperator, a null result is still forwarded, wrapped in a record.
    if (_resultHandler != null) {
      MomNodeSATRecord satOut = 
        new MomNodeSATRecord(mn,state);
      _resultHandler.process(satOut);
    }

  }

  /**
   * Shared array returned to every caller; it must not be modified.
   */
  private static final SATFlavor[] SUPPORTED_FLAVOR = { SATFlavor.MOM };

  private class MomNodeSATRecord implements SATRecord {
    private MomNode _mom;

    private SATSourceState _state;

    private MomNodeSATRecord(MomNode mom, SATSourceState state) {
      _mom = mom;
      _state = state;
    }

    /**
     * Return an array of the SATFlavors supported by this record
     * @return Array of SATFlavors
     */
    public SATFlavor[] getSupportedFlavors() {
      return SUPPORTED_FLAVOR;

    }
    public Object getContent(SATFlavor satFlavor)
        throws IllegalArgumentException {
      if (satFlavor == SATFlavor.MOM) { return _mom; }
      // Any flavor other than MOM is rejected.
      throw new IllegalArgumentException();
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
      return _state;
    }

    /**
     * Get the former record
     * @return always null, as this record is not derived from a former one.
     */
    public SATRecord getFormerRecord() {
      return null;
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
    return SUPPORTED_FLAVOR;
  }

}
