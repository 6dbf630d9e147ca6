/*
 * Binds a double-byte character field, sized by the library from the item's picture through the
 * shared base-class width.
 */
package com.zenvavio.transformer.tbeans.cobol.bindings;

import com.legstar.coxb.convert.CobolConversionException;
import com.legstar.coxb.impl.CDbcsBinding;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;

public class DbcsBinding extends MainframeBytesToJavaObjectBinding<String> {
    public DbcsBinding(XsdDataItem cobolElement) {
        // The width is computed once from the picture, and it sets the length of every buffer that
        // toBytes allocates for this field.
        super(cobolElement, CDbcsBinding.calcDbcsByteLength(cobolElement.getPicture()));
    }

    @Override
    public String fromBytes(byte[] bytes) throws BotConstructionException, CobolConversionException {
        return null;
    }

    @Override
    protected void toByteArray(String object, byte[] byteArray) throws CobolConversionException {

    }
}
