package com.ellaria.translator.tbeans.json.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * <p>
 * Jackson has a check that precludes null keys.
 * <p>
 * Select this serializer in the context of a JsonGenerator to substitute
 * the illegal field name with an empty string.
 */
public class NullKeySerializer extends StdSerializer<Object> {

    /**
     * Passes a null handled type to StdSerializer.
     */
    public NullKeySerializer() {
        this(null);
    }

    private NullKeySerializer(Class<Object> aClass) {
        super(aClass);
    }

    @Override
    public void serialize(Object value, JsonGenerator jgen,
                          SerializerProvider provider) throws IOException {
        // The value is ignored, and every null key is written as an empty field name.
        jgen.writeFieldName("");
    }
}
