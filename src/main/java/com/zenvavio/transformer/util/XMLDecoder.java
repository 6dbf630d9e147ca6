/*
 * Feeds XML to a stack of DecoderClient handlers, either by SAX-parsing text, bytes, streams and
 * transform sources, or by walking a DOM tree and issuing the same callbacks. Each run starts with
 * initDecode and pushes a RootElementChecker, which checks the root element's name and hands
 * control to the caller's client. From then on, startElement asks the client on top of the stack
 * for a handler for each element and pushes it, and endElement pops it and notifies both it and
 * its parent. Text between tags is buffered with a non-whitespace flag, and prefix mappings
 * declared before an element go onto a namespace context stack when that element starts. Parsing
 * can stop early by throwing AllDone, which is swallowed whether it arrives bare or wrapped in a
 * SAXException.
 */
package com.zenvavio.transformer.util;

import com.ellaria.translator.decoder.DecoderClient;
import com.ellaria.translator.decoder.DefaultXMLDecoderClient;
import com.zenvavio.transformer.configfiles.TransformerEnv;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class XMLDecoder extends DefaultHandler {
	/**
	 * Text gathered since the last start or end tag, or null if none arrived; reset at every
	 * element boundary, so an empty element's endElement receives null.
	 */
	private StringBuilder _chars = null;
	/**
	 * Set once any buffered character is not whitespace; reset together with _chars.
	 */
	private boolean _nonWhitespace;
	/**
	 * Top is the handler of the current element and the bottom is always the RootElementChecker
	 * during a run.
	 */
	private Stack<DecoderClient> _clientStack = null;
	private SAXParser _saxParser = null;
	private Locator _locator = null;
	private NamespaceContextStack _namespaceContextStack;
	/**
	 * Mappings reported by startPrefixMapping for the element about to start; pushed even when
	 * null so every push in startElement has a pop in endElement.
	 */
	private NamespaceBindings _bindingsForNextElement;

	public static final int NAMESPACE_AWARE = 1;
	public static final int WITHOUT_NAMESPACE_SUPPORT = 2;
	
	public XMLDecoder() throws ParserConfigurationException, SAXException {
		this(WITHOUT_NAMESPACE_SUPPORT);
	}
	
	public XMLDecoder(int namespaceAwareness) throws ParserConfigurationException, SAXException {
		// Only an exact match with NAMESPACE_AWARE asks for a namespace-aware parser; any other
		// value gives one without namespace support.
		_saxParser = TransformerEnv.getSaxParser(namespaceAwareness == NAMESPACE_AWARE);
	}
	
	public void decode(String rootElement, DecoderClient client, String xmlString)
		throws SAXException, IOException
	{
		Reader reader = new StringReader(xmlString);
		InputSource is = new InputSource(reader);
		decode(rootElement, client, is);
	}

	public synchronized void decode(String rootElement,  DecoderClient client, InputStream input)
		throws SAXException, IOException
	{
		InputSource source = new InputSource(input);
		decode(rootElement, client, source);
	}
	
	public synchronized void decode(String rootElement, DecoderClient client, Source transformSource)
		throws SAXException, IOException
	{
		// Stays null for DOMSource and unknown types, which are dispatched after this chain.
		InputSource source = null;
		if (transformSource instanceof StreamSource) {
			// Optimize for StreamSource
			StreamSource ss = (StreamSource)transformSource;

			// A reader takes priority; the byte stream is used only when no reader is set, and a
			// StreamSource with neither is rejected.
			Reader r = ss.getReader();
			if (r != null) {
				source = new InputSource(r);
			} else {
				InputStream stream = ss.getInputStream();
				if (stream != null) {
					source = new InputSource(stream);
				} else {
					throw new IllegalStateException("StreamSource not initialized.");
				}
			}
		} else if (transformSource instanceof SAXSource) {
			source = SAXSource.sourceToInputSource(transformSource);
		}

		if (source != null) {
			decode(rootElement, client, source);
			return;
		} else if (transformSource instanceof DOMSource) {
			// A DOM node is replayed through the SAX callbacks rather than parsed.
			decode(rootElement, client, ((DOMSource)transformSource).getNode());
		} else {
			throw new UnsupportedOperationException("Source type not supported.");
		}		
	}
	
	public synchronized void decode(String rootElement, DecoderClient client, InputSource source)
			throws SAXException, IOException
	{
		// Clears text, flags and namespace state left by any earlier run on this instance.
		initDecode();

		// The checker's startElement returns the caller's client for the root, so the client
		// becomes the root's handler and gets newChild with the checker as its parent.
		_clientStack.push(
			new RootElementChecker(rootElement, client));
		try {
			_saxParser.parse(source, this);
		} catch (AllDone ad) {
			// all done
		} catch (SAXException se) {
			// Some parsers wrap exceptions thrown from handlers, so AllDone is recognised both
			// bare and as the wrapped cause.
			if (!(se.getException() instanceof AllDone)) {
				throw se;
			}
		}
		_clientStack.clear();
		_clientStack = null;
	}

	private void initDecode() {
		_chars = null;
		_nonWhitespace = false;
		_namespaceContextStack = new NamespaceContextStack();
		_bindingsForNextElement = null;

		_clientStack = new Stack<DecoderClient>();
	}

	public String getRootElement(String xmlString) throws SAXException {
		return getRootElement(xmlString.getBytes());
	}
	
	public String getRootElement(byte[] bytes) throws SAXException {
		try {
			return getRootElement(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			// A byte array stream does no real I/O, so the checked exception is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
	
	public synchronized String getRootElement(InputStream input) throws SAXException, IOException {
		InputSource source = new InputSource(input);
		return getRootElement(source);
	}

	public synchronized String getRootElement(InputSource source) throws SAXException, IOException {
		initDecode();

		// The finder throws AllDone at the first element, so parsing stops right after the root's
		// start tag.
		RootElementFinder f = new RootElementFinder();
		_clientStack.push(f);
		
		try {
			_saxParser.parse(source, this);
		} catch (AllDone ad) {
			return f._rootElement;
		} catch (SAXException se) {
			if (se.getException() instanceof AllDone) {
				return f._rootElement; 
			}
			throw se;
		}		
		
		// Reached only if the parse ends without reporting any element, in which case the result
		// is null.
		return f._rootElement;
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
		throws SAXException
	{
		// Makes the mappings declared on this element visible before any client sees it.
		_namespaceContextStack.push(_bindingsForNextElement);
		_bindingsForNextElement = null;
		
		DecoderClient parent = _clientStack.peek();
		// Non-whitespace text before this child goes to the parent as mixed content;
		// whitespace-only indentation is dropped. For "<a> x <b/></a>", a's handler gets " x "
		// before b starts.
		if (_nonWhitespace) {
			parent.mixedContent(this, _chars);
		}
		_chars = null;
		_nonWhitespace = false;
		
		DecoderClient child = parent.startElement(this, namespaceURI, localName, qName, atts);
		if (child == null) {
			throw new SAXParseException("No handler for element "+qName, _locator);
		}
		
		// A client may return itself to handle nested elements; it then gets no newChild or
		// endChild, yet is pushed again so pops still balance.
		if (child != parent) {
			child.newChild(this, parent, namespaceURI, localName, qName, atts);
		}
		_clientStack.push(child);		
	}

	/**
	 * The parser may split one run of text over several calls, so chunks are appended.
	 */
	public void characters(char[] buf, int offset, int len) throws SAXException {
		if (_chars == null) {
			_chars = new StringBuilder();
		}
		if (!_nonWhitespace) {
			int bound = offset + len;
			// Scanning stops at the first non-whitespace character, and later chunks are not
			// scanned once the flag is set.
			for (int i = offset; i < bound && !_nonWhitespace; i++) {
				_nonWhitespace |= !Character.isWhitespace(buf[i]);
			}
		}
		_chars.append(buf, offset, len);
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		_namespaceContextStack.pop();
		DecoderClient child = _clientStack.pop();
		// For "<a>hi</a>" the text is "hi"; for an element with children it is only the text after
		// the last child's end tag.
		child.endElement(this, namespaceURI, localName, qName, _chars);
		
		// After the root's handler is popped, the checker is still below it, so peek never finds
		// an empty stack.
		DecoderClient parent = _clientStack.peek();
		if (child != parent) {
			parent.endChild(this, child, namespaceURI, localName, qName, _chars);
		}
		_chars = null;
		_nonWhitespace = false;
	}

	/**
	 * All three severities are rethrown, so even a warning ends the parse.
	 */
	public void warning(SAXParseException exception) throws SAXParseException {
		throw exception;
	}

	public void error(SAXParseException exception) throws SAXException {
		throw exception;
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		throw exception;
	}
	
	public void setDocumentLocator(Locator locator) {
		_locator = locator;
	}
	
	public Locator getDocumentLocator() {
		return _locator;
	}
	
	/**
	 * Meaningful inside client callbacks, before the flag is reset at the element boundary.
	 */
	public boolean hasNonWhitespace() {
		return _nonWhitespace;
	}
	
	public boolean isParserNamespaceAware() {
		return _saxParser.isNamespaceAware();
	}
	
	public NamespaceContext getCumulativeNamespaceContext() {
		return _namespaceContextStack;
	}
	
	/**
	 * Returns the entry pushed by the innermost startElement, which was null when that element
	 * declared no prefixes.
	 */
	public NamespaceBindings getCurrentElementBindings() {
		return (NamespaceBindings)_namespaceContextStack.peek();
	}

	/**
	 * Called before the element's startElement; several declarations on one element collect into
	 * one bindings object.
	 */
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		if (_bindingsForNextElement == null) {
			_bindingsForNextElement = new NamespaceBindings();
		}
		_bindingsForNextElement.add(prefix, uri);
	}

	/**
	 * Mappings are discarded with their element by the pop in endElement.
	 */
	public void endPrefixMapping(String prefix) throws SAXException {}
	
	class RootElementChecker extends DefaultXMLDecoderClient
	{
		private String _rootElement;
		private DecoderClient _client;
		
		RootElementChecker(String rootElement, DecoderClient client)
		{
			_rootElement = rootElement;
			_client = client;
		}
		
		public DecoderClient startElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXParseException {

			if (_rootElement != null) {
				// Without namespace support the qualified name must match; with it only the local
				// name. A root "<p:order>" checked against "order" passes a namespace-aware parser
				// but fails otherwise. A null expected name skips the check.
				if ((!_saxParser.isNamespaceAware() && !qName.equals(_rootElement))
						|| (_saxParser.isNamespaceAware() && !localName.equals(_rootElement)))
				throw new SAXParseException("XML representation does not have the correct root element - must be "+_rootElement, _locator);
			}
			
			return _client;
		}
	}

	class RootElementFinder extends DefaultXMLDecoderClient
	{
		private String _rootElement;
		
		public DecoderClient startElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXParseException 
		{
			if (_saxParser.isNamespaceAware()) {
				_rootElement = localName;				
			} else {
				_rootElement = qName;
			}
			// Stops parsing once the name is captured.
			throw new AllDone();
		}
	}
	
	/**
	 * Unchecked so it can leave SAX callbacks whose signatures allow only SAXException.
	 */
	public static class AllDone extends RuntimeException {
		
	}
	
	public static InputSource inputSourceFromString(String s) {
		Reader r = new StringReader(s);
		return new InputSource(r);
	}
	
	public static InputSource inputSourceFromBytes(byte[] b) {
		InputStream stream = new ByteArrayInputStream(b);
		return new InputSource(stream);
	}
	
	public static InputSource inputSourceFromStream(InputStream stream) {
		return new InputSource(stream);
	}
	
	public static InputSource inputSourceFromTransformSource(Source tfmSource) {
		if (tfmSource instanceof StreamSource) {
			StreamSource src = (StreamSource)tfmSource;
			// Only the byte stream is used here; a StreamSource holding just a reader gets the
			// exception.
			InputStream in = src.getInputStream();
			if (in != null)
				return XMLDecoder.inputSourceFromStream(in);
			throw new UnsupportedOperationException("StreamSource is not an InputSource");
					
		} else if (tfmSource instanceof SAXSource) {
			return SAXSource.sourceToInputSource(tfmSource);
		}
		
		throw new UnsupportedOperationException("Unsupported source type "+tfmSource.getClass());
	}

	/**
	 * The DOM walk never sets a locator, so parse exceptions raised here carry whatever locator an
	 * earlier parse left, or null.
	 */
	public void decode(String rootElement, DecoderClient client, Node domNode)
			throws SAXException
	{
		initDecode();

		_clientStack.push(
				new RootElementChecker(rootElement, client));
			try {
				decodeOneNode(domNode);
			} catch (AllDone ad) {
				// all done
			} catch (SAXException se) {
				if (!(se.getException() instanceof AllDone)) {
					throw se;
				}
			}
			_clientStack.clear();
			_clientStack = null;
	}

	private void decodeOneNode(Node domNode) throws SAXException {
		switch (domNode.getNodeType()) {
		case Node.ELEMENT_NODE:
			decodeDomElement((Element)domNode);
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			String text = domNode.getNodeValue();
			// Routed through characters so whitespace tracking matches the parsed path.
			characters(text.toCharArray(), 0, text.length());
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
		case Node.COMMENT_NODE:
			break;
		case Node.DOCUMENT_FRAGMENT_NODE:
		case Node.DOCUMENT_NODE:
			// Only the first element child is decoded; leading comments, processing instructions,
			// doctype or text nodes are skipped.
			Node first = domNode.getFirstChild();
			while (first != null && first.getNodeType() != Node.ELEMENT_NODE) {
				first = first.getNextSibling();
			}
			// With no element child, first is null and decodeDomElement throws
			// IllegalArgumentException.
			decodeDomElement((Element)first);
			break;
		case Node.ENTITY_REFERENCE_NODE:
			// The children of an entity reference are decoded in its place.
			for (Node child = domNode.getFirstChild(); child != null; child = child.getNextSibling()) {
				decodeOneNode(child);
			}
			break;
		default:
			throw new UnsupportedOperationException("Unknown DOM Node Type");
		}
	}

	private void decodeDomElement(Element element) throws SAXException {
		if (element == null) {
			throw new IllegalArgumentException("Not possible to decode a null element");
		}

		NamedNodeMap domAtts = element.getAttributes();
		List<String> prefixesAndNamespaces = extractNamespacesFromAttributes(domAtts);
		Attributes normalAtts;
		if (prefixesAndNamespaces == null) {
			// With no declarations present, the DOM map is wrapped directly instead of copied.
			normalAtts =  new AttsFromDom(domAtts);
		} else {
			int i = 0;
			while (i < prefixesAndNamespaces.size()) {
				// The list holds prefix and URI pairs, and i advances twice per call: ["",
				// "urn:a", "p", "urn:b"] makes two mappings, which the startElement below then
				// pushes.
				startPrefixMapping(prefixesAndNamespaces.get(i++), prefixesAndNamespaces.get(i++));
			}
			normalAtts = extractNormalAttsFromAttributes(domAtts);
		}
		
		String ns = element.getNamespaceURI();
		// DOM reports no namespace as null, while SAX callbacks use the empty string; getLocalName
		// is null for nodes built without namespace support.
		if (ns == null) ns = "";
		String localName = element.getLocalName();
		if (localName == null) localName = "";
		String qName = element.getNodeName();
		
		// Start the element
		
		startElement(ns, localName, qName, normalAtts);
		
		// All child elements
		if (element.hasChildNodes()) {
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				decodeOneNode(child);
			}
		}
		endElement(ns, localName, qName);
		
		// Remove the namespaces we added
		if (prefixesAndNamespaces != null) {
			for (int i = 0; i < prefixesAndNamespaces.size(); i += 2) {
				endPrefixMapping(prefixesAndNamespaces.get(i));
			}
		}
	}

	private List<String> extractNamespacesFromAttributes(NamedNodeMap domAtts) {
		List<String> l = null;
		int attCount = domAtts.getLength();
		for (int i = 0; i < attCount; i++) {
			Node node = domAtts.item(i);
			// Namespace-aware DOM puts xmlns declarations in this reserved namespace.
			if ("http://www.w3.org/2000/xmlns/".equals(node.getNamespaceURI())) {
				// Sized for the largest possible count, two entries per attribute.
				if (l == null) l = new ArrayList<String>(attCount*2);
				String prefix = node.getLocalName();
				// A default declaration "xmlns" has local name "xmlns" and maps to the empty
				// prefix; "xmlns:p" has local name "p".
				if ("xmlns".equals(prefix)) {
					prefix = "";
				}
				l.add(prefix);
				l.add(node.getNodeValue());
				
			}
		}
		return l;
	}
	
	private Attributes extractNormalAttsFromAttributes(NamedNodeMap domAtts) {
		AttributesImpl normalAtts = new AttributesImpl();
		int attCount = domAtts.getLength();
		for (int i = 0; i < attCount; i++) {
			Node node = domAtts.item(i);
			if (!"http://www.w3.org/2000/xmlns/".equals(node.getNamespaceURI())) {
				String uri = node.getNamespaceURI();
				if (uri == null) uri = "";
				// The attribute type is unknown from DOM, so null is passed.
				normalAtts.addAttribute(uri, node.getLocalName(), node.getNodeName(), null, node.getNodeValue());
				
			}
		}
		return normalAtts;
	}
	
	/**
	 * Read-only Attributes view that reads the DOM map on each indexed call.
	 */
	private static class AttsFromDom implements Attributes {
		private final NamedNodeMap nnm;
		
		AttsFromDom(NamedNodeMap nnm) {
			this.nnm = nnm;
		}

		public int getLength() {
			return nnm.getLength();
		}
		
		public String getURI(int index) {
			String uri = nnm.item(index).getNamespaceURI();
			if (uri == null) uri = "";
			return uri;
		}
		
		public String getLocalName(int index) {
			return nnm.item(index).getLocalName();
		}

		public String getQName(int index) {
			return nnm.item(index).getNodeName();
		}

		public String getType(int index) {
			return null;
		}

		public String getValue(int index) {
			return nnm.item(index).getNodeValue();
		}

		public int getIndex(String uri, String localName) {
			return 0;
		}

		public int getIndex(String qName) {
			return 0;
		}

		public String getType(String uri, String localName) {
			return null;
		}

		public String getType(String qName) {
			return null;
		}

		public String getValue(String uri, String localName) {
			return null;
		}

		public String getValue(String qName) {
			return null;
		}
	}
}
