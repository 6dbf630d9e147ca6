/*
 * Checks that XMLDecoder walks a parsed DOM Document, skipping a comment before the root and
 * passing CDATA text as element characters.
 */
package com.zenvavio.transformer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellaria.translator.decoder.DefaultXMLDecoderClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class XMLDecoderTest {

    @Test
    void domDocumentWithLeadingCommentAndCdataIsDecoded() throws Exception {
        // The comment comes before the root, so the document's first child is not the element.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<!-- note --><root><![CDATA[a<b]]></root>".getBytes(StandardCharsets.UTF_8)));
        StringBuilder seen = new StringBuilder();
        // The client records each element end; only root ends, carrying a<b unescaped, so any
        // extra callback or split text would change the recorded string.
        new XMLDecoder().decode(null, new DefaultXMLDecoderClient() {
            @Override
            public void endElement(XMLDecoder dec, String namespaceURI, String localName, String qName, CharSequence chars) throws SAXException {
                seen.append(qName).append('=').append(chars);
            }
        }, doc);
        assertEquals("root=a<b", seen.toString());
    }
}
