/*
 * Builds a MomNode tree from XML given as a DOM node, string, Source, stream or InputSource. Each
 * constant only forwards its input to the matching XMLDecoder.decode overload. makeFromXML does
 * the shared work: it prepares an empty root with dynamic structure validation switched off, and
 * feeds the decoder's events to a MomNodeXMLDecoderClient. It then validates the finished tree
 * once and switches dynamic validation back on.
 */
package com.zenvavio.transformer.mom;

import com.ellaria.translator.decoder.DecoderClient;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.util.XMLDecoder;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

abstract class MomReaderFromXml<T> {
    static final MomReaderFromXml<Node> BUILD_FROM_DOM = new MomReaderFromXml<Node>() {
        @Override
        void decode(XMLDecoder decoder, DecoderClient client, Node xml)
                throws SAXException {
            decoder.decode(null, client, xml);
        }
    };
    static final MomReaderFromXml<String> BUILD_FROM_STRING = new MomReaderFromXml<String>() {
        @Override
        void decode(XMLDecoder decoder, DecoderClient client, String xml)
                throws SAXException, IOException {
            decoder.decode(null, client, xml);
        }
    };
    static final MomReaderFromXml<Source> BUILD_FROM_SOURCE = new MomReaderFromXml<Source>() {
        @Override
        void decode(XMLDecoder decoder, DecoderClient client, Source xml)
                throws SAXException, IOException {
            decoder.decode(null, client, xml);
        }
    };
    static final MomReaderFromXml<InputStream> BUILD_FROM_STREAM = new MomReaderFromXml<InputStream>() {
        @Override
        void decode(XMLDecoder decoder, DecoderClient client, InputStream xml)
                throws SAXException, IOException {
            decoder.decode(null, client, xml);
        }
    };
    static final MomReaderFromXml<InputSource> BUILD_FROM_INPUT_SOURCE = new MomReaderFromXml<InputSource>() {
        @Override
        void decode(XMLDecoder decoder, DecoderClient client, InputSource xml)
                throws SAXException, IOException {
            decoder.decode(null, client, xml);
        }
    };

    abstract void decode(XMLDecoder decoder, DecoderClient client, T xml)
            throws SAXException, IOException;

    MomNode makeFromXML(DadNode definition, T xml, int flags, boolean useDefaults)
            throws SAXException, IOException {

        MomNode mom = MomReaderFromXml.prepareMom(definition, xml, flags, useDefaults);
        // The client gets the flags with USE_DEFAULT_VALUES already merged in, so it doesn't need
        // the separate boolean.
        MomNodeXMLDecoderClient decoderClient = new MomNodeXMLDecoderClient(mom, effectiveFlags(flags, useDefaults));
        // The decoder comes from TransformerEnv and is handed back right after decoding.
        XMLDecoder decoder = TransformerEnv.getXMLDecoder(XMLDecoder.NAMESPACE_AWARE);
        this.decode(decoder, decoderClient, xml);
        TransformerEnv.finishedWithXMLDecoder(decoder);
        mom.resetParseOrigin();

        // The tree returned is the one the client reports, not the local mom reference.
        MomNode resultingMom = decoderClient.getMomNode();
        // Structure checks were suppressed while nodes were being added, so the whole tree is
        // validated here once. Afterwards suppression is lifted so that later changes are checked
        // as they happen.
        resultingMom.validateStructure();
        resultingMom.setSuppressDynamicStructureValidation(false);

        return resultingMom;
    }

    /**
     * Sets USE_DEFAULT_VALUES on top of the caller's bits. With flags 0 and useDefaults true the
     * result is USE_DEFAULT_VALUES; with useDefaults false, flags come back unchanged.
     */
    private static int effectiveFlags(int flags, boolean useDefaults) {
        int effectiveFlags = flags;
        if (useDefaults) {
            effectiveFlags |= MomNode.USE_DEFAULT_VALUES;
        }
        return effectiveFlags;
    }

    private static <T> MomNode prepareMom(DadNode definition, T xml, int flags, boolean useDefaults) {
        MomNode mom = MomNode.makeMomWithRootForXmlParsing(definition);
        // A parse context for stored positions is set up only for String input, and only when
        // every bit of STORE_POSITIONS is set in flags. Other input types never get one.
        if (xml instanceof String) {
            if ((flags & MomNode.STORE_POSITIONS) == MomNode.STORE_POSITIONS) {
                mom.setUpParseContext((String) xml, useDefaults);
            }
        }
        mom.setSuppressDynamicStructureValidation(true);
        return mom;
    }


}
