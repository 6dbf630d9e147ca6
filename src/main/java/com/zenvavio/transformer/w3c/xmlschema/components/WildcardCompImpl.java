/*
 * Models an XML Schema wildcard that accepts any namespace: each query method returns a fixed
 * answer, and serialize writes it as an any element, annotated from the node given at
 * construction.
 */
package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;
import com.zenvavio.w3c.xmlschema.WildcardComponent;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class WildcardCompImpl implements WildcardComponent {

	private DadNode _dadNode;

	public WildcardCompImpl(DadNode dad) {
		_dadNode = dad;
	}
	
	private WildcardCompImpl() {
		_dadNode = null;
	}
	
	/**
	 * The shared instance comes from the private constructor, so its node is null and that null is
	 * what serialize hands to addAnnotation.
	 */
	public static final WildcardCompImpl WILDCARD = new WildcardCompImpl();
	
	@Override
	public boolean anyNamespace() {
		return true;
	}

	@Override
	public boolean absentNamespace() {
		return false;
	}

	@Override
	public boolean notNamespace(Object namespace) {
		return false;
	}

	@Override
	public boolean containsNamespace(Object namespace) {
		return false;
	}

	@Override
	public boolean skipProcessContents() {
		return true;
	}

	@Override
	public boolean laxProcessContents() {
		return false;
	}

	@Override
	public boolean strictProcessContents() {
		return false;
	}
	
	@Override
	public void serialize(ExportSerializer sz, AttributesImpl atts) throws SAXException {
		// Callers may pass attributes already filled in, which then also get the namespace and
		// processContents attributes; null starts an empty set.
		if (atts == null)
			atts = new AttributesImpl();

		sz.addStringAttribute(atts, "namespace", "##any");
		sz.addStringAttribute(atts, "processContents", "lax");

		sz.startElement(null,null,sz.xsdAny(),atts);
		// The annotation is written after startElement and before endElement so it nests inside
		// the any element.
		sz.addAnnotation(_dadNode);

        sz.endElement(sz.xsdAny());

	}

}
