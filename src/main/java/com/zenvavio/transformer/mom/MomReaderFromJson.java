/*
 * Builds a MomNode tree from JSON given either as a String or as a byte array. Each constant only
 * wraps its input type as ReadableMessageContent through MessageContentFactory. makeFromJSON then
 * picks a parser and hands definition, content and parser to MomNode.makeMom.
 */
package com.zenvavio.transformer.mom;

import com.ellaria.translator.tbeans.json.JSONInteroperabilityParser;
import com.ellaria.translator.tbeans.json.JSONParser;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;

import java.nio.charset.CharacterCodingException;

abstract class MomReaderFromJson<T> {
    static final MomReaderFromJson<String> BUILD_FROM_JSON_STRING = new MomReaderFromJson<String>() {
        @Override
        ReadableMessageContent getRMC(MessageDefinitionGroup mdg, String decodable) {
            return MessageContentFactory.getDefaultRMC(mdg, decodable);
        }
    };

    static final MomReaderFromJson<byte[]> BUILD_FROM_JSON_BYTE_ARRAY = new MomReaderFromJson<byte[]>() {
        @Override
        ReadableMessageContent getRMC(MessageDefinitionGroup mdg, byte[] decodable) {
            try {
                return MessageContentFactory.getDefaultRMC(mdg, decodable);
            } catch (CharacterCodingException e) {
                // The override's signature declares no checked exceptions, so a decoding failure
                // on the bytes is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    };


    abstract ReadableMessageContent getRMC(MessageDefinitionGroup mdg, T decodable);


    MomNode makeFromJSON(DadNode definition, T decodable, boolean useDefaults)
            throws ParseException {

        ReadableMessageContent content = this.getRMC(definition.getDefiningGroup(), decodable);
        // Uses the definition's own parser when it is already a JSONParser; otherwise the
        // definition is wrapped in a JSONInteroperabilityParser.
        JSONParser parser = (definition.dgetParser() instanceof JSONParser ? (JSONParser) definition.dgetParser() : new JSONInteroperabilityParser(definition));
        return MomNode.makeMom(definition, content, useDefaults, parser);
    }
}
