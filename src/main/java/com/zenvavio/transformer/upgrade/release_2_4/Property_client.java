/*
 * Rewrites a property element's attributes before handing it to the inherited newChild. Only a
 * type attribute whose value is file or directory is changed.
 */
package com.zenvavio.transformer.upgrade.release_2_4;

import com.ellaria.translator.decoder.DecoderClient;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeClient;
import com.zenvavio.transformer.util.XMLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Renames old property type values.
 * 
 */
public class Property_client extends UpgradeClient {

	@Override
	public void newChild(XMLDecoder decoder, DecoderClient parent, String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {
		
		AttributesImpl newAtts = new AttributesImpl();
		// Any other type value, and any attribute not named type, is copied unchanged. Matching is
		// case-sensitive, so "File" stays as it is.
		for (int i=0; i<atts.getLength(); ++i) {
			String attName = atts.getLocalName(i);
			String value = atts.getValue(i);
			
			// "file" becomes "testdatafile", "directory" becomes "diskfile"
			if (attName.equals("type")) {
				if (value.equals("file")) {
					value = "testdatafile";
				} else if (value.equals("directory")) {
					value = "diskfile";
				}
			}
			
			// Each attribute is re-added with an empty namespace URI and type xs:string.
			newAtts.addAttribute("", attName, attName, "xs:string", value);
		}
		super.newChild (decoder, parent, namespaceURI, localName, qName, newAtts);
	}	

}
