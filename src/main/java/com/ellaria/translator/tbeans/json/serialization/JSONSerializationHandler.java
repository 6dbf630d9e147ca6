package com.ellaria.translator.tbeans.json.serialization;

import com.zenvavio.transformer.mom.MomNode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Abstract base class of serialization handlers
 * for JSON MomNodes
 */
public abstract class JSONSerializationHandler {

    protected JSONSerializationHandler() {
    }

    /**
     * Format and serialize JSON for the
     * given Mom tree. Note that this method is assumed
     * to thread safe so any mutable state must
     * be local, not shared.
     */
    abstract public void formatAsJSON(MomNode mn, Writer w)
            throws IOException;

    /**
     * Format and serialize JSON for the
     * given Mom tree. Note that this method is assumed
     * to thread safe so any mutable state must
     * be local, not shared.
     */
    public void formatAsJSON(MomNode mn, OutputStream out)
            throws IOException {
        // Encodes as UTF-8 and flushes but does not close, so the caller still owns the stream.
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        formatAsJSON(mn, w);
        // Without this flush, characters buffered in the writer would never reach the stream.
        w.flush();
    }

}
