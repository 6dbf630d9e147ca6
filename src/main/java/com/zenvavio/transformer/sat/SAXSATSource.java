/*
 * Splits one XML document into records by element path and hands each record to the operator
 * registered for that path. provide() parses the input with a namespace-aware decoder and feeds
 * its events to an inner decoder client, which keeps a stack of open element names. When a start
 * tag's path matches a map key that has an operator, that operator's decoder client takes over the
 * element's content. Each matched record is held back until the next matching element starts or
 * the document ends, so the shared XMLSourceState can flag the final record as last before it is
 * processed.
 */
package com.zenvavio.transformer.sat;

import com.ellaria.translator.decoder.DecoderClient;
import com.ellaria.translator.decoder.DefaultXMLDecoderClient;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.util.XMLDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** SAXSATSource 
 * will extract subsections of messages and call their appropriate child tbean 
 *   */
public class SAXSATSource implements SATSource
{
    private static final SATFlavor [] SUPPORTED_FLAVORS = { SATFlavor.MOM, SATFlavor.BASKET, SATFlavor.BYTES,
                                                            SATFlavor.TEXT };

    /**
     * Keys are element paths in the three forms described at elementInterestsMe; a key mapped to
     * null is matched but never routed to an operator.
     */
    private final Map<String, SAXSATOperator> _map;

    private InputSource _source;
    private SATExceptionHandler _operationExHandler;
    private SATExceptionHandler _resultExHandler;
    private RuntimeContext _runtimeContext;

    public SAXSATSource(Map<String, SAXSATOperator> map)
    {
        _map = map;
    }

    public SATFlavor[] getSupportedFlavors()
    {
        return SUPPORTED_FLAVORS;
    }

    /**
     * Records are routed through the path map rather than one client, so a client cannot be set
     * and getClient returns null.
     */
    public void setClient(SATOperator satOperator) throws IllegalArgumentException
    {
        throw new UnsupportedOperationException();
    }

    public SATOperator getClient()
    {
        return null;
    }

    public void setOperationExceptionHandler(SATExceptionHandler satExHandler)
    {
        _operationExHandler = satExHandler;
    }

    public SATExceptionHandler getOperationExceptionHandler()
    {
        return _operationExHandler;
    }

    public void setResultExceptionHandler(SATExceptionHandler satExHandler)
    {
        _resultExHandler = satExHandler;
    }

    public SATExceptionHandler getResultExceptionHandler()
    {
        return _resultExHandler;
    }

    public void setRuntimeContext(RuntimeContext context)
    {
        _runtimeContext = context;
    }

    public RuntimeContext getRuntimeContext()
    {
        return _runtimeContext;
    }

    public void setInputSource(InputSource source)
    {
        _source = source;
    }

    public void setInputSource(InputStream stream)
    {
        _source = new InputSource(stream);
    }

    public void provide() throws SATException
    {
        // A fresh client per call means the name stack, the pending record and the record
        // numbering all start over on each provide.
        SATXMLDecoderClient client = new SATXMLDecoderClient();
        XMLDecoder decoder = TransformerEnv.getXMLDecoder(XMLDecoder.NAMESPACE_AWARE);
        
        try
        {
            // completeFinalResult must follow decode so that the record still pending at the end
            // of the document is processed with the last-message flag set.
            decoder.decode(null, client, _source);
            client.completeFinalResult();
        }
        catch (SAXParseException e)
        {
            int line = e.getLineNumber();
           
            String message;
            if (line > 1)
            {
                message = e.getMessage() + " at line " + line;
            }
            else
            {
                message = e.getMessage();
            }
            
            throw new SATSourceException(message, e);
        }
        catch (SAXException | IOException e)
        {
            // This also receives operator failures, which processAnyPendingResult wraps in
            // SAXException so they can pass through the parser.
            throw new SATSourceException(e.getMessage(), e);
        }
        // Every pushed name must have been popped by a matching end event; a leftover name means
        // start and end events fell out of step.
        if (!client._list.isEmpty())
        {
            throw new IllegalStateException("The list of seen elements has not been cleared down");
        }
    }

    private class SATXMLDecoderClient extends DefaultXMLDecoderClient
    {
        /**
         * Together with _pendingName this describes the one record waiting to be processed;
         * endChild sets both and processAnyPendingResult consumes them.
         */
        private DecoderClient _lastClient;
        private final XMLSourceState _state;
        private String _pendingName;
        /**
         * Local names of the open elements, outermost first; its joined form is the path matched
         * against map keys.
         */
        private final ArrayList<String> _list = new ArrayList<String>();

        SATXMLDecoderClient()
        {
            _state = new XMLSourceState(SAXSATSource.this);
        }

        @Override
        public DecoderClient startElement(XMLDecoder decoder, final String namespaceURI,
                final String localName, final String qName, final Attributes attributes)
                throws SAXException
        {
            // The name is pushed before matching so the current element is the last step of the
            // path, e.g. <orders><order> gives /orders/order.
            _list.add(localName);
            String key =elementInterestsMe();
            if (key != null)
            {   
                SAXSATOperator sso = _map.get(key);
                if (sso != null)
                {
                    // The previous record is flushed before the counter moves on, so it is
                    // processed under its own number: when the second matched element starts,
                    // record 1 is processed and then the count becomes 2.
                    processAnyPendingResult();
                    _state.incrementRecordNumber();
                    _state.setDocumentLocator(decoder.getDocumentLocator());
                    return sso.getDecoderClient();
                }
            }
            // Unmatched elements stay with this client, which keeps tracking their names.
            return this;
        }

        @Override
        public void newChild(XMLDecoder decoder, DecoderClient parent, final String namespaceURI,
                final String localName, final String qName, final Attributes attributes)
                throws SAXException
        {
            // The stack must be empty here; it is seeded with this name, otherwise an
            // IllegalStateException is thrown.
            if (_list.isEmpty())
            {
                _list.add(localName);
            }
            else
            {
                throw new IllegalStateException("The list of seen elements already has something in it before the start");
            }
        }
        
        @Override
        public void endChild(XMLDecoder decoder, DecoderClient child, final String namespaceURI,
                final String localName, final String qName, final CharSequence chars)
                throws SAXException
        {
            // The ending element's name is still on the stack, so this matches the same path
            // startElement matched; the child is only remembered here and is processed at the next
            // matching start or at the end of the document.
            String key = elementInterestsMe();
            if (key!=null)
            {
                _lastClient = child;
                _pendingName = key;
            }
            // The last entry with an equal name is dropped, so repeated names along a path keep the
            // list in step with the real nesting.
            removeLastName(localName);
        }

        @Override
        public void endElement(XMLDecoder decoder, final String namespaceURI,
                final String localName, final String qName, final CharSequence chars)
                throws SAXException
        {
            removeLastName(localName);
        }

        private void removeLastName(String name)
        {
            int index = _list.lastIndexOf(name);
            if (index >= 0)
            {
                _list.remove(index);
            }
        }
        

        public void completeFinalResult() throws SAXException
        {
            // The shared state is marked last before the flush, so only the final record sees
            // isLastMessage as true.
            _state.setLastMessage(true);
            processAnyPendingResult();
        }
        

        /**
         * Keys are tried in the map's iteration order and the first match wins. A key starting
         * with "/" must equal the whole path ("/orders/order" matches only [orders, order]);
         * another key containing "/" matches as a suffix ("order/item" matches
         * "/orders/order/item"); a plain name matches the innermost element only.
         */
        protected String elementInterestsMe()
        {
            String currentName= getNameFromList();
            Set<String> keys = _map.keySet();
            for(String key: keys)
            {
                if(key.startsWith("/"))
                {
                    if(key.equals(currentName))
                    {
                        return key;
                    }
                }
                else if(key.contains("/"))
                {
                    if(currentName.endsWith(key))
                    {
                        return key;
                    }
                }
                else
                {
                    String last = _list.get(_list.size()-1);
                    if(last.equals(key))
                    {
                        return key;
                    }
                }
            }
            return null;
        }    

        protected String getNameFromList()
        {
            // One "/" goes before each name, e.g. [orders, order] becomes "/orders/order"; an
            // empty stack gives an empty string.
            StringBuilder sb = new StringBuilder();
            for (String s : _list)
            {
                sb.append("/");
                sb.append(s);
            }
            return sb.toString();
        }

        protected void processAnyPendingResult() throws SAXException
        {
            if (_lastClient != null)
            {
                try
                {
                    if (_map.containsKey(_pendingName))
                    {
                        SAXSATOperator op = _map.get(_pendingName);
                        if (op != null)
                        {
                            // The record is built from the child client that decoded the element,
                            // together with the shared state whose record number and last flag are
                            // current at this moment.
                            SATRecord rec = op.createSATRecord(_lastClient, _state);
                            SATOperatorWithHandlers handler;
                            handler = new SATOperatorWithHandlers(op);
                            if (_resultExHandler!=null)
                            {
                                handler.setResultExceptionHandler(_resultExHandler);
                            }
                            if (_operationExHandler != null)
                            {
                                handler.setOperationExceptionHandler(_operationExHandler);
                            }
                            handler.processWithHandlers(rec);
                        }
                    }
                }
                catch (SATException e)
                {
                    // The pending key is cleared whether processing succeeds or fails, and the
                    // SATException is wrapped so that it reaches provide() through the SAX
                    // decoder.
                    _pendingName = null;
                    throw new SAXException(e);
                }
                _pendingName = null;
            }
        }
    }
}
