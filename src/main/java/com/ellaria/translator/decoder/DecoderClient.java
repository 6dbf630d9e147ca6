package com.ellaria.translator.decoder;

import com.zenvavio.transformer.util.XMLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Interface for classes which want to be notified of the elements encountered
 * when parsing an XML document using an {@link XMLDecoder} instance.
 *
 * @see XMLDecoder
 */
public interface DecoderClient {

    /**
     * The XML parser notifies the client of encountered elements through sequences of calls to this method.
     * @param dec This is the {@link XMLDecoder} instance which called this method.
     * @param namespaceURI This is the namespace URI to which this element belongs (see the <a target=_top
     * href="http://www.w3.org/TR/REC-xml-names/">Namespaces in XML</a> specification for an introduction to namespaces).
     * @param localName This is the local name of this element.
     * @param qName This is the qualified name of this element. This is usually the lexical form of the element name.
     * @param atts These are the attributes associated with this element, represented using the SAX {@link Attributes} interface.
     *
     * @return This method should return the client interested in further elements within the scope of this element.
     * Conventionally it will return {@code this}, but it may return a dedicated client object if further element processing
     * should be delegated to another client. In this instance the call will subsequently receive a call to {@link
     * #newChild} with this client passed as a parameter so that it can redirect other calls as necessary.
     *
     * @exception SAXException This exception may be thrown if an error occurs during subsequent notification by the
     * parser of the existence of the element.
     */
    DecoderClient startElement(XMLDecoder dec, String namespaceURI, String localName, String qName, Attributes atts) throws SAXException;

    /**
     * Since each element may be processed by a different {@code DecoderClient} object, this notification gives the subsequent client
     * chance to do any parser initiation for this client.
     * @param dec This is the {@link XMLDecoder} instance which called this method.
     * @param parent This is the {@code DecoderClient} instance on which {@link #startElement} was called to instantiate this client.
     * @param namespaceURI This is the namespace URI to which this element belongs (see the <a target=_top
     * href="http://www.w3.org/TR/REC-xml-names/">Namespaces in XML</a> specification for an introduction to namespaces).
     * @param localName This is the local name of this element.
     * @param qName This is the qualified name of this element. This is usually the lexical form of the element name.
     * @param atts These are the attributes associated with this element, represented using the SAX {@link Attributes} interface.
     *
     * @exception SAXException This exception may be thrown by the method implementation, but would need to be detected by an
     * overriding method before propagating up to the level of {@link #startElement} to have any effect.
     */
    void newChild(XMLDecoder dec, DecoderClient parent, String namespaceURI, String localName, String qName, Attributes atts) throws SAXException;

    /**
     * Here the {@code DecoderClient} object is notified of the end of the element. For example, for `&lt;element&gt;Hello
     * World!&lt;/element&gt;` the method would be passed the characters `Hello World!`.
     * @param dec This is the {@link XMLDecoder} instance which called this method.
     * @param namespaceURI This is the namespace URI to which this element belongs (see the <a target=_top
     * href="http://www.w3.org/TR/REC-xml-names/">Namespaces in XML</a> specification for an introduction to namespaces).
     * @param localName This is the local name of this element.
     * @param qName This is the qualified name of this element. This is usually the lexical form of the element name.
     * @param chars This contains a character sequence representing the total content of the element.
     *
     * @exception SAXException This exception may be thrown if an error occurs during parsing of the characters in the
     * content of the element.
     */
    void endElement(XMLDecoder dec, String namespaceURI, String localName, String qName, CharSequence chars) throws SAXException;

    /**
     * This method is called when the end of a child element which has been delegated to another {@code DecoderClient}
     * object is encountered.
     * @param dec This is the {@link XMLDecoder} instance which called this method.
     * @param child This is the {@code DecoderClient} instance which had been called on behalf of the child element.
     * @param namespaceURI This is the namespace URI to which this element belongs (see the <a target=_top
     * href="http://www.w3.org/TR/REC-xml-names/">Namespaces in XML</a> specification for an introduction to namespaces).
     * @param localName This is the local name of this element.
     * @param qName This is the qualified name of this element. This is usually the lexical form of the element name.
     * @param chars This contains a character sequence representing the total content of the child element which has ended.
     *
     * @exception SAXException This exception may be thrown if an error occurs during parsing of the characters in the
     * content of the element.
     */
    void endChild(XMLDecoder dec, DecoderClient child, String namespaceURI, String localName, String qName, CharSequence chars) throws SAXException;

    /**
     * The method is used for mixed element content, where streams of characters alternate with embedded elements.
     * @param dec This is the {@link XMLDecoder} instance which called this method.
     * @param chars This contains the generated character stream.
     *
     * @exception SAXException This exception may be thrown if an error occurs during parsing of the characters in the
     * content of the element.
     */
    void mixedContent(XMLDecoder dec, CharSequence chars) throws SAXException;
}
