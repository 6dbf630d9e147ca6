/*
 * Copies every attribute of the element, renaming one of them, and passes the new list to the
 * inherited newChild.
 */
package com.zenvavio.transformer.upgrade.release_2_4;

import com.ellaria.translator.decoder.DecoderClient;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeClient;
import com.zenvavio.transformer.util.XMLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Renames the attribute "allowElementSubstitutions" to
 * "discoverElementSubstitutions".  
 *
 */
public class NamedComponent_client extends UpgradeClient {

	public NamedComponent_client() {
	}	

	@Override
	public void newChild(XMLDecoder decoder, DecoderClient parent, String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		
		AttributesImpl newAtts = new AttributesImpl();
		// Each attribute is re-added with an empty namespace URI and type xs:string, keeping its
		// order and value. Names match case-sensitively.
		for (int i=0; i<atts.getLength(); ++i) {
			String attName = atts.getLocalName(i);
			String value = atts.getValue(i);
			
			if (attName.equals("allowElementSubstitutions")) {
				attName = "discoverElementSubstitutions";
			}
			newAtts.addAttribute("", attName, attName, "xs:string", value);
		}
		super.newChild (decoder, parent, namespaceURI, localName, qName, newAtts);		
	}

}
