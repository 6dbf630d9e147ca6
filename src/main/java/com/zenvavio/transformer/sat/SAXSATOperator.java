package com.zenvavio.transformer.sat;

import com.ellaria.translator.decoder.DecoderClient;

/**
 * An interface for SATOperators that can take their input as SAX events.
 *
 * getDecoderClient supplies the DecoderClient that accepts the SAX events and
 * builds the incoming message from them.  createSATRecord wraps the message
 * built by that DecoderClient in a SATRecord so it can be passed on through
 * the process method.
 *
 * For an example, see the SAXSATServiceOperator.
 *
 * @see SATOperator
 * @see SATRecord
 *
 */
public interface SAXSATOperator extends SATOperator {

    /**
     * Each call returns a new DecoderClient from the service.
     */
    DecoderClient getDecoderClient();

    /**
     * Wraps the message built by the given client in a SATRecord carrying the given state.
     */
    SATRecord createSATRecord(DecoderClient client, SATSourceState state);

}
