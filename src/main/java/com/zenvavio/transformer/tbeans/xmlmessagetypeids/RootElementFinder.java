/*
 * Identifies an XML message by its first element's name: each call hands out a new
 * RootElementMTIDecoderClient and keys definitions with Messages.ROOT_ELEMENT_CACHER.
 */
package com.zenvavio.transformer.tbeans.xmlmessagetypeids;

import com.zenvavio.transformer.configfiles.configfilegroups.Messages;
import com.zenvavio.transformer.configfiles.configfilegroups.TopLevelDadNodes;

public class RootElementFinder extends XMLMessageTypeIdentifier {
    public MTIDecoderClient getDecoderClient() {
        return new RootElementMTIDecoderClient();
    }

    public TopLevelDadNodes.CacheKeyProducer getCacheKeyProducer() {
        return Messages.ROOT_ELEMENT_CACHER;
    }
}
