/*
 * Rewrites the text of a mapper element when it ends. The name InvokeRuleset becomes
 * InvokeValidationRuleset, DatabaseUpdate triggers a warning but is kept, and any other content
 * goes to the inherited end handling.
 */
package com.zenvavio.transformer.upgrade.release_2_4;

import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeClient;
import com.zenvavio.transformer.util.XMLDecoder;

import org.xml.sax.SAXException;

public class MapperClient extends UpgradeClient {
	
	public MapperClient() {}

	@Override
	public void endElement (XMLDecoder decoder, String namespaceURI, String localName, String qName, CharSequence chars) throws SAXException {
		String mapper = chars.toString();
		// The comparison trims surrounding whitespace, so " InvokeRuleset " also matches.
		if (mapper.trim().equals("InvokeRuleset")) {
			// Write the new mapper name instead of the old one
			String s = "InvokeValidationRuleset";
			// In this branch the new text and the closing tag are written straight to the
			// serializer, and the inherited endElement is skipped.
			sz.characters(s.toCharArray(), 0, s.length());
			sz.endElement(localName);
		} else {
			if (mapper.trim().equals("DatabaseUpdate")) {
				TransformerEnv.printWarning("The functionality of the Database Update Action has changed. Please consult user documentation.");			
			}
			super.endElement(decoder, namespaceURI, localName, qName, chars);
	    }
	}

}
