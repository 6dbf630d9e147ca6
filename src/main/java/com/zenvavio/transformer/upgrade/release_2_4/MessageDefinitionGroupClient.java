/*
 * Streaming upgrade of a message definition group element, with state shared between the outer
 * client and its inner MDGPropertyClient. newChild runs first: it moves four schema-default
 * attributes into fields and forwards the rest. As the element's children start, a mapped
 * MDGProperty goes to an MDGPropertyClient, which writes its Value text into those same fields, so
 * a later property overrides an earlier attribute. When the group ends, endElement turns each
 * collected, non-default field into a Property element before the inherited end handling runs.
 */
package com.zenvavio.transformer.upgrade.release_2_4;

import com.ellaria.translator.decoder.DecoderClient;
import com.ellaria.translator.decoder.DefaultXMLDecoderClient;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeClient;
import com.zenvavio.transformer.util.XMLDecoder;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Upgrades a message definition group:
 * - The attributes elementNameFormDefault, attributeNameFormDefault, finalDefault
 *   and blockDefault become named properties
 * - Known MDGProperty elements are renamed and written as
 *    <Property name="..." type="..."><Value>…</Value></Property>
 */
public class MessageDefinitionGroupClient extends UpgradeClient {
	
	private static final String PROPERTY_LABEL = "Property";
	private static final String VALUE_LABEL = "Value";
	
	/**
	 * Maps old MDGProperty names to new property names. Two old names, UnqualifiedElements and
	 * AttributeQualification, both map to UseExplicitNamespaceQualification. An old name missing
	 * from this map makes startElement skip that MDGProperty.
	 */
	private static final Map<String, String> propertyToProperty = new HashMap<>();
	static {
		propertyToProperty.put("isXML", "IsXML");
		propertyToProperty.put("TargetNamespace", "TargetNamespace");
		propertyToProperty.put("UnqualifiedElements", "UseExplicitNamespaceQualification");
		propertyToProperty.put("AttributeQualification", "UseExplicitNamespaceQualification");
		propertyToProperty.put("BlockDefault", "BlockDefault");
		propertyToProperty.put("FinalDefault", "FinalDefault");
		propertyToProperty.put("AttributeFormDefault", "AttributeFormDefault");
		propertyToProperty.put("ElementFormDefault", "ElementFormDefault");
	}
	
	/**
	 * Keyed by the new property names. serializeProperty reads the type attribute from here, and
	 * every name endElement passes to it has an entry.
	 */
	private static final Map<String, String> propertyToType = new HashMap<>();
	static {
		propertyToType.put("IsXML", "boolean");
		propertyToType.put("TargetNamespace", "string");
		propertyToType.put("UseExplicitNamespaceQualification", "boolean");
		propertyToType.put("BlockDefault", "XmlBlock");
		propertyToType.put("FinalDefault", "XmlBlock");
		propertyToType.put("AttributeFormDefault", "option");
		propertyToType.put("ElementFormDefault", "option");
	}
	
	/* Named properties of a message definition */
	private final static String TARGET_NAMESPACE_PROPNAME = "TargetNamespace";
	private final static String ELEMENT_FORM_DEFAULT_PROPNAME = "ElementFormDefault";
	private final static String ATTRIBUTE_FORM_DEFAULT_PROPNAME = "AttributeFormDefault";
	private final static String EXPLICIT_NS_QUAL_PROPNAME = "UseExplicitNamespaceQualification";
	private final static String FINAL_DEFAULT_PROPNAME = "FinalDefault";
	private final static String BLOCK_DEFAULT_PROPNAME = "BlockDefault";
	private final static String IS_XML_PROPNAME = "IsXML";
	
	/**
	 * Stored as the target namespace when a TargetNamespace property's Value arrives with null
	 * character data.
	 */
	private final static String NO_TARGET_NAMESPACE = "- NONE -";	
	
	/**
	 * These fields are filled by newChild from attributes and by MDGPropertyClient from
	 * properties. null or false means endElement writes nothing for that property.
	 */
	private String elementFormDefault;
	private String attributeFormDefault;
	private String finalDefault;
	private String blockDefault;
	private String tns;
	private boolean isXML;
	private boolean explicitNSQual;
	
	@Override
	public void newChild(XMLDecoder decoder, DecoderClient parent, String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
				
		// The four default attributes are taken off the element and held in fields. Every other
		// attribute is copied with type xs:string and an empty namespace URI.
		AttributesImpl newAtts = new AttributesImpl();
		for (int i=0; i<atts.getLength(); ++i) {
			String attName = atts.getLocalName(i);
			String value = atts.getValue(i);
			
			switch (attName) {
			case "elementNameFormDefault":
				elementFormDefault = value;
				break;
			case "attributeNameFormDefault":
				attributeFormDefault = value;
				break;
			case "finalDefault":
				finalDefault = value;
				break;
			case "blockDefault":
				blockDefault = value;
				break;
			default:
				// this is the normal code path										
				newAtts.addAttribute("", attName, attName, "xs:string", value);
				break;
			}
		}
		super.newChild (decoder, parent, namespaceURI, localName, qName, newAtts);		
	}
	
	@Override
	public DecoderClient startElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("MDGProperty")) {
			// If there is no name attribute, getIndex gives -1 and getValue(-1) gives null under
			// the SAX contract. The map lookup then gives null, so the element is skipped like any
			// unmapped name.
			int nameIdx = atts.getIndex("", "name");			
			String oldName = atts.getValue(nameIdx);
			String newName = propertyToProperty.get(oldName);
			// may be nothing to worry about in the old property
			if (newName == null) {
				// An unmapped property goes to a plain DefaultXMLDecoderClient instead of the
				// inherited handling, the same way NamedComponentType_client skips an element.
				return new DefaultXMLDecoderClient();
			}
			return new MDGPropertyClient(newName);
		}
		return super.startElement(decoder, namespaceURI, localName, qName, atts);
	}

	@Override
	public void endElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, CharSequence chars) throws SAXException {
		// Values equal to the schema defaults (qualified, unqualified, none, none) are not
		// written. For example, elementNameFormDefault="unqualified" becomes a Property named
		// ElementFormDefault of type option with Value unqualified.
		if ((elementFormDefault != null) && (!elementFormDefault.equals("qualified"))) {
			serializeProperty(ELEMENT_FORM_DEFAULT_PROPNAME, elementFormDefault);
		}
		if ((attributeFormDefault != null) && (!attributeFormDefault.equals("unqualified"))) {
			serializeProperty(ATTRIBUTE_FORM_DEFAULT_PROPNAME, attributeFormDefault);
		}
		if ((finalDefault != null) && (!finalDefault.equals("none"))) {
			serializeProperty(FINAL_DEFAULT_PROPNAME, finalDefault);
		}
		if ((blockDefault != null) && (!blockDefault.equals("none"))) {
			serializeProperty(BLOCK_DEFAULT_PROPNAME, blockDefault);
		}
		if (tns != null) {
			serializeProperty(TARGET_NAMESPACE_PROPNAME, tns);
		}
		if (isXML) {
			serializeProperty(IS_XML_PROPNAME, "true");
		}
		if (explicitNSQual) {
			serializeProperty(EXPLICIT_NS_QUAL_PROPNAME, "true");
		}
		// The Property elements are written before the inherited end handling for the group.
		super.endElement (decoder, namespaceURI, localName, qName, chars);
	}

	/**
	 * Serialize a property outside of MDG-based processing
	 */
	private void serializeProperty (String propertyName, String propertyValue) throws SAXException {
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute("", "name", "name", "", propertyName);
		atts.addAttribute("", "type", "type", "", propertyToType.get(propertyName));
		sz.startElement("", PROPERTY_LABEL, PROPERTY_LABEL, atts);
		sz.startElement("", VALUE_LABEL, VALUE_LABEL, null);
		sz.characters(propertyValue.toCharArray(), 0, propertyValue.length());
		sz.endElement("", VALUE_LABEL, VALUE_LABEL);
		sz.endElement("", PROPERTY_LABEL, PROPERTY_LABEL);
	}

	/**
	 * Collects the Value text of one mapped MDGProperty into the outer instance's fields. It
	 * writes nothing to the serializer itself.
	 */
	private class MDGPropertyClient extends DefaultXMLDecoderClient {
		String name;
		
		MDGPropertyClient(String name) {
			this.name = name;
		}

		
		@Override
		public void endElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, CharSequence chars) {
			// Only the closing Value element counts; any other element that ends inside the
			// property is ignored.
			if (localName.equals(VALUE_LABEL)) {
				String value = (chars == null) ? null : chars.toString();
				
				// An empty target namespace is kept as "no target namespace"
				if ((value == null) && (name.equals(MessageDefinitionGroupClient.TARGET_NAMESPACE_PROPNAME))) {
					value = MessageDefinitionGroupClient.NO_TARGET_NAMESPACE;
				}
				// For any property other than TargetNamespace, a null value leaves the field as it
				// was.
				if (value != null) {
					setPropertyValue(name, value);
				}
			}
		}

		/**
		 * Dispatches on the new property name. The final else throws IllegalArgumentException, but
		 * every value in propertyToProperty has its own branch, so a mapped name never reaches it.
		 */
		private void setPropertyValue (String propertyName, String propertyValue) {
				if (propertyName.equals(MessageDefinitionGroupClient.IS_XML_PROPNAME)) {
					// parseBoolean gives true only for "true", in any letter case. Any other text
					// gives false and overwrites an earlier true.
					isXML = Boolean.parseBoolean(propertyValue);
				}
				else if (propertyName.equals(MessageDefinitionGroupClient.TARGET_NAMESPACE_PROPNAME)) {
					tns = propertyValue;
				}
				else if (propertyName.equals(MessageDefinitionGroupClient.EXPLICIT_NS_QUAL_PROPNAME)) {
					boolean b = Boolean.parseBoolean(propertyValue);
					// For example, UnqualifiedElements true followed by AttributeQualification
					// false leaves the flag true.
					explicitNSQual |= b;   // go positive if any attribute has this property set
				}
				else if (propertyName.equals(MessageDefinitionGroupClient.BLOCK_DEFAULT_PROPNAME)) {
					// These assignments override a value read from an attribute in newChild,
					// because properties are read after it.
					blockDefault = propertyValue;
				} 
				else if (propertyName.equals(MessageDefinitionGroupClient.FINAL_DEFAULT_PROPNAME)) {
					finalDefault = propertyValue;
				}
				else if (propertyName.equals(MessageDefinitionGroupClient.ATTRIBUTE_FORM_DEFAULT_PROPNAME)) {
					 attributeFormDefault = propertyValue;
				}
				else if (propertyName.equals(MessageDefinitionGroupClient.ELEMENT_FORM_DEFAULT_PROPNAME)) {
					elementFormDefault = propertyValue;
				} 
				else {
					throw new IllegalArgumentException(propertyName);
				}		
		}		
	}
	
}
