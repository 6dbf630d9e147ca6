/*
 * Stores the text decoded from an XML document in the source's runtime context as a user object
 * under the name given at construction. A decoder is driven with the client from getDecoderClient,
 * which keeps the characters of each ended element. createSATRecord then wraps that text, with the
 * source state, in a TextSATRecord. process reads the text back, puts it into the RuntimeContext
 * of the record's source, and passes a new record holding the same text to the result handler, if
 * one is set.
 */
package com.zenvavio.transformer.sat;

import com.ellaria.translator.decoder.DecoderClient;
import com.ellaria.translator.decoder.DefaultXMLDecoderClient;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.util.XMLDecoder;

import org.xml.sax.SAXException;

/**
 * Basic SAXSATOperator that sets the content of an XML document into a Global
 */
public class GlobalSAXSATOperator implements SAXSATOperator {
    private String _globalName;
    private final static SATFlavor[] SUPPORTED_FLAVOR = new SATFlavor[]{SATFlavor.TEXT};
    private SATOperator _resultHandler;

    public GlobalSAXSATOperator(String globalName) {
        _globalName = globalName;
    }

    /** @see SAXSATOperator#getDecoderClient() */
    @Override
    public DecoderClient getDecoderClient() {
        // A new client is built on each call, so separate decodes never share one _result.
        return new GlobalDecoderClient();
    }

    /** @see SAXSATOperator#createSATRecord(DecoderClient, SATSourceState) */
    @Override
    public SATRecord createSATRecord(DecoderClient client, SATSourceState state) {
        // Only a client made by getDecoderClient carries a result to read; any other client is
        // rejected.
        if (client instanceof GlobalDecoderClient) {
            GlobalDecoderClient c = (GlobalDecoderClient) client;
            String res = c.getResult();
            return new TextSATRecord(res, state);
        } else {
            throw new IllegalArgumentException("This method was called with the wrong type of DecoderClient");
        }
    }

    /** @see SATOperator#process(SATRecord)  */
    @Override
    public void process(SATRecord result) throws SATOperationException, SATResultException {
        SATSourceState state = result.getSourceState();
        SATSource source = state.getSource();
        SATFlavor[] flavs = result.getSupportedFlavors();

        if (source != null && flavs != null) {
            // Only the first supported flavor is checked; a record whose first flavor is not TEXT
            // produces neither a global nor output, and no exception.
            if (flavs[0] == SATFlavor.TEXT) {
                String content = (String) result.getContent(SATFlavor.TEXT);

                // Set the global
                RuntimeContext rc = source.getRuntimeContext();
                // The key is _globalName, so every record processed by this operator writes to the
                // same user object.
                rc.putUserObject(_globalName, content);

                if (_resultHandler != null) {
                    // The forwarded record keeps the incoming source state, so first and last
                    // message flags reach the next operator.
                    TextSATRecord satOut = new TextSATRecord(content, state);
                    _resultHandler.process(satOut);
                }
            }
        } else {
            throw new IllegalArgumentException("Input SAT record cannot be processed");
        }
    }

    /** @see SATOperator#setResultHandler(SATOperator) */
    @Override
    public void setResultHandler(SATOperator handler) {
        _resultHandler = handler;
    }

    /**
     * @see SAXSATOperator#getSupportedFlavors()
     */
    @Override
    public SATFlavor[] getSupportedFlavors() {
        return SUPPORTED_FLAVOR;
    }

    /**
     * DecoderClient that should return a TEXT field
     */
    private class GlobalDecoderClient extends DefaultXMLDecoderClient {
        private String _result;

        public String getResult() {
            return _result;
        }

        @Override
        public void endElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, CharSequence chars) throws SAXException {
            // Each ended element overwrites the stored text, so after a decode it holds the
            // characters of the last element ended, or null if none ended.
            _result = chars.toString();
        }
    }

    /**
     * Default SATRecord for this class
     */
    private class TextSATRecord implements SATRecord {
        private String _text;
        private SATSourceState _state;

        private TextSATRecord(String txt, SATSourceState state) {
            _text = txt;
            _state = state;
        }

        /** @see SATRecord#getSupportedFlavors() */
        @Override
        public SATFlavor[] getSupportedFlavors() {
            return SUPPORTED_FLAVOR;
        }

        /** @see SATRecord#getContent(SATFlavor)  */
        @Override
        public Object getContent(SATFlavor satFlavor) throws IllegalArgumentException {
            if (satFlavor == SATFlavor.TEXT) {
                return _text;
            } else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * @see SATRecord#getSourceState()
         */
        @Override
        public SATSourceState getSourceState() {
            return _state;
        }

        /**
         * @see SATRecord#getFormerRecord()
         */
        @Override
        public SATRecord getFormerRecord() {
            return null;
        }
    }
}
