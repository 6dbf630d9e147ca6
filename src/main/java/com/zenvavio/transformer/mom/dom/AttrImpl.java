/*
 * A read-only DOM attribute node. Its name, value, owner element, ID status and specified flag
 * come from the shared DomWrapper. Once setSpoofProperties has run, the name and value come from
 * the two fields stored here instead. Setting the value throws.
 */
package com.zenvavio.transformer.mom.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AttrImpl extends NodeImpl implements Attr {

	/**
	 * Qualified name reported by getNodeName, but only after setSpoofProperties has marked this
	 * attribute as a spoof.
	 */
	private String _spoofQName;
	/**
	 * Value reported by getNodeValue and getValue under the same spoof condition.
	 */
	private String _spoofValue;
	
	public AttrImpl( DomWrapper dw ){
		super.storeMum( dw );
	}

	@Override
	public short getNodeType() {
		return Node.ATTRIBUTE_NODE;
	}

	@Override
	public String getNodeName() {
		if( isSpoof() ) {
			return _spoofQName;
		}else {
			return super.getNodeName();
		}
	}

	@Override
	public String getNodeValue() {
		if( isSpoof() ) {
			return _spoofValue;
		}else {
			return super.getNodeValue();
		}
	}

	@Override
	public Node getParentNode() {
		// By DOM rule an attribute has no parent, so this does not ask the wrapper; the element is
		// reached through getOwnerElement instead.
		return null;
	}
	
	@Override
	public NamedNodeMap getAttributes() {
		return null;
	}
	
	@Override
	public boolean hasAttributes() {
		return false;
	}

	
	//i_attr-specific
	//---------------
	@Override
	public String getName() {
		return getNodeName();
	}

	@Override
	public boolean getSpecified() {
		return _dw.isAttributeValueExplicit( this );
	}

	@Override
	public String getValue() {
		return getNodeValue();
	}

	@Override
	public Element getOwnerElement() {
		return _dw.getOwnerElement( this );
	}
	
	@Override
	public boolean isId() {
		return _dw.isId( this );
	}

	//i_Some writes not allowed
	//------------
	@Override
	public void setValue(final String value) throws DOMException {
		throw new UnsupportedOperationException( NodeImpl.NO_UPDATES );
	}

	//	i_Implementation details
	//	------------------------
	
	void setSpoofProperties( final String qname, final String value ) {
		// The flag is set first because getNodeName and getNodeValue check isSpoof before reading
		// these fields. Storing only the fields would change nothing.
		setSpoof();
		_spoofQName = qname;
		_spoofValue = value;
	}

}
