package com.ellaria.translator.decoder;

import com.zenvavio.transformer.util.XMLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A simplified {@link DecoderClient} implementation to serve as a default implementation of a client for an {@link XMLDecoder} object.
 * All the methods just return without performing any actions. Clients may want to override a selection of these methods only.
 *
 * @see DecoderClient
 */
public class DefaultXMLDecoderClient implements DecoderClient {

    /**
     * Returns itself, so every nested element is handled by this same client unless a subclass
     * delegates.
     */
    public DecoderClient startElement(XMLDecoder dec, String namespaceURI, String localName,
                                      String qName, Attributes atts) throws SAXException {
        return this;
    }

    public void newChild(XMLDecoder dec, DecoderClient parent, String namespaceURI, String localName,
                         String qName, Attributes atts) throws SAXException {
    }

    public void endElement(XMLDecoder dec, String namespaceURI, String localName,
                           String qName, CharSequence chars) throws SAXException {

    }

    public void endChild(XMLDecoder dec, DecoderClient child, String namespaceURI,
                         String localName, String qName, CharSequence chars) throws SAXException {

    }

    public void mixedContent(XMLDecoder dec, CharSequence chars) throws SAXException {

    }

    /**
     * Returns the name unchanged; subclasses may override it to adjust names.
     */
    public String getValidName(String name) {
        return name;
    }
}
