package com.zenvavio.transformer.util;

import java.nio.charset.Charset;

import org.apache.xml.serialize.OutputFormat;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An extension of apache xml serializer utility class. This is primarily 
 * intended to abstract the output formatting of xml generated.
 */
public class XMLSerializer extends org.apache.xml.serialize.XMLSerializer {

	/**
	 * The formatType argument passed to the constructor.
	 */
	private final short formatType;
	/** Standard serialization: Not formatted, Xml decl included. */
	public static final short SERIALIZE_UNFORMATTED = 0;
	/** Standard serialization: Formatted, Xml decl included. */
	public static final short SERIALIZE_FORMATTED = 1;
	/** Formatted, with Xml decl omitted. */
	public static final short SERIALIZE_AS_FRAGMENT = 2;
	/** The user provides the initial OutputFormat object to be used. */
	public static final short SERIALIZE_AS_USER_SPECIFIED = 3;
	/** Not formatted, with Xml decl omitted. */
	public static final short SERIALIZE_AS_UNFORMATTED_FRAGMENT = 4;
	/** Formatted xml, for output without namespace prefixes. */
	public static final short SERIALIZE_FORMATTED_WITH_NO_PREFIX = 5;
	/** Unformatted xml, for output without namespace prefixes. */
	public static final short SERIALIZE_UNFORMATTED_WITH_NO_PREFIX = 6;

	private boolean debugFlag = false;

	public void setDebug(boolean expr){
		debugFlag = expr;
	}

	/**
	 * Create the appropriate OutputFormat object from the indicated
	 * {@code formatType} parameter and pass it to our superclass.
	 * <p>
	 * To choose pretty printing or standard XML.
     *
     * @param formatType one of the <code>SERIALIZE_*</code> constants of this class.
	 */
	public XMLSerializer(short formatType){
		super();

		this.formatType = formatType;

		// Indenting starts off; each case below sets the options its formatType needs.
		OutputFormat outputFormat = new OutputFormat("xml",null, false);

		switch (formatType) {
		case SERIALIZE_AS_FRAGMENT:
			outputFormat.setIndenting(true);
			outputFormat.setOmitXMLDeclaration(true);
			break;
		case SERIALIZE_FORMATTED:
			outputFormat.setIndenting(true);
			break;
		case SERIALIZE_UNFORMATTED:
			outputFormat.setIndenting(false);
			break;
		case SERIALIZE_AS_UNFORMATTED_FRAGMENT:
			outputFormat.setIndenting(false);
			outputFormat.setOmitXMLDeclaration(true);
			break;
		// This case and the next set the same options as their prefixed counterparts; prefix
		// handling is not set in this constructor.
		case SERIALIZE_FORMATTED_WITH_NO_PREFIX:
			outputFormat.setIndenting(true);
			break;
		case SERIALIZE_UNFORMATTED_WITH_NO_PREFIX:
			outputFormat.setIndenting(false);
			break;
		// The return skips setOutputFormat, so the serializer keeps the format given by the
		// no-argument superclass constructor, and the local outputFormat is dropped.
		case SERIALIZE_AS_USER_SPECIFIED:
			// We leave the OutputFormat initialized to its default
			// values, to be set, if required, by our caller.
			return;
		default:
			// Any value outside 0 to 6 stops construction.
			throw new IllegalArgumentException("Unrecognized formatType - "+formatType);
		}
		setOutputFormat(outputFormat);
	}

	/**
	 * Allow any encoding, not just the pre-registered ones. Underlying classes
	 * should ensure that their output is really something the client can
	 * understand.
	 */
	public void setEncoding(String encoding){
		// This needs a format to be set already; for SERIALIZE_AS_USER_SPECIFIED that is the
		// superclass default.
		_format.setAllowJavaNames(true);

		// An unknown or malformed name throws here, before the format encoding is changed.
		Charset cs = Charset.forName(encoding);
		_format.setEncoding(cs.displayName());  // Use the charset's display name
	}

	/**
	 * Create a standard unformatted serializer with xml declaration included.
	 */
	public XMLSerializer(){
		this(SERIALIZE_UNFORMATTED);
	}

	public short getFormatType(){
		return formatType;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String rawName, Attributes att)
			throws SAXException {
		// The superclass writes the element first, so debug output follows the serialized start
		// tag.
		super.startElement(namespaceURI, localName, rawName, att);
		if(this.debugFlag){
			System.out.println("Start Element "+rawName);
			// att is read only when debugging, so a null att fails only with debug on.
			for(int i=0;i<att.getLength();i++){
				System.out.println("\nAttribute " + i);
				System.out.println("Name " + att.getQName(i));
				System.out.println("Value " + att.getValue(i));
				System.out.println("Type " + att.getType(i));
			}
		}

	}

	@Override
	public void endElement(String elementName)
			throws SAXException {
		super.endElement(elementName);
		if(this.debugFlag){
			System.out.println("End Element "+elementName);
		}
	}

	@Override
	public String getPrefix(String namespaceURI) {
		return super.getPrefix(namespaceURI);
	}

	/*
	 * Handy AttributesImpl instance for elements <em>without</em>
	 * attributes.
	 */
	public static final Attributes EMPTY_ATTS = new AttributesImpl();
	/*
	 * Handy AttributesImpl instance for null valued elements.
	 */
	public static final Attributes NIL_VALUE_ATTS = new AttributesImpl();
	static {
	    ( (AttributesImpl) NIL_VALUE_ATTS ).addAttribute( null, null,
	                     "xsi:nil", "xs:boolean", "true" );
	}
	/*
	 * Handy AttributesImpl instance for XML Schema Instance (xsi)
	 * namespace definition attribute.
	 */
	public final static Attributes XMLNS_XSI_ATTS = new AttributesImpl();
	static {
		( (AttributesImpl) XMLNS_XSI_ATTS ).addAttribute( null, null,
			 "xmlns:xsi", "xsd:string", "http://www.w3.org/2001/XMLSchema-instance" );
	}

}
