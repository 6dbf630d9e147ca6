/*
 * Identifies an XML message by the xsi:type on its first element rather than by the element name.
 * The client keys its lookup by the resolved xsi:type namespace URI and local name, and
 * TYPE_WRAPPER_MESSAGES_CACHER keys each message definition by its defining named component type,
 * both through getCacheKeyForQName so the two keys can match.
 */
package com.zenvavio.transformer.tbeans.xmlmessagetypeids;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.configfilegroups.TopLevelDadNodes;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.NamedComponentType;

public class XsiTypeFinder extends XMLMessageTypeIdentifier {
    public MTIDecoderClient getDecoderClient() {
        return new XsiTypeMTIDecoderClient();
    }

    public TopLevelDadNodes.CacheKeyProducer getCacheKeyProducer() {
        return TYPE_WRAPPER_MESSAGES_CACHER;
    }

    private static class XsiTypeMTIDecoderClient extends RootElementMTIDecoderClient {
        public Object getCacheKey() {
            return TopLevelDadNodes.QNameCacheKeyProducer.getCacheKeyForQName(_xsiTypeNS, _xsiTypeLocalName);
        }

        public String getUnrecognizedErrorMessage(String definitionType) {
            // With no xsi:type the key was built from two nulls, so the text says no xsi:type was
            // found instead of naming a type.
            if (null == getXsiTypeQName()) {
                return "Cannot identify " + definitionType + " - no xsi:type found in document";
            }
            return "There is no " + definitionType +
                    " corresponding to xsi:type '" + getXsiTypeQName() +
                    "' (Namespace URI - '" + getXsiTypeNamespaceURI() + "')";
        }
    }

    /**
     * Only message definitions with a type wrapper message get a key; other files, and those with
     * no defining type found, yield null. References are instantiated before the defining type is
     * looked up.
     */
    public static final TopLevelDadNodes.CacheKeyProducer TYPE_WRAPPER_MESSAGES_CACHER = new TopLevelDadNodes.QNameCacheKeyProducer() {
        public Object getCacheKey(ConfigFile cf) {
            cf.openWithoutListening(this);
            if (cf.getObject() instanceof MessageDefinition) {
                MessageDefinition md = (MessageDefinition) cf.getObject();
                if (null != md.getMessageContent().getTypeWrapperMessage()) {
                    md.instantiateAllReferences();
                    NamedComponentType nct = DadNodeUtils.getDefiningNamedComponentType(md);
                    if (null != nct) {
                        return getCacheKeyForQName(nct.getNamespaceURI(), nct.getName().toString());
                    }
                }
            }
            return null;
        }
    };
}
