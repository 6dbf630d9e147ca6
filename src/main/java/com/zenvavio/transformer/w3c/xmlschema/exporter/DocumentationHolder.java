package com.zenvavio.transformer.w3c.xmlschema.exporter;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Class to handle the grouping of all the Description statements
 * contained within the alias definition.
 *
 */

class DocumentationHolder
{
	//////////////////////////////////////////////////////////////////
	//
	// Private data
	//
	//////////////////////////////////////////////////////////////////

	private String _lang;
	private String _name;
	private String _desc;

	//////////////////////////////////////////////////////////////////
	//
	// Constructor
	//
	//////////////////////////////////////////////////////////////////

	DocumentationHolder(String lang, String name)
	{
		_lang = lang;
		_name = name;
		_desc = null;
	}

	/**
	 * Add another line of text to the set of description lines
	 * associated with this group.
	 *
	 * @param line a line of descriptive text to add to the end of
	 * the existing set.
	 */
	void appendDescription(String line)
	{
		//handle multi line
		if (_desc == null)
		{
			// The first line is stored as given, with no leading newline.
			_desc = line;
		}
		else
		{
			_desc = _desc + "\n" + line;
		}
	}

	/**
	 * Write out the XML describing this descriptor group.
	 *
	 * @param sz ExportSerializer for writing data out
	 */
	void serialize(ExportSerializer sz) throws SAXException
	{
		AttributesImpl atts;

		// if there's no language attribute and no description but
		// there is a name, we'll write the documentation out in
		// an alternate format

		if (
			_lang == null &&
			_desc == null &&
			_name != null)
		{
			// This alternate form applies only to a bare name. Example: "Alias. More text" writes
			// "Alias" tagged with source Name, then "More text" as plain documentation.
			if ( _name.contains(".") )
			{
				// take 'alias' before . as text of element
				int    index  = _name.indexOf(".");
				String first  = _name.substring(0, index);
				// Text after the first dot is trimmed, and an empty remainder writes no second
				// element.
				String second = _name.substring(index + 1).trim();

				atts = new AttributesImpl();
				sz.addStringAttribute(atts, "source", "Name");
				serializeDoc(sz, first, atts);

				if ( second.length() > 0 )
				{
					atts = new AttributesImpl();
					serializeDoc(sz, second, atts);
				}
			}
			else
			{
				atts = new AttributesImpl();
				sz.addStringAttribute(atts, "source", "Name");
				serializeDoc(sz, _name, atts);
			}
		}
		else
		{
			// if we didn't write it above we'll write out the name
			// in a separate documentation element with the special source
			// attribute
			if ( _name != null )
			{
				atts = new AttributesImpl();
				sz.addStringAttribute(atts, "source", "Name");
				serializeDoc(sz, _name, atts);
			}

			if ( _desc != null )
			{
				// A description made only of whitespace writes nothing.
				String trimmed = _desc.trim();
				if ( trimmed.length() > 0 )
				{
					atts = new AttributesImpl();
					serializeDoc(sz, trimmed, atts);
				}
			}
		}
	}

	void serializeDoc(
		ExportSerializer sz,
		String doc,
		AttributesImpl  atts) throws SAXException
	{
		// Every documentation element gets the same xml:lang when one is set.
		if ( _lang != null )
		{
			sz.addStringAttribute(atts, "xml:lang", _lang);
		}
		sz.startElement(null, null, sz.xsdDocumentation(), atts);
		// Text is written between startPreserving and endPreserving so multi-line content goes out
		// unchanged.
		sz.startPreserving();
		sz.characters(doc.toCharArray(), 0, doc.length());
		sz.endPreserving();
		sz.endElement(sz.xsdDocumentation());
	}
}
