/*
 * Maps the COBOL type of an item to a fixed-width binding, and says whether that type's field
 * needs a binary region. The two switches list the same types. Text-like and edited types get no
 * binding and no region, group items are rejected with an exception, and an unlisted type also
 * throws. They differ only for zoned decimal items, which always get a binding but need a region
 * only when signed with an embedded sign.
 */
package com.zenvavio.transformer.tbeans.cobol.bindings;

import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;

public class BindingFactory {
    
    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private BindingFactory() {}

    public static MainframeBytesToJavaObjectBinding createBinding(XsdDataItem cobolElement) {
        // A null type yields no binding, as text-like types do below, so callers must handle a
        // null return.
        if (cobolElement.getCobolType() == null) return null;

        switch (cobolElement.getCobolType()) {
            // Group items are refused outright rather than mapped to null, so callers must filter
            // them out before asking.
            case GROUP_ITEM : throw new IllegalStateException("Should not ask for a binding for a GROUP_ITEM");
            case ALPHABETIC_ITEM: return null;
            case ALPHANUMERIC_EDITED_ITEM: return null;
            case NUMERIC_EDITED_ITEM: return null;
            case ALPHANUMERIC_ITEM: return null;
            case EXTERNAL_FLOATING_ITEM: return null;

            // Ones that we do care about
            case NATIONAL_ITEM: return new NationalBinding(cobolElement);
            case PACKED_DECIMAL_ITEM: return new PackedDecimalBinding(cobolElement);
            case ZONED_DECIMAL_ITEM: return new ZonedDecimalBinding(cobolElement);
            case DBCS_ITEM: return new DbcsBinding(cobolElement);

            // Index, pointer and procedure or function pointer items are all handled as raw bytes,
            // like an octet stream.
            case OCTET_STREAM_ITEM:
            case INDEX_ITEM:
            case POINTER_ITEM:
            case PROC_POINTER_ITEM:
            case FUNC_POINTER_ITEM:
                return new OctetStreamBinding(cobolElement);

            // Both binary usages share one binding, which takes its size and its decoding from the
            // item's digits and sign.
            case BINARY_ITEM:
            case NATIVE_BINARY_ITEM:
                return new BinaryBinding(cobolElement);

            case SINGLE_FLOAT_ITEM: return new FloatBinding(cobolElement);

            case DOUBLE_FLOAT_ITEM: return new DoubleBinding(cobolElement);

            default:
                throw new IllegalStateException("Unrecognized cobol type for field " + cobolElement.getCobolType());
        }
    }

    public static boolean requiresBinaryRegions(XsdDataItem cobolElement) {
        // A null COBOL type has no binding, so it needs no binary region.
        if (cobolElement.getCobolType() == null) return false;

        switch (cobolElement.getCobolType()) {
            case GROUP_ITEM : throw new IllegalStateException("Should not ask for a binding for a GROUP_ITEM");
            case ALPHABETIC_ITEM: return false;
            case ALPHANUMERIC_EDITED_ITEM: return false;
            case NUMERIC_EDITED_ITEM: return false;
            case ALPHANUMERIC_ITEM: return false;
            case EXTERNAL_FLOATING_ITEM: return false;

            // Ones that require binary regions
            case NATIONAL_ITEM:
                return true;
            case PACKED_DECIMAL_ITEM:
                return true;
            case ZONED_DECIMAL_ITEM:
                // Only a signed zoned item whose sign is not in a separate byte needs a region:
                // signed with an embedded sign gives true, while an unsigned item or one with a
                // separate sign gives false.
                return cobolElement.isSigned() && !cobolElement.isSignSeparate();
            case DBCS_ITEM:
                return true;
            case OCTET_STREAM_ITEM:
            case INDEX_ITEM:
            case POINTER_ITEM:
            case PROC_POINTER_ITEM:
            case FUNC_POINTER_ITEM:
                return true;

            case BINARY_ITEM:
            case NATIVE_BINARY_ITEM:
                return true;

            case SINGLE_FLOAT_ITEM: return true;
            case DOUBLE_FLOAT_ITEM: return true;

            default:
                throw new IllegalStateException("Unrecognized cobol type for field " + cobolElement.getCobolType());
        }
    }
}
