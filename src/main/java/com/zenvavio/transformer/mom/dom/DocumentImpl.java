/*
 * Base for a read-only DOM Document. It reports fixed document-level answers: name "#document",
 * XML version 1.0, no doctype, encoding or URI. The root element is left to subclasses. Every
 * create, import, adopt, rename and setter call throws UnsupportedOperationException. Three inner
 * helpers are built lazily on first request and then reused: a DOMImplementation that refuses to
 * create anything, a read-only DOMConfiguration, and a parameter list. The configuration uses that
 * list both to list parameter names and to look up values.
 */
package com.zenvavio.transformer.mom.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/*
 * Read-only DOM document behaviour. Subclasses supply the document element.
 */
public abstract class DocumentImpl extends NodeImpl implements Document {

	/**
	 * Created on the first getImplementation call and returned again after that.
	 */
	private MyDomImplementation _di;
	/**
	 * Created on the first getDomConfig call and returned again after that.
	 */
	private MyDomConfiguration _dc;
	/**
	 * Shared by getParameter and getParameterNames; whichever runs first creates it.
	 */
	private MyParamList _pl;
	private static final String DOCUMENT = "#document";
	
	//i_Scalar properties
	//-------------------
	@Override
	public String getNodeName() {
		return DOCUMENT;
	}

	@Override
	public short getNodeType() {
		return Node.DOCUMENT_NODE;
	}

	@Override
	public String getNodeValue() {
		return null;
	}

    @Override
	public Node getParentNode() {
		return null;
	}
    
	@Override
	public NamedNodeMap getAttributes() {
		return null;
	}
    
	@Override
	public Document getOwnerDocument() {
		// A document has no owner document by DOM rule. This overrides NodeImpl, which would
		// return the wrapper.
		return null;
	}

	@Override
	public String getNamespaceURI() {
		return null;
	}

	@Override
	public String getPrefix() {
		return null;
	}

	@Override
	public String getLocalName() {
		return null;
	}
	
	@Override
	public boolean hasAttributes() {
		return false;
	}

	@Override
	public String getTextContent() {
		// By DOM rule a Document's text content is null, so the wrapper is not asked.
		return null;
	}
	
	
	//i_doc-specific
	//--------------
	@Override
	public DocumentType getDoctype() {
		return null;	//we have no doctype info
	}

	@Override
	public DOMImplementation getImplementation() {
		if( null==_di )
			_di = new MyDomImplementation();
		return _di;
	}

	@Override
	public abstract Element getDocumentElement();

	@Override
	public Element getElementById(	final String elementId ) {
		return null;
	}

	@Override
	public String getInputEncoding() {
		return null;
	}

	@Override
	public String getXmlEncoding() {
		return null;
	}

	@Override
	public boolean getXmlStandalone() {
		return false;
	}

	@Override
	public String getXmlVersion() {
		// Constant, because setXmlVersion throws instead of storing a new version.
		return "1.0";
	}

	@Override
	public boolean getStrictErrorChecking() {
		// Constant, because setStrictErrorChecking throws.
		return true;
	}

	@Override
	public String getDocumentURI()
	{
		return null;
	}
	
	@Override
	public DOMConfiguration getDomConfig() {
		if( null==_dc )
			_dc = new MyDomConfiguration();
		return _dc;
	}

	// i_From Document
	//--------
	@Override
	public void normalizeDocument() {
		// Empty
	}


	
	
	//i_Unsupported
	//-------------
	@Override
	public NodeList getElementsByTagName(	final String tagname ) {
		// Throws instead of returning an empty list, so a caller cannot mistake this for finding
		// no elements.
		throw new UnsupportedOperationException( NOT_SUPPORTED );
	}

	@Override
	public NodeList getElementsByTagNameNS(	final String namespaceURI, 
											final String localName ) {
		throw new UnsupportedOperationException( NOT_SUPPORTED );
	}
	
	//i_Write operations
	//------------------
	// Not allowed
	//
	@Override
	public Element createElement(	final String tagName ) throws DOMException {
		// Every factory method from here through createAttributeNS throws with NO_UPDATES, so no
		// new node can be made through this document.
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public DocumentFragment createDocumentFragment() {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Text createTextNode(	final String data ) {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Comment createComment(	final String data ) {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public CDATASection createCDATASection(	final String data ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public ProcessingInstruction createProcessingInstruction( final String target, 
															  final String data) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Attr createAttribute(	final String name ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public EntityReference createEntityReference( final String name ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Node importNode(	final Node importedNode, 
							final boolean deep ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Element createElementNS( final String namespaceURI, 
									final String qualifiedName ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Attr createAttributeNS(	final String namespaceURI, 
									final String qualifiedName ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}




	//i_Write-type operations
	//-----------------------
	@Override
	public Node adoptNode(final Node source) throws DOMException {
		throw new UnsupportedOperationException(NO_UPDATES);
	}

	@Override
	public void setXmlStandalone(final boolean xmlStandalone) throws DOMException
	{
		throw new UnsupportedOperationException(NO_UPDATES);
	}

	@Override
	public void setXmlVersion(final String xmlVersion) throws DOMException
	{
		throw new UnsupportedOperationException(NO_UPDATES);
	}

	@Override
	public void setStrictErrorChecking(final boolean strictErrorChecking)
	{
		throw new UnsupportedOperationException(NO_UPDATES);
	}

	@Override
	public void setDocumentURI(final String documentURI)
	{
		throw new UnsupportedOperationException(NO_UPDATES);
	}

	@Override
	public Node renameNode( 
			final Node n, 
			final String namespaceURI,
			final String qualifiedName )
			throws DOMException {

		throw new UnsupportedOperationException(NO_UPDATES);
	}

	
	
	//	i_Implementation details
	//	------------------------
	
	private class MyDomImplementation implements DOMImplementation{

		/**
		 * Goes to the inherited isSupported, so only "Core" (optionally "+Core") at version "3.0"
		 * answers true.
		 */
		@Override
		public boolean hasFeature(	final String feature, 
									final String version ) {
			return isSupported( feature, version );
		}

		@Override
		public DocumentType createDocumentType( final String qualifiedName, 
												final String publicId, 
												final String systemId ) throws DOMException {
			throw new UnsupportedOperationException( NO_UPDATES );
		}

		@Override
		public Document createDocument( final String namespaceURI, 
										final String qualifiedName, 
										final DocumentType doctype) throws DOMException {
			throw new UnsupportedOperationException( NO_UPDATES );
		}

		@Override
		public Object getFeature(	final String feature, 
									final String version ) {
			// Uses the enclosing document's getFeature, which gives the wrapper held in NodeImpl
			// for a supported feature and null otherwise.
			return DocumentImpl.this.getFeature( feature, version );
		}
		
	}

	/**
	 * Read-only configuration: canSetParameter always answers false and setParameter throws, while
	 * getParameter reads fixed values from MyParamList.
	 */
	private class MyDomConfiguration implements DOMConfiguration{

		@Override
		public void setParameter(	final String name, 
									final Object value ) throws DOMException {
			throw new UnsupportedOperationException( NO_UPDATES );
		}

		@Override
		public Object getParameter(final String name) throws DOMException {
			//Validate parameter name
			//-----------------------
			if( null==_pl )
				_pl = new MyParamList();
			// An unknown name comes back as the _badParam sentinel, compared by identity, so it
			// can be told apart from a known parameter whose value is null, such as error-handler.
			// For example, "Comments" matches case-insensitively and returns true. "foo" returns
			// the sentinel and raises NOT_FOUND_ERR.
			final Object o = _pl.getObjectByName( name );
			if( o==_pl._badParam )
				throw new DOMException( DOMException.NOT_FOUND_ERR, "Parameter " + name + " not found" );
			return o;
		}

		@Override
		public boolean canSetParameter(	final String name, 
										final Object value ) {
			return false;
		}

		@Override
		public DOMStringList getParameterNames() {
			if( null==_pl )
				_pl = new MyParamList();
			// The parameter list is itself the DOMStringList of supported names.
			return _pl;
		}
				
	}
	
	
	/**
	 * Maps each configuration parameter name to its fixed value through two parallel arrays. Index
	 * i of _cfParam pairs with index i of _cfObject, so an entry added to one must go into the
	 * other at the same position.
	 */
	private class MyParamList implements DOMStringList{

		//canonical-form
		//cdata-sections
		//check-character-normalization
		//comments
		//datatype-normalization
		//element-content-whitespace
		//entities
		//error-handler
		//infoset
		//namespaces
		//namespace-declarations
		//normalize-characters
		//schema-location
		//schema-type
		//split-cdata-sections
		//validate
		//validate-if-schema
		//well-formed
		
		public Object _badParam = new Object();
		
		private final String[] _cfParam = {
				"canonical-form",
				"cdata-sections",
				"check-character-normalization",
				"comments",
				"datatype-normalization",
				"element-content-whitespace",
				"entities",
				"error-handler",
				"infoset",
				"namespaces",
				"namespace-declarations",
				"normalize-characters",
				"schema-location",
				"schema-type",
				"split-cdata-sections",
				"validate",
				"validate-if-schema",
				"well-formed"
		};
		
		/**
		 * Booleans are autoboxed. A null entry is a known parameter with no value, which
		 * getParameter returns as null rather than reporting it as not found.
		 */
		private final Object[] _cfObject = {
				false,	//canonical-form 
				true,	//cdata-sections
				false,	//check-character-normalization
				true,	//comments
				false,	//datatype-normalization
				true,	//element-content-whitespace
				true,	//entities
				null,	//error-handler
				false,	//infoset
				true,	//namespaces
				true,	//namespace-declarations
				false,	//normalize-characters
				null,	//schema-location
				null,	//schema-type
				true,	//split-cdata-sections
				false,	//validate
				false,	//validate-if-schema
				true,	//well-formed
		};

		@Override
		public String item(final int index) {
			// Negative or too-large indexes give null instead of an exception.
			if( (index<0) || (index>=_cfParam.length) )
				return null;
			else
				return _cfParam[ index ];
		}

		@Override
		public int getLength() {
			return _cfParam.length;
		}

		@Override
		public boolean contains( final String s ) {
			// find returns -1 when there is no match, so any index from 0 upward means present.
			return 0 <= find( s );
		}

		Object getObjectByName( final String name ) {
			final int ix = find( name );
			// The sentinel is returned rather than null because some real values are null.
			return 0<=ix ? _cfObject[ ix ] : _badParam;
		}

		private int find( final String name ) {
			for( int i=0; i < _cfParam.length; i++ ) {
				// compareToIgnoreCase makes lookup case-insensitive, so "WELL-FORMED" finds index
				// 17 and "validate" finds index 15.
				if( _cfParam[ i ].compareToIgnoreCase( name ) == 0 )
					return i;
			}
			return -1;
		}
		
	}
}
