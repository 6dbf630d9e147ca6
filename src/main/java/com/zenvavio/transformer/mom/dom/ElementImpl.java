/*
 * A read-only DOM element. Its name and attributes come from the DomWrapper given at construction.
 * Each attribute lookup fetches the wrapper's NamedNodeMap for this element and looks the name up
 * there. The string getters and the has-checks are built on those lookups. Every attribute and ID
 * setter throws UnsupportedOperationException.
 */
package com.zenvavio.transformer.mom.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElementImpl extends NodeImpl implements Element {


	public ElementImpl( final DomWrapper dw ) {
		// Stores the wrapper that every inherited getter and the attribute lookups here delegate
		// to.
		super.storeMum( dw );
	}

	//	i_from Node
	//			
	@Override
	public short getNodeType() {
		return Node.ELEMENT_NODE;
	}

	@Override
	public String getNodeValue() {	//Always null
		// By DOM rule an element's value is null, so this overrides NodeImpl, which would ask the
		// wrapper.
		return null;
	}
	
	//	i_Element methods
	//				
	@Override
	public String getTagName() {
		// The tag name is the node name answered by the wrapper.
		return getNodeName();
	}

	@Override
	public String getAttribute(final String name) {
		final Attr a = getAttributeNode( name );
		// A missing attribute gives null here, not the empty string, and hasAttribute depends on
		// that.
		return (null==a) ? null : a.getNodeValue();
	}

	@Override
	public Attr getAttributeNode(	final String name ) {
		final NamedNodeMap nnm = _dw.getAttributes( this );
		// The map entry is cast to Attr, so the wrapper's map must hold Attr nodes. A missing name
		// gives null, which casts without error.
		final Node n = nnm.getNamedItem( name );
		return (Attr) n;
	}

	@Override
	public NodeList getElementsByTagName(	final String name ) {
		return null;
	}

	@Override
	public String getAttributeNS(	final String namespaceURI, 
									final String localName ) throws DOMException{
		final Attr a = getAttributeNodeNS( namespaceURI, localName );
		// Same null-for-missing rule as getAttribute, keyed by namespace and local name.
		return (null==a) ? null : a.getNodeValue();
	}

	@Override
	public Attr getAttributeNodeNS(	final String namespaceURI, 
									final String localName ) throws DOMException {
		final NamedNodeMap nnm = _dw.getAttributes( this );
		// Namespace form of the lookup; the same Attr cast applies.
		final Node n = nnm.getNamedItemNS( namespaceURI, localName );
		return (Attr) n;
	}

	@Override
	public boolean hasAttribute( final String name ) {
		// Presence is judged by a non-null value, so an attribute whose value the wrapper reports
		// as null counts as absent.
		return null!=getAttribute( name );
	}

	@Override
	public boolean hasAttributeNS(	final String namespaceURI, 
									final String localName ) throws DOMException {
		// Namespace form of the same presence test.
		return null!=getAttributeNS( namespaceURI, localName );
	}

	@Override
	public NodeList getElementsByTagNameNS(	final String namespaceURI, 
											final String localName ) throws DOMException {
		throw new UnsupportedOperationException( NOT_SUPPORTED );
	}
	
	
	//i_writey-type DOM methods
	//-------------------------
	@Override
	public void setAttribute(	final String name, 
								final String value ) throws DOMException {
		// Every writer from here through setIdAttributeNode throws with NO_UPDATES.
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public void removeAttribute( final String name ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Attr setAttributeNode( final Attr newAttr ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Attr removeAttributeNode( final Attr oldAttr ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public void setAttributeNS( final String namespaceURI, 
								final String qualifiedName, 
								final String value ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public void removeAttributeNS( 	final String namespaceURI, 
									final String localName ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Attr setAttributeNodeNS( final Attr newAttr ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}


	@Override
	public void setIdAttribute( final String name, final boolean isId ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public void setIdAttributeNS( 	final String namespaceURI, 
									final String localName, 
									final boolean isId ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public void setIdAttributeNode( final Attr idAttr, final boolean isId ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}
	
	

}
