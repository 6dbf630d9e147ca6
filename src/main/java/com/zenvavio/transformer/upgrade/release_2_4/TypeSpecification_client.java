package com.zenvavio.transformer.upgrade.release_2_4;

import com.ellaria.translator.decoder.DecoderClient;
import com.ellaria.translator.decoder.DefaultXMLDecoderClient;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeClient;
import com.zenvavio.transformer.util.XMLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

public class TypeSpecification_client extends UpgradeClient {

	/**
	 * The states advance one matched element at a time; any mismatch drops to NOTHING_SPECIAL and
	 * stays there.
	 */
	private int _state = SEEN_NOTHING;

	/**
	 * Attributes of the elements held back while matching, indexed by the state each one reached.
	 */
	private final AttributeListImpl[] _heldAtts = new AttributeListImpl[SEEN_TEXTTYPESPECIFICATION + 1];

	/**
	 * Attributes and text of the TypeDefinition's leading BusinessObjectTypeReference, held back with
	 * it; null when there is none.
	 */
	private AttributeListImpl _heldBotRefAtts;
	private CharSequence _heldBotRefText;

	private static final int SEEN_NOTHING = 0;
	private static final int SEEN_TYPEDEFINITION = 1;
	private static final int SEEN_ALLCOMPOSITOR = 2;
	private static final int SEEN_CHILD1 = 3;
	private static final int SEEN_TEXTCOMPONENT = 4;
	private static final int SEEN_TEXTTYPESPECIFICATION = 5;
	private static final int DONE_STARTELEMENT_CONVERSION = 6;
	/**
	 * The value 7 is unused, and the default branch throws on any value not listed.
	 */
	private static final int NOTHING_SPECIAL = 8;

	/*  Convert  
	 * 	Pick up
	 *		<TypeDefinition>
	 *			<BusinessObjectTypeReference value = "xxxx" />
	 *			<ComplexContent Compositor = "ALL" ...>
	 *				<Child>
	 *					<LocalComponent name = "#text" >
	 *						<TypeSpecification> ...
	 * 	<NamedType type = "xxxxx" />
	 *		<ComplexTypeXsdExtension compositor="ATTRIBUTES" ... </ComplexTypeXsdExtension>
	 *		</NamedType>
	 *	</TypeSpecification>
	 */
	@Override
	public DecoderClient startElement(XMLDecoder decoder, String uri, String localName,
			String qName, Attributes atts) throws SAXException {

		// Look for the following sequence
		//   <TypeDefinition>
		//		[<BusinessObjectTypeReference .../>]
		// 		<ComplexContent Compositor="ALL">
		//			<Child>
		//				<LocalComponent name="#text">
		// Once we leave this context, or hit any other element, we change state.

		switch (_state) {
		case SEEN_NOTHING:
			if (localName.equals("TypeDefinition")) {
				_heldAtts[SEEN_TYPEDEFINITION] = copyOf(atts);
				_state = SEEN_TYPEDEFINITION;
				return this;
			}
			// Leaving the switch with break runs catchUp, which re-emits every element held back,
			// and then passes the current element through.
			break;
		case SEEN_TYPEDEFINITION:
			if (localName.equals("BusinessObjectTypeReference")) {
				_heldBotRefAtts = copyOf(atts);
				return this;
			}
			if (localName.equals("ComplexContent")) {
				String compositorValue = atts.getValue("", "Compositor");
				if ("ALL".equals(compositorValue)) {
					_heldAtts[SEEN_ALLCOMPOSITOR] = copyOf(atts);
					_state = SEEN_ALLCOMPOSITOR;
					return this;
				}				
			} 
			break;
		case SEEN_ALLCOMPOSITOR:
			if (localName.equals("Child")) {
				String minValue = atts.getValue("", "minOccurs");
				// minOccurs and maxOccurs must each be absent or exactly "1"; any other value ends
				// the match.
				if (minValue == null || "1".equals(minValue)) {
					String maxValue = atts.getValue("", "maxOccurs");
					if (maxValue == null || "1".equals(maxValue)) {
						_heldAtts[SEEN_CHILD1] = copyOf(atts);
						_state = SEEN_CHILD1;
						return this;
					} 
				} 
			}
			break;
		case SEEN_CHILD1:
			if (localName.equals("LocalComponent")) {
				String compName = atts.getValue("", "name");
				if ("#text".equals(compName)) {
					_heldAtts[SEEN_TEXTCOMPONENT] = copyOf(atts);
					_state = SEEN_TEXTCOMPONENT;
					return this;
				}
			}
			break;
		case SEEN_TEXTCOMPONENT:
			if (localName.equals("TypeSpecification")) {
				_heldAtts[SEEN_TEXTTYPESPECIFICATION] = copyOf(atts);
				_state = SEEN_TEXTTYPESPECIFICATION;
				return this;
			}
			break;
		case SEEN_TEXTTYPESPECIFICATION:
			if (localName.equals("NamedType")) {
				String baseType = atts.getValue("", "type");

				AttributeListImpl ai;

				ai = new AttributeListImpl();
				ai.addAttribute("type", "xs:string", baseType);
				// The converted NamedType takes the type attribute of the matched #text NamedType;
				// the held-back wrapper elements are never written.
				sz.startElement("NamedType", ai);

				ai = new AttributeListImpl();
				ai.addAttribute("Compositor",  "xsd:string", "ATTRIBUTES");
				sz.startElement("ComplexTypeXsdExtension", ai);

				_state = DONE_STARTELEMENT_CONVERSION;
				// Everything inside the matched NamedType goes to a default decoder client, which
				// drops it from the output.
				return new DefaultXMLDecoderClient();
			}
			break;
		case DONE_STARTELEMENT_CONVERSION:
			// Sibling Child elements are passed through and end up inside the
			// ComplexTypeXsdExtension.
			if (localName.equals("Child")) 
				return super.startElement(decoder, uri, localName, qName, atts);
			else 
				return new DefaultXMLDecoderClient();
		case NOTHING_SPECIAL:	
			// just pass through any element
			return super.startElement(decoder, uri, localName, qName, atts);
		default:
			throw new IllegalStateException("Unexpected State: " + _state);
		}

		// re-emit the elements held back so far, then pass everything through unchanged
		catchUp();
		_state = NOTHING_SPECIAL;
		return super.startElement(decoder, uri, localName, qName, atts);
	}

	@Override
	public void endElement(XMLDecoder decoder, String uri, String localName, String qName, CharSequence buf) throws SAXException
	{
		if (_state == DONE_STARTELEMENT_CONVERSION) {
			if (localName.equals("TypeDefinition")) {
				// TypeDefinition's end closes the three elements opened in the conversion; every
				// other end tag in this state is swallowed.
				sz.endElement("ComplexTypeXsdExtension");
				sz.endElement("NamedType");
				sz.endElement("TypeSpecification");
			}
		} else if (_state == SEEN_TYPEDEFINITION && localName.equals("BusinessObjectTypeReference")) {
			// its end is held back with it; the conversion drops it, catchUp writes it again
			_heldBotRefText = buf;
		} else {
			if (_state != SEEN_NOTHING && _state != NOTHING_SPECIAL) {
				catchUp();
				_state = NOTHING_SPECIAL;
			}
			super.endElement(decoder, uri, localName, qName, buf);
		}

	}

	/*
	 * Catching up consists of writing out the start elements that were held back
	 * while matching, now that they are not going to be converted.
	 */
	private void catchUp() throws SAXException {
		// Each early return matches the state reached, so exactly the elements opened so far are
		// rewritten in order.
		if (_state == SEEN_NOTHING) return;
		sz.startElement("TypeDefinition", _heldAtts[SEEN_TYPEDEFINITION]);
		if (_heldBotRefAtts != null) {
			sz.startElement("BusinessObjectTypeReference", _heldBotRefAtts);
			super.endElement(null, null, "BusinessObjectTypeReference", null, _heldBotRefText);
		}

		if (_state == SEEN_TYPEDEFINITION) return;
		// Each element is rewritten with the attributes it originally carried.
		sz.startElement("ComplexContent", _heldAtts[SEEN_ALLCOMPOSITOR]);

		if (_state == SEEN_ALLCOMPOSITOR) return;
		sz.startElement("Child", _heldAtts[SEEN_CHILD1]);

		if (_state == SEEN_CHILD1) return;
		sz.startElement("LocalComponent", _heldAtts[SEEN_TEXTCOMPONENT]);

		if (_state == SEEN_TEXTCOMPONENT) return;
		sz.startElement("TypeSpecification", _heldAtts[SEEN_TEXTTYPESPECIFICATION]);

		if (_state == SEEN_TEXTTYPESPECIFICATION) return;
		throw new IllegalStateException("Unexpected State: " + _state);			
	}

	private static AttributeListImpl copyOf(Attributes atts) {
		AttributeListImpl ai = new AttributeListImpl();
		for (int i = 0; i < atts.getLength(); i++) {
			ai.addAttribute(atts.getQName(i), atts.getType(i), atts.getValue(i));
		}
		return ai;
	}


}
