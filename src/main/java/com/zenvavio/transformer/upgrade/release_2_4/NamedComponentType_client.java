/*
 * Upgrades a named component type element in the XML stream. newChild renames the
 * allowTypeOverrides attribute to discoverTypeOverrides and copies the rest. startElement replaces
 * any SchemaEquivalent child with one whose only text is TYPE, whatever the old content was.
 */
package com.zenvavio.transformer.upgrade.release_2_4;

import com.ellaria.translator.decoder.DecoderClient;
import com.ellaria.translator.decoder.DefaultXMLDecoderClient;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeClient;
import com.zenvavio.transformer.util.XMLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class NamedComponentType_client extends UpgradeClient {

	public NamedComponentType_client() {
	}			

	private static final String SCHEMA_EQUIVALENT = "SchemaEquivalent";
	
	@Override
	public void newChild(XMLDecoder decoder, DecoderClient parent, String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {
		
		// The attribute list is rebuilt rather than edited. The renamed attribute keeps its place
		// and value, and every attribute is retyped as xs:string with an empty namespace URI.
		AttributesImpl newAtts = new AttributesImpl();
		for (int i=0; i<atts.getLength(); ++i) {
			String attName = atts.getLocalName(i);
			String value = atts.getValue(i);
			
			if (attName.equals("allowTypeOverrides")) {
				attName = "discoverTypeOverrides";
			}
			newAtts.addAttribute("", attName, attName, "xs:string", value);
		}
		super.newChild (decoder, parent, namespaceURI, localName, qName, newAtts);		
	}
	
	@Override
	public DecoderClient startElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Replace the old SchemaEquivalent content and skip the original element
		if (localName.equals(SCHEMA_EQUIVALENT)) {
			// The replacement is written straight to the serializer at the point where the old
			// element starts, so it keeps that element's position among its siblings.
			sz.startElement(SCHEMA_EQUIVALENT, null);
			final String TYPE = "TYPE";
			sz.characters(TYPE.toCharArray(), 0, TYPE.length());
			sz.endElement(SCHEMA_EQUIVALENT);
			return new DefaultXMLDecoderClient();
		}
		return super.startElement(decoder, namespaceURI, localName, qName, atts);
	}

}
