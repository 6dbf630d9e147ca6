package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.util.XMLSerializer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigDecodableDecoder extends DefaultHandler {

	private StringBuffer       _chars;
	private boolean            _ignoreChars;
	private Stack<ConfigDecodable> _clientStack;
	private Stack<String>      _elementNameStack;
	private String             _rootElementName;
	private final SAXParser    _saxParser;
	private Locator            _locator;



	/**
	 * <P>
	 * Constructor
	 * </P>
	 *
	 * @param namespaceAware  whether the SAX parser should be namespace aware
	 * @throws ParserConfigurationException  if a SAX parser cannot be allocated for one reason or another
	 * @throws SAXException if a SAX parser cannot be allocated for one reason or another
	 */
	public ConfigDecodableDecoder (boolean namespaceAware) throws ParserConfigurationException, SAXException  {
		_saxParser = TransformerEnv.getSaxParser(namespaceAware);
	}


	/**
	 * <P>
	 * Decodes the given XML string, constructing an ConfigDecodable object tree as
	 * the initial ConfigDecodable object and all of its sub-objects' attributes are initialised
	 * from the XML.
	 * </P>
	 *
	 * @param rootElementName  the qName of the root element
	 * @param configDecodable  the initial object 
	 * @param xmlString  the XML string to decode
	 * @throws ConfigFileStructureException  if the XML is invalid
	 * @throws ConfigFileIOException  if a low-level problem occurs
	 */
	public synchronized void decode (String rootElementName, ConfigDecodable configDecodable, String xmlString) 
		throws ConfigFileStructureException, ConfigFileIOException {
		if (xmlString == null || xmlString.length() == 0) {
			throw new ConfigFileStructureException("Cannot decode null or empty string");
		}
		Reader reader = new StringReader(xmlString);
		InputSource is = new InputSource(reader);
		decode(rootElementName, configDecodable, is);
	}



	/**
	 * <P>
	 * Decodes the given input source, constructing an ConfigDecodable object tree as
	 * the initial ConfigDecodable object and all of its contained objects
	 * are initialised from the XML. The caller is responsible for closing
	 * the Reader when everything is finished with.
	 * </P>
	 * @param rootElementName  the qName of the root element
	 * @param configDecodable  the initial object 
	 * 
	 * @param is  the Reader that must supply XML
	 *
	 * @throws ConfigFileStructureException if the XML stream is invalid
	 * @throws ConfigFileIOException if a low-level I/O problem occurs
	 *
	 */
	public synchronized void decode (String rootElementName, ConfigDecodable configDecodable, InputSource is) 
		throws ConfigFileStructureException, ConfigFileIOException {

		// One decoder instance holds its parse state in fields, so a nested decode call on the
		// same instance, for example from a handler callback, is rejected instead of corrupting
		// the stacks.
		if (_clientStack != null) {
			throw new IllegalStateException("ConfigDecodableDecoder already in use - recursive calls not supported");
		}
		_clientStack = new Stack<>();
		_elementNameStack = new Stack<>();
		_clientStack.push(configDecodable);
		_rootElementName = rootElementName;
		_chars = null;
		// Character data outside element content is ignored until the first startElement.
		_ignoreChars = true;

		try {
			_saxParser.parse(is, this);
		} catch (SAXParseException spe) {
			// When the parse exception wraps a cause, that cause is reported. Only causes other
			// than the decoder's own field and structure exceptions are displayed, since those
			// already carry a readable message.
			Exception target = spe.getException();
			if (target == null) {
				target = spe;
			} else if (!(target instanceof ConfigFileStructureException) && !(target instanceof UnrecognisedFieldException) &&
               !(target instanceof IllegalFieldValue)) {
				TransformerEnv.displayException(target);
			}
			String message = target.getMessage();
			if (message == null) {
				message = target.getClass().getName();
			}
			StringBuilder sb = new StringBuilder(message);
			sb.append(" - Element path is '");
			// Builds the element path at the point of failure, for example "root/item/name".
			for (int i=0; i<_elementNameStack.size(); i++) {
				sb.append(_elementNameStack.get(i));
				if (i < _elementNameStack.size()-1) {
					sb.append('/');
				}
			}
			sb.append("'");
			sb.append(" document location is at or around line ");
			sb.append(spe.getLineNumber());
			throw new ConfigFileStructureException(sb.toString(), target);
		} catch (SAXException se) {
			Exception target = se.getException();
			if (target == null) {
				target = se;
			}
			throw new ConfigFileStructureException(se.getMessage(), target);
		} catch (IOException ioe) {
			throw new ConfigFileIOException(ioe);
		} finally {
			// Resetting the stack to null in all cases makes the decoder usable again after a
			// failed parse.
			_clientStack.clear();
			_clientStack = null;
		}
	}










	/**
	 * @see org.xml.sax.helpers.DefaultHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	@Override
	public void setDocumentLocator (Locator locator) {
		_locator = locator;
	}


	public Locator getDocumentLocator () {
		return _locator;
	}


	/**
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(String, String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement (String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		_elementNameStack.push(qName);

		assert !_clientStack.empty() : "ConfigObjectDecoder got startElement with no client handler";

		_chars = null;
		_ignoreChars = false;

		try {
			// At stack size one only the initial object is present, so this element must be the
			// root element; the object is pushed a second time so that endElement can tell the
			// root apart by the stack size.
			if (_clientStack.size() == 1) {
				ConfigDecodable rootObject = _clientStack.peek();
				synchronized (this) {
					if (!qName.equals(_rootElementName)) {
						makeException("XML representation does not have the correct root element - must be " + _rootElementName);
					}
				}
				rootObject.beginConstruction(this, null);
				populateAttributes(rootObject, atts);
				_clientStack.push(rootObject);
			} else {
				ConfigDecodable parent = _clientStack.peek();
				// A handler equal to the parent means the element is a simple field of the parent
				// whose text becomes a string value; a different handler is a child object that is
				// constructed and later attached.
				ConfigDecodable handler = parent.getHandler(qName);
				if (handler == null) {
					makeException("Unrecognised element " + qName);
				} else {
					if (handler != parent) {
						handler.beginConstruction(this, parent);
						populateAttributes(handler, atts);
					}
					_clientStack.push(handler);
				}
			}
		} catch (Exception e) {
			makeException(e);
		}
	}


	/**
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int,
	 *      int)
	 */
	@Override
	public void characters (char[] buf, 
			int offset, 
			int len) throws SAXException {
		if (_ignoreChars) {
			// do this to save memory
			return;
		}
		if (_chars == null) {
			_chars = new StringBuffer();
		}
		_chars.append(buf, offset, len);
	}


	/**
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement (String namespaceURI, String localName, String qName) throws SAXException {
		// pop the element that has just ended
		ConfigDecodable child = _clientStack.pop();
		// After the pop, a stack size of one means the root element has just closed.
		ConfigDecodable parent = _clientStack.peek();
		try {
			if (_clientStack.size() == 1) {
				// top ConfigDecodable object
				child.endConstruction(this, null);
			} else if (child != parent) {
				// The new element is not the same as
				// the parent - so we must be at a
				// sub-object level
				// child is finished - now make sure it is referenced from it parent
				child.endConstruction(this, parent);
				parent.setObjectValue(qName, child);
			} else {
				if (_chars != null) {
					parent.setStringValue(qName, _chars.toString());
				} else {
					// An empty element still sets the field, with an empty string rather than
					// null.
					parent.setStringValue(qName, "");
				}
			}
		} catch (Exception e) {
			makeException(e);
		}
		_chars = null;
		// Text between elements after a close tag is usually formatting whitespace, so it is
		// dropped until the next start tag.
		_ignoreChars = true;	// ignore whitespace
		_elementNameStack.pop();
	}






	/**
	 * @see org.xml.sax.helpers.DefaultHandler#warning(org.xml.sax.SAXParseException)
	 */
	@Override
	public void warning (SAXParseException ex) throws SAXParseException {
		// re-throw
		throw ex;
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
	 */
	@Override
	public void error (SAXParseException ex) throws SAXException {
		// re-throw
		throw ex;
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	@Override
	public void fatalError (SAXParseException ex) throws SAXException {
		// re-throw
		throw ex;
	}


	/**
	 * <P>
	 * Populates the object's attributes from the XML attributes collection. This method ignores
	 * namespace specific attributes.
	 * </P>
	 *
	 * @param target  the object to which attribute values are to be assigned
	 * @param atts  the candidate attributes
	 * @throws SAXParseException  for any kind of error 
	 */
	private void populateAttributes (ConfigDecodable target, Attributes atts) throws SAXParseException {
		int attCount = atts.getLength();

		for (int i=0; i<attCount; i++) {
			String qName = atts.getQName(i);
			// Namespace declarations and schema-instance attributes are skipped so they never
			// reach setStringValue.
			if (qName.startsWith("xmlns") || qName.startsWith("xsi")) {
				// ignore namespace specific attributes
			} else {
				try {
					target.setStringValue(qName, atts.getValue(i));
				} catch (Exception e) {
					makeException(e);
				}
			}
		}
	}




	/**
	 * <P>
	 * Unwraps the caught exception so that the client gets a sensible message:
	 * the cause is used if it is an Exception, otherwise the caught exception itself
	 * (unless it is already a SAXParseException).
	 * </P>
	 *
	 * @param caughtException the exception being handled
	 * @throws SAXParseException  always throws a SAXParseException
	 */
	private void makeException (Exception caughtException) throws SAXParseException {
		Throwable cause = caughtException.getCause();
		Exception originalException;
		if (cause instanceof Exception) {
			originalException = (Exception)cause;
		} else if (caughtException instanceof SAXParseException) {
			// An exception that is already a SAXParseException is not wrapped a second time; only
			// its message is carried over.
			originalException = null;
		} else {
			originalException = caughtException;
		}
		throw new SAXParseException(caughtException.getMessage(),
				getDocumentLocator(),
				originalException);
	}


	/**
	 * <P>
	 * Always throws a SAXParseException
	 * </P>
	 *
	 * @param message  the exception message
	 * @throws SAXParseException  always throws a SAXParseException
	 */
	private void makeException (String message) throws SAXParseException {
		throw new SAXParseException(message, getDocumentLocator());
	}


	/**
	 * <P>
	 * Clones a ConfigDecodable by writing it to XML and decoding the XML into a
	 * new instance created through its no-argument constructor.
	 * </P>
	 *
	 * @param original  the object to clone
	 * @return  the clone
	 */
	public static ConfigDecodable  cloneDecodable (ConfigDecodable original) {
		// The element name is arbitrary but must match in both the encode and decode steps.
		String rootElementName = "clone";

		try {
			String xmlString = writeXMLFragment(rootElementName, original, XMLSerializer.SERIALIZE_UNFORMATTED);
			// The clone needs a no-argument constructor, which may be private, since setAccessible
			// is applied.
			Constructor constructor = original.getClass().getDeclaredConstructor();
			constructor.setAccessible(true);
			ConfigDecodable clone = (ConfigDecodable)constructor.newInstance();
			TransformerEnv.getConfigDecodableDecoder().decode(rootElementName, clone, xmlString);
			return clone;
		} catch (Exception e) {
			throw new IllegalStateException("Unable to cloneDecodable", e);
		}

	}


	/**
	 * <P>
	 * Writes a ConfigDecodable as a stand-alone XML fragment.
	 * </P>
	 *
	 * @param rootElementName  the qName of the root element
	 * @param value  the object to write
	 * @param formatType  the XML format to use
	 * @return  the XML fragment
	 */
	public static String  writeXMLFragment (String rootElementName, ConfigDecodable value, short formatType) {
		try(StringWriter writer = new StringWriter();) {
			XMLSerializer sz = TransformerEnv.getXMLSerializer(formatType);
			sz.setOutputCharStream(writer);

			sz.startDocument();
			value.encodeAsXML(rootElementName, sz);
			sz.endDocument();

			// The serializer is returned only when writing succeeds; after an exception it is not
			// handed back.
			TransformerEnv.finishedWithXMLSerializer(sz);
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Unable to writeXMLFragment", e);
		}
	}

	public static class UnrecognisedFieldException extends IllegalArgumentException {

		public UnrecognisedFieldException(String message) {
			super(message);
		}

	}

	public static class IllegalFieldValue extends IllegalArgumentException {

		public IllegalFieldValue(String message) {
			super(message);
		}

	}

}
