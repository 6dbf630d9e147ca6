/*
 * Restructures a named lookup table element. newChild keeps only name and group on the element and
 * holds every other attribute back. The first TableEntry child then opens LookupProvider and
 * LookupTable wrappers, and LookupTable carries the held attributes. The wrappers close when a
 * Description element starts or when the table element itself ends. The doingTableEntries flag,
 * shared by startElement and endElement, makes sure each wrapper is opened once and closed once
 * for a run of entries.
 */
package com.zenvavio.transformer.upgrade.release_2_4;

import com.ellaria.translator.decoder.DecoderClient;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeClient;
import com.zenvavio.transformer.util.XMLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class NamedLookupTable_client extends UpgradeClient {

	private static final String LOOKUP_PROVIDER = "LookupProvider";
	private static final String LOOKUP_TABLE = "LookupTable";
	/**
	 * True from when the wrapper start tags are written until their end tags are written.
	 */
	boolean doingTableEntries = false;
	/**
	 * Filled in newChild and used later by startTableEntries, so newChild must run before any
	 * TableEntry.
	 */
	AttributesImpl newAttsOnTable;
	String namespaceURI;

	@Override		
	public void newChild(XMLDecoder decoder, DecoderClient parent, final String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		
		AttributesImpl newAttsHere = new AttributesImpl();
		newAttsOnTable = new AttributesImpl();
		this.namespaceURI = namespaceURI;
		for (int i=0; i<atts.getLength(); ++i) {
			String attName = atts.getLocalName(i);
			String value = atts.getValue(i);
			
			if (attName.equals("name") || attName.equals("group")) {
				newAttsHere.addAttribute("", attName, attName, "xs:string", value);
			} else {
				newAttsOnTable.addAttribute("", attName, attName, "xs:string", value);
			}
		}
		super.newChild (decoder, parent, namespaceURI, localName, qName, newAttsHere);		
	}
	
	@Override
	public DecoderClient startElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		
		if (localName.equals("Description")) {
			if (doingTableEntries) {
				// For example, with TableEntry, TableEntry, Description, the wrappers open before
				// the first entry and close before Description, which stays outside them.
				endTableEntries ();
			}
		}
		else if (localName.equals("TableEntry")){
			if (!doingTableEntries) {
				startTableEntries ();
			}
		}
		
		return super.startElement (decoder, namespaceURI, localName, qName, atts);
	}

	@Override
	public void endElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, CharSequence chars) throws SAXException {
		// Closes wrappers that are still open when the last child is a TableEntry, before the
		// table's own closing tag.
		if (doingTableEntries) {
			endTableEntries();
		}
		super.endElement (decoder, namespaceURI, localName, qName, chars);
	}

	private void endTableEntries() throws SAXException {
		doingTableEntries = false;
		
		// Closed innermost first, the reverse of the order in startTableEntries.
		sz.endElement(LOOKUP_TABLE);
		sz.endElement(LOOKUP_PROVIDER);
	}

	private void startTableEntries() throws SAXException {
		doingTableEntries = true;
		
		sz.startElement(namespaceURI, LOOKUP_PROVIDER, LOOKUP_PROVIDER, null);
		sz.startElement(namespaceURI, LOOKUP_TABLE, LOOKUP_TABLE, newAttsOnTable);
	}

}
