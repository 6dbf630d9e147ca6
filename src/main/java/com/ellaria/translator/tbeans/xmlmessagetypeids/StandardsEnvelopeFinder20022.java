/*
 * Identifies ISO 20022 envelope messages from streamed SAX events. The decoder client records the
 * namespaces of an AppHdr element and of the Document element, and stops parsing as soon as
 * Document starts. Those two namespaces form a cache key, which is matched against the keys that
 * ENVELOPE_WRAPPER_ISO20022_MESSAGES_CACHER derives from message definitions. Header tracking uses
 * a depth counter, so elements nested inside AppHdr are never taken for the top-level Document.
 */
package com.ellaria.translator.tbeans.xmlmessagetypeids;

import com.ellaria.translator.decoder.DecoderClient;
import com.ellaria.translator.decoder.DefaultXMLDecoderClient;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.configfilegroups.TopLevelDadNodes;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.DomChildOrAttribute;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.tbeans.xmlmessagetypeids.MTIDecoderClient;
import com.zenvavio.transformer.tbeans.xmlmessagetypeids.XMLMessageTypeIdentifier;
import com.zenvavio.transformer.util.XMLDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@SuppressWarnings("WeakerAccess")
public class StandardsEnvelopeFinder20022 extends XMLMessageTypeIdentifier {

    static final String APP_HDR = "AppHdr";

    static final String DOCUMENT = "Document";

    /**
     * Name of the invisible node marking the business application header.
     */
    public static final String BUS_APP_HDR = "BusAppHeader";

    /**
     * A new client is built on each call because the client keeps mutable state for one message:
     * namespaces, the header flag and the depth.
     */
    @Override
    public MTIDecoderClient getDecoderClient() {
        return new StandardsEnvelope20022MTIDecoderClient();
    }

    @Override
    public TopLevelDadNodes.CacheKeyProducer getCacheKeyProducer() {
        return ENVELOPE_WRAPPER_ISO20022_MESSAGES_CACHER;
    }

    /**
     * This class actually contains the business oriented logic.
     */
    public static class StandardsEnvelope20022MTIDecoderClient extends DefaultXMLDecoderClient implements MTIDecoderClient {

        /**
         * Namespace of AppHdr; stays null when Document arrives with no header before it, which
         * getCacheKey and the error text treat as a missing header.
         */
        String nsHeader;

        String nsHeaderLocalName;

        /**
         * Namespace of Document; stays null when the input ends without a Document element.
         */
        String nsDoc;

        String nsDocLocalName;

        boolean isInHeader = false;

        /**
         * Counts open elements below AppHdr: 0 on AppHdr itself, +1 per nested start, -1 per
         * nested end. For <AppHdr><Fr><Id/></Fr></AppHdr> the starts give 0, 1, 2; the ends bring
         * it 2→1 and 1→0, and the last end, at 0, clears isInHeader.
         */
        int depthInHeader = -1; // this is irrelevant if isInHeader == false

        @Override
        public DecoderClient startElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
            // Slightly biased logic here.
            // We ignore the non-specified case, i.e. nsDoc == null && nsHeader == null
            // The envelope specification prevents namespaces to be empty when present
            // in the first 2 combinations.
            //
            // AppHeader,Document,..
            // AppHeader,null,..
            // null,Document,..
            // null,null,...
            //
            // the same goes for INVISIBLE <BusAppHeader> nodes being used as a switch for whether a
            // header should be found after the command is recognized as an Envelope
            if (isInHeader) {
                // Inside the header the name checks are skipped, so a nested element named AppHdr
                // or Document neither resets the header namespace nor ends parsing.
                depthInHeader++;
            } else if (APP_HDR.equals(localName)) {
                nsHeader = namespaceURI;
                nsHeaderLocalName = localName;
                isInHeader = true;
                depthInHeader = 0;
                // too early to tell now, we'll have to see whether this is an invisible node [false by default]
            } else if (DOCUMENT.equals(localName)) {
                nsDoc = namespaceURI;
                nsDocLocalName = localName;
                // Nothing after the start of Document affects the key, so decoding ends here;
                // super.startElement is not reached for Document.
                throw new XMLDecoder.AllDone();
            }
            return super.startElement(decoder, namespaceURI, localName, qName, attributes);
        }

        @Override
        public void endElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, CharSequence chars) throws SAXException {
            super.endElement(decoder, namespaceURI, localName, qName, chars);
            if (isInHeader) {
                if (depthInHeader == 0) {
                    isInHeader = false;
                } else {
                    depthInHeader--;
                }
            }
        }

        @Override
        public Object getCacheKey() {
            // Either namespace may be null; a null header pairs with the header-less keys that the
            // cacher adds for an optional BusAppHeader.
            return TopLevelDadNodes.QNameCacheKeyProducer.getCacheKeyForQName(nsHeader, nsDoc);
        }

        @Override
        public String getUnrecognizedErrorMessage(String definitionType) {
            StringBuilder sb = new StringBuilder();
            if (nsHeader == null) {
                sb.append("with missing 'AppHdr' and");
            } else {
                sb.append("with 'AppHdr' (Namespace - '").append(nsHeader).append("') and");
            }
            if (nsDoc == null) {
                sb.append(" missing 'Document'");
            } else {
                sb.append(" 'Document' (Namespace - '").append(nsDoc).append("') ");
            }
            return sb.toString();
        }

        @Override
        public String getUnrecognizedId() {
            // A missing element makes its part the text "null" through string concatenation, e.g.
            // "null-Document".
            return nsHeaderLocalName + "-" + nsDocLocalName;
        }
    }

    /**
     * Returns null for anything that is not a message definition whose defining component has both
     * an invisible BusAppHeader node and a Document child; otherwise returns a list of
     * header/document namespace keys.
     */
    public static final TopLevelDadNodes.CacheKeyProducer ENVELOPE_WRAPPER_ISO20022_MESSAGES_CACHER = new TopLevelDadNodes.QNameCacheKeyProducer() {
        @Override
        public Object getCacheKey(ConfigFile cf) {
            cf.openWithoutListening(this);
            if (cf.getObject() instanceof MessageDefinition) {
                
                MessageDefinition md = (MessageDefinition) cf.getObject();
                md.instantiateAllReferences();
                
                NamedComponentType nct = DadNodeUtils.getDefiningNamedComponentType(md);
                if (nct == null) {
                    return null;
                }
                
                // BusAppHeader node must exist
                DomChildOrAttribute busAppHeader = (DomChildOrAttribute) nct.getDomInvisible(BUS_APP_HDR);
                DomChildOrAttribute document = (DomChildOrAttribute) nct.getDomChild(DOCUMENT);
                if (busAppHeader == null || document == null)
                    return null;
                
                // The AppHdr lookup may return one node or a list of them; both become a list, and
                // any other result, including null, gives no key.
                Object appHdrChild = nct.getDomChild(APP_HDR);
                List<DomChildOrAttribute> appHdrs;
                if (appHdrChild instanceof List) {
                    appHdrs = (List<DomChildOrAttribute>) appHdrChild;
                } else if (appHdrChild instanceof DomChildOrAttribute) {
                    appHdrs = Collections.singletonList((DomChildOrAttribute) appHdrChild);
                } else {
                    return null;
                }
                
                List<Object> keys = new ArrayList<>();
                // One key per AppHdr child: children with namespaces H1 and H2 and a Document with
                // namespace D give (H1,D) and (H2,D).
                appHdrs.forEach(appHdr -> {keys.add(getCacheKeyForQName(appHdr.dadNode.getNamespaceURI(), document.dadNode.getNamespaceURI()));});
                // When BusAppHeader may occur zero times, (null,D) is added as well, so messages
                // without an AppHdr still match this definition.
                if (busAppHeader.dadNode.getMinOccurs().equals(Occurrence.OCCURS_ZERO))
                    keys.add(getCacheKeyForQName(null, document.dadNode.getNamespaceURI()));
                return keys;
                
            } else {
                return null;
            }
        }
    };

}
