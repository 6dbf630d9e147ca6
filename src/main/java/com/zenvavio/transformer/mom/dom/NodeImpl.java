/*
 * Common base for the read-only DOM nodes. Most property, navigation, namespace, comparison and
 * user-data calls are forwarded to the DomWrapper stored by storeMum, with this node passed so the
 * wrapper can answer for it. Subclasses fix the node type and override answers that are constant
 * for their kind. Mutating calls throw UnsupportedOperationException with NO_UPDATES, and
 * compareDocumentPosition throws with NO_POSITION. Package methods hold a child index and a spoof
 * flag, plus a user-data map that is created lazily.
 */
package com.zenvavio.transformer.mom.dom;

import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

public abstract class NodeImpl implements Node {

	
	/**
	 * Message for every refused write in this class and its subclasses.
	 */
	static final String NO_UPDATES = "Updates to the DOM are currently unsupported";
	static final String NOT_SUPPORTED = "This DOM action is currently unsupported";
	/**
	 * Used only by compareDocumentPosition.
	 */
	private static final String NO_POSITION = "This DOM not in document order";
	
	/**
	 * Package-visible so subclasses can delegate directly to it.
	 */
	DomWrapper _dw;
	/**
	 * Position among siblings, set through setMyIndexAsChild; starts at 0.
	 */
	private int _myIndex = 0;
	/**
	 * Once set by setSpoof it is never cleared here.
	 */
	private boolean _spoof = false;
	/**
	 * Created lazily by the first setSpoofUserData or getSpoofUserdata call.
	 */
	private HashMap<String, Object> _spoofUserdata;
	
	private static final String VERSION = "3.0";
	private static final String FEATURE_CORE = "Core";
	

	
	//i_Pure Abstract Property methods
	//---------------------------------

	@Override
	public abstract short getNodeType();

	
	//	i_Property methods
	//	------------------
		
	@Override
	public String getNodeName() {
		return _dw.getNodeName( this );
	}

	@Override
	public String getNodeValue() throws DOMException {
		return _dw.getNodeValue( this );
	}

	@Override
	public Node getParentNode() {
		return _dw.getParentNode( this );
	}

	@Override
	public NodeList getChildNodes() {
		return _dw.getChildNodes( this );
	}

	@Override
	public Node getFirstChild() {
		// The boolean picks the end: true for the first child, false for the last.
		return _dw.getFirstOrLastChild( this, true );
	}

	@Override
	public Node getLastChild() {
		return _dw.getFirstOrLastChild( this, false );
	}

	@Override
	public Node getPreviousSibling() {
		// The boolean picks the direction: true for the next sibling, false for the previous.
		return _dw.getNextOrPreviousSibling( this, false );
	}

	@Override
	public Node getNextSibling() {
		return _dw.getNextOrPreviousSibling( this, true );
	}

	@Override
	public NamedNodeMap getAttributes() {
		return _dw.getAttributes( this );
	}

	@Override
	public Document getOwnerDocument() {
		// The wrapper itself serves as the owner Document of every node that holds it.
		return _dw;
	}

	
	//	i_Actions
	//	---------
	
	@Override
	public boolean hasChildNodes() {
		return _dw.hasChildNodes( this );
	}

	
	
	
	//	i_Unsupported or no operations
	//	------------------------------
	
	//i_Nothing to normalize
	@Override
	public void normalize() {
	}

	//i_Only the Core 3.0 feature is reported, with an optional leading "+"
	@Override
	public boolean isSupported( 
			String feature,
			final String version) {
		
		// A leading "+" is dropped before comparing. The feature name is then compared ignoring
		// case and the version exactly. So "+core" with "3.0" is supported, while "Core" with
		// "2.0" or "3" is not.
		if( feature.startsWith( "+" ) )
			feature = feature.substring( 1 );
		
		return (	( 0==FEATURE_CORE.compareToIgnoreCase( feature ) ) &&
					( 0==VERSION.compareTo( version ) ) );
	}

	@Override
	public Object getFeature(	final String feature, 
								final String version ) {
		// The wrapper is handed back as the feature object.
		return isSupported( feature, version ) ? _dw : null;
	}

	@Override
	public String getLocalName() {
		return _dw.getLocalName( this );
	}
	
	@Override
	public boolean hasAttributes() {
		return _dw.hasAttributes( this );
	}
	
	
	@Override
	public String getNamespaceURI() {
		return _dw.getNamespaceURI( this );
	}
	
	@Override
	public String getPrefix() {
		return _dw.getPrefix( this );
	}
	
	@Override
	public String getBaseURI() {
		return null;
	}

	@Override
	public String getTextContent() throws DOMException {
		return _dw.getTextContent( this );
	}

	@Override
	public boolean isSameNode(	final Node other ) {
		// The wrapper receives the other node first and this node second.
		return _dw.isSameNode( other, this );
	}

	// i_Namespace related methods
	//---------------------------
	@Override
	public String lookupPrefix(	final String namespaceURI ) {
		return _dw.lookupPrefix( namespaceURI, this );
	}

	@Override
	public boolean isDefaultNamespace(	final String namespaceURI ) {
		return _dw.isDefaultNamespace( namespaceURI, this );
	}

	@Override
	public String lookupNamespaceURI( final String prefix ) {
		return _dw.lookupNamespaceURI( prefix, this );
	}

	@Override
	public boolean isEqualNode(	final Node arg ) {
		return _dw.isEqualNode( arg, this );
	}

	@Override
	public Object getUserData( final String key ) {
		return _dw.getUserData( key, this );
	}

	@Override
	public Object setUserData(	final String key, 
								final Object data, 
								final UserDataHandler handler ) {
		// Only the key, data and this node reach the wrapper; the handler argument is not passed
		// on.
		return _dw.setUserData( key, data, this );
	}

	//	i_Not Writable currently
	//	------------------------
	
	@Override
	public void setNodeValue(	final String nodeValue ) throws DOMException {	
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Node insertBefore(	final Node newChild, 
								final Node refChild ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Node replaceChild(	final Node newChild, 
								final Node oldChild ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Node removeChild(	final Node oldChild ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Node appendChild( final Node newChild ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Node cloneNode( final boolean deep ) {
		throw new UnsupportedOperationException( NO_UPDATES );
	}



	@Override
	public void setPrefix(	final String prefix ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	
	//	i_Not supported
	//	---------------
	
	@Override
	public short compareDocumentPosition( final Node other ) throws DOMException {
		throw new UnsupportedOperationException( NO_POSITION );
	}

	
	@Override
	public void setTextContent(	final String textContent ) throws DOMException {	
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	
	
	// i_Implementation tack-ons
	// -------------------------
	public TypeInfo getSchemaTypeInfo(){
		// Builds a new TypeInfo on each call. It reports no type name or namespace and answers
		// false to every derivation check.
		return new MyTypeInfo();
	}

	private class MyTypeInfo implements TypeInfo{

		@Override
		public String getTypeName() {
			return null;
		}

		@Override
		public String getTypeNamespace() {
			return null;
		}

		@Override
		public boolean isDerivedFrom(	final String typeNamespaceArg, 
										final String typeNameArg, 
										final int derivationMethod ) {
			return false;
		}
	}
		
	
	//	i_Package methods
	//	-----------------
	
	void storeMum( final DomWrapper dw ){
		// Called from each subclass constructor. Until then every delegating getter has no wrapper
		// to ask.
		_dw = dw;
	}

	int getMyIndexAsChild(){
		return _myIndex;
	}

	void setMyIndexAsChild( final int index ){
		_myIndex = index;
	}

	void setSpoof() {
		_spoof = true;
	}

	boolean isSpoof() {
		return _spoof;
	}

	Object setSpoofUserData(	final String key, 
								final Object value  ){
		if( null==_spoofUserdata )
			_spoofUserdata = new HashMap<>();
		// The old value is read before the put so it can be returned, as Map.put does. null means
		// either no entry or a stored null.
		final Object o = getSpoofUserdata( key );
		_spoofUserdata.put( key, value );
		return o;
	}

	Object getSpoofUserdata(	final String key ){
		// The map is created even on a read, so the field is non-null after any spoof user-data
		// call.
		if( null==_spoofUserdata )
			_spoofUserdata = new HashMap<>();
		return _spoofUserdata.get( key );
	}


	

	@Override
	public String toString(){
		// Goes through the overridable getters, so a spoof attribute prints its spoof name and
		// value.
		return "[" + getNodeName() + ": " + getNodeValue() + "]";
	}
}
