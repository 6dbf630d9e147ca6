/*
 * Captures the first element the XML decoder reports: its namespace URI and local name, plus any
 * xsi:type both as written and resolved to a namespace URI and local name. The base identifier
 * looks definitions up by getCacheKey, which here combines the element's namespace URI and local
 * name, so it is only meaningful after decoding has filled the fields; the other getters expose
 * what was captured.
 */
package com.zenvavio.transformer.tbeans.xmlmessagetypeids;

import com.ellaria.translator.decoder.DecoderClient;
import com.ellaria.translator.decoder.DefaultXMLDecoderClient;
import com.zenvavio.transformer.configfiles.configfilegroups.TopLevelDadNodes;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.util.XMLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RootElementMTIDecoderClient extends DefaultXMLDecoderClient implements MTIDecoderClient {
    String _localName;
    String _namespaceURI;
    String _xsiTypeQName;
    String _xsiTypeNS;
    String _xsiTypeLocalName;

    /**
     * Each call overwrites the fields and ends by throwing XMLDecoder.AllDone instead of
     * returning. A missing xsi:type leaves both resolved xsi:type fields null.
     */
    public void newChild(
            XMLDecoder decoder,
            DecoderClient parent,
            String namespaceURI,
            String localName,
            String qName,
            Attributes attributes
    ) throws SAXException {
        _localName = localName;
        _namespaceURI = namespaceURI;
        _xsiTypeQName = attributes.getValue("http://www.w3.org/2001/XMLSchema-instance", "type");
        if (null != _xsiTypeQName) {
            Name xsiTypeName = new Name(_xsiTypeQName);
            String xsiTypePrefix = xsiTypeName.getNamespaceName();
            // When Name reports no namespace part, the empty prefix is used so the lookup goes to
            // the default namespace in scope.
            if (null == xsiTypePrefix) {
                xsiTypePrefix = "";
            }
            _xsiTypeNS = decoder.getCumulativeNamespaceContext().getNamespaceURI(xsiTypePrefix);
            _xsiTypeLocalName = xsiTypeName.getLocalName();
        }
        throw new XMLDecoder.AllDone();
    }

    public String getElementNamespaceURI() {
        return _namespaceURI;
    }

    public String getElementLocalName() {
        return _localName;
    }

    public String getXsiTypeNamespaceURI() {
        return _xsiTypeNS;
    }

    public String getXsiTypeLocalName() {
        return _xsiTypeLocalName;
    }

    public String getXsiTypeQName() {
        return _xsiTypeQName;
    }

    public Object getCacheKey() {
        return TopLevelDadNodes.QNameCacheKeyProducer.getCacheKeyForQName(_namespaceURI, _localName);
    }

    /**
     * definitionType is not used; the text names the element, e.g. named 'Order' (Namespace URI -
     * 'urn:x').
     */
    public String getUnrecognizedErrorMessage(String definitionType) {
        return "named '" + _localName + "' (Namespace URI - '" + _namespaceURI + "')";
    }

    public String getUnrecognizedId() {
        return _localName;
    }
}
