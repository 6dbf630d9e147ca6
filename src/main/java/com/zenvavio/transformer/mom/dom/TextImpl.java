/*
 * A read-only DOM text node named "#text". Its character data is the node value supplied by the
 * wrapper. getData, getWholeText and getTextContent all return that same value, and the length and
 * substrings are computed from it. Every edit method throws UnsupportedOperationException.
 */
package com.zenvavio.transformer.mom.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class TextImpl extends NodeImpl implements Text {
	
	private static final String TEXT = "#text";

	public TextImpl( DomWrapper dw ) {
		super.storeMum( dw );
	}

	@Override
	public String getNodeName() {
		return TEXT;
	}

	@Override
	public short getNodeType() {
		return Node.TEXT_NODE;
	}

	@Override
	public NamedNodeMap getAttributes() {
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
	public String getTextContent(){
		// Text content is the node value itself, not a walk over children.
		return getNodeValue();
	}

	//i_text-specific
	//---------------
	@Override
	public boolean isElementContentWhitespace() {
		// No whitespace classification is done, so this is always false.
		return false;
	}
	
	@Override
	public String getWholeText() {
		// Only this node's own value is used; adjacent text siblings are not joined.
		return this.getNodeValue();
	}

	@Override
	public String getData() throws DOMException {
		return getWholeText();
	}

	@Override
	public int getLength() {
		return getWholeText().length();
	}

	@Override
	public String substringData(	final int offset, 
									final int count ) throws DOMException {
		// An offset equal to the length is allowed and yields "". On "hello" (length 5), offset 6
		// or count -1 throws INDEX_SIZE_ERR.
		if( (count<0) || (offset<0) || (offset>getLength()) )
			throw new DOMException( DOMException.INDEX_SIZE_ERR, "Invalid offset = " + offset );
		//count may run past the end of the text; then the rest of the text is returned
		final int end = (count > getLength() - offset) ? getLength() : offset + count;
		// Comparing count with length minus offset avoids overflowing offset + count for very
		// large counts. On "hello": offset 1, count 10 gives end 5 and "ello"; offset 1, count 2
		// gives end 3 and "el".
		return getWholeText().substring( offset, end );
	}

	
	@Override
	public Text splitText(	final int offset ) throws DOMException {
		// Every edit method from here to the end throws with NO_UPDATES.
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public Text replaceWholeText( final String content ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public void appendData(	final String arg ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public void setData( final String data ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public void insertData( 	final int offset, 
								final String arg ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public void deleteData(	final int offset, 
							final int count ) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

	@Override
	public void replaceData( 	final int offset, 
								final int count, 
								final String arg) throws DOMException {
		throw new UnsupportedOperationException( NO_UPDATES );
	}

}
