/*
 * Forms the common base for fixed-width field bindings. Each binding holds the item metadata and a
 * byte length fixed at construction. It decodes through fromBytes and encodes through toBytes,
 * which owns buffer allocation and calls the subclass hook.
 */
package com.zenvavio.transformer.tbeans.cobol.bindings;

import com.legstar.coxb.convert.CobolConversionException;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;

public abstract class MainframeBytesToJavaObjectBinding<T> {

    protected final XsdDataItem _xdi;
    private final int _byteLength;

    protected MainframeBytesToJavaObjectBinding(XsdDataItem xdi, int byteLength) {
        _xdi = xdi;
        _byteLength = byteLength;
    }

    public final int getByteLength() {
        return _byteLength;
    }

    public abstract T fromBytes(byte[] bytes) throws BotConstructionException, CobolConversionException;

    /**
     * Subclasses write into a zero-filled buffer that already has the field's length, and any
     * bytes they leave unwritten stay zero.
     */
    protected abstract void toByteArray(T object, byte[] byteArray) throws CobolConversionException;


    public final byte[] toBytes(T object) {
        // A null object skips conversion and yields an all-zero buffer of the field width.
        byte[] bytes = new byte[_byteLength];
        if (object != null) {
            // Exceptions other than the two caught here, such as ClassCastException or
            // IllegalStateException, reach the caller.
            try {
                toByteArray(object, bytes);
            } catch (CobolConversionException e) {
                // conversion failures leave the zero-filled buffer
            } catch (ArithmeticException e) {
                // conversion failures leave the zero-filled buffer
            }
        }

        return bytes;
    }
}
