package com.zenvavio.transformer.tbeans.xmlmessagetypeids;

import com.ellaria.translator.decoder.DecoderClient;

public interface MTIDecoderClient extends DecoderClient {
    /**
     * Should only be called after all the work has been carried out.
     * The object returned can be used to look ups in a TopLevelDadNodesCache
     */
    Object getCacheKey();

    /**
     * The returned text is appended after "There is no MessageDefinition " when building the
     * exception message.
     */
    String getUnrecognizedErrorMessage( String definitionType );

    String getUnrecognizedId();
}
