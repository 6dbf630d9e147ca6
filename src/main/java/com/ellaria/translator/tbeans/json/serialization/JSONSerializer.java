package com.ellaria.translator.tbeans.json.serialization;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Base class for streaming JSON writers. Start and end calls must be paired, and a field name
 * comes before each value inside an object.
 */
public abstract class JSONSerializer {

    /**
     * Option for serialization.
     */
    public static final short SERIALIZE_UNFORMATTED = 0;

    /**
     * Option for serialization.
     */
    public static final short SERIALIZE_FORMATTED = 1;

    /**
     * Sub-class implementations with this constructor must call
     * createGenerator
     */
    public JSONSerializer() {
    }

    /**
     * Create /serializer with a given writer
     */
    public JSONSerializer(Writer w, short options)
            throws IOException {
    }

    /**
     * Create /serializer with a given OutputStream
     */
    public JSONSerializer(OutputStream out, short options)
            throws IOException {

    }

    /**
     * Internal helper to create a new generator
     */
    abstract protected void createGenerator(Writer w, short options) throws IOException;

    /**
     * Output simple value
     */
    abstract public void writeSimpleValue(Object value)
            throws IOException;

    /**
     * Each call needs a matching endObject.
     */
    abstract public void startObject()
            throws IOException;

    abstract public void endObject()
            throws IOException;

    /**
     * Each call needs a matching endArray.
     */
    abstract public void startArray()
            throws IOException;

    abstract public void endArray()
            throws IOException;

    // -------------------------------------------------------------
    // Convenience methods - output key
    // -------------------------------------------------------------

    /**
     * Output field name;
     */
    abstract public void writeFieldName(String name)
            throws IOException;

    /**
     * flush
     */
    abstract public void flush()
            throws IOException;

}
