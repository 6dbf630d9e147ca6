/*
 * Streaming XML upgrade that renames two elements and copies everything else unchanged.
 * startElement hands a FixedDefault or DefaultValueGenerator element to an inner client, which
 * writes its start and end tags under the new name. Every other element goes to the inherited
 * UpgradeClient handling. The inner client is built from the outer sz and scope, so the renamed
 * element is written to the same output as its siblings.
 */
package com.zenvavio.transformer.upgrade.release_2_4;

import com.ellaria.translator.decoder.DecoderClient;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeClient;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeScope;
import com.zenvavio.transformer.util.XMLDecoder;
import com.zenvavio.transformer.util.XMLSerializer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Renames FixedDefault to DefaultConstant and DefaultValueGenerator to
 * DefaultGenerator.
 *
 */
public class DefaultValue_client extends UpgradeClient {
	
	/**
	 * Matching uses only the SAX local name, so the namespace prefix plays no part. For example,
	 * an element with local name FixedDefault is re-emitted as DefaultConstant.
	 */
	@Override
	public DecoderClient startElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("FixedDefault")) {
			return new ChangeElementName_client(sz, scope, "DefaultConstant");
		}
		else if (localName.equals("DefaultValueGenerator")) {
			return new ChangeElementName_client(sz, scope, "DefaultGenerator");
		}
		else {
			return super.startElement(decoder, namespaceURI, localName, qName, atts);
		}
	}
	
	/**
	 * Just treat a contained element as if its beginning and ending tags had a new
	 * name
	 *
	 */
	class ChangeElementName_client extends UpgradeClient {
		/**
		 * Written in place of both the local and the qualified name of the element.
		 */
		String _newElementName;
		
		/**
		 * Pick up elements to serialize to
		 * @param sz
		 * @param scope 
		 * @param newElementName
		 */
		public ChangeElementName_client(XMLSerializer sz, UpgradeScope scope, String newElementName) {
			super (sz, scope);
			_newElementName = newElementName;
		}		
	
		@Override
		public void newChild(XMLDecoder decoder, DecoderClient parent, String namespaceURI, String localName, String qName,
				 Attributes atts) throws SAXException {
			// Only the two names are replaced; the namespace URI and the attributes pass through
			// as they arrived.
			super.newChild(decoder, parent, namespaceURI, _newElementName, _newElementName, atts);
		}
		
		@Override
		public void endElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, CharSequence chars) throws SAXException {
			// This must use the same name as newChild so that the closing tag matches the renamed
			// opening tag.
			super.endElement (decoder, namespaceURI, _newElementName, _newElementName, chars);
		}
	}
	
}
