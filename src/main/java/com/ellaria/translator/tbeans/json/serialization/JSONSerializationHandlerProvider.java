package com.ellaria.translator.tbeans.json.serialization;

/**
 * Factory of instances for Serialization handlers
 * for JSON MomNodes.
 */
public interface JSONSerializationHandlerProvider {
    /**
     * Options take the JSONSerializer values SERIALIZE_UNFORMATTED (0) or SERIALIZE_FORMATTED (1).
     */
    JSONSerializationHandler provideJSONSerializationHandler(
            short options);
}
