/*
 * Checks how XsdDataItem derives a COBOL type, digit counts, sign and minimum storage length from
 * a data item's PICTURE and USAGE. It also checks that BindingFactory builds a binding whose bytes
 * follow those rules. Items that cannot be typed get an error message and a null type rather than
 * an exception.
 */
package com.zenvavio.transformer.tbeans.cobol.legstar.model;

import com.legstar.coxb.convert.CobolConversionException;
import com.zenvavio.transformer.tbeans.cobol.bindings.BindingFactory;
import com.zenvavio.transformer.tbeans.cobol.bindings.MainframeBytesToJavaObjectBinding;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XsdDataItemTest {

    /**
     * Builds an item named TEST with only a picture and a usage, passing null through when either
     * is absent; it uses the default model and a null third argument.
     */
    private static XsdDataItem item(final String picture, final CobolUsage.Usage usage) throws CobolConversionException {
        final CobolDataItem cobolDataItem = new CobolDataItem("TEST");
        cobolDataItem.setPicture(picture);
        cobolDataItem.setUsage(usage);
        return new XsdDataItem(cobolDataItem, new DefaultCob2XsdModel(), null);
    }

    @Nested
    class PictureAndUsage {

        @Test
        void packedDecimalTakesHalfAByteADigitAndOneForTheSign() throws Exception {
            // S9(5)V99 has seven digits, two after the implied point V, and is signed. Packed
            // decimal stores two digits a byte plus a sign nibble: (7 + 1) / 2 = 4 bytes.
            final XsdDataItem xdi = item("S9(5)V99", CobolUsage.Usage.PACKEDDECIMAL);
            assertNull(xdi.getErrorMessage());
            assertEquals(CobolType.PACKED_DECIMAL_ITEM, xdi.getCobolType());
            assertEquals(7, xdi.getTotalDigits());
            assertEquals(2, xdi.getFractionDigits());
            assertTrue(xdi.isSigned());
            assertEquals(4, xdi.getMinStorageLength());
            assertEquals("PACKED-DECIMAL", xdi.getUsageForCobol());
        }

        @Test
        void alphanumericTakesAByteACharacter() throws Exception {
            // X(10) expands to ten X, one byte each; a picture of only A is alphabetic, and the B
            // and / insertion characters make it edited.
            final XsdDataItem xdi = item("X(10)", null);
            assertEquals(CobolType.ALPHANUMERIC_ITEM, xdi.getCobolType());
            assertEquals(10, xdi.getMinStorageLength());
            assertEquals(CobolType.ALPHABETIC_ITEM, item("AAA", null).getCobolType());
            assertEquals(CobolType.ALPHANUMERIC_EDITED_ITEM, item("XXBX/X", null).getCobolType());
        }

        @Test
        void binaryTakesTwoFourOrEightBytesByDigits() throws Exception {
            // Binary width by digit count: 4 digits take 2 bytes, 5 take 4, and 10 take 8. Without
            // S the item is unsigned.
            final XsdDataItem xdi = item("9(4)", CobolUsage.Usage.BINARY);
            assertEquals(CobolType.BINARY_ITEM, xdi.getCobolType());
            assertFalse(xdi.isSigned());
            assertEquals(2, xdi.getMinStorageLength());
            assertEquals(4, item("9(5)", CobolUsage.Usage.BINARY).getMinStorageLength());
            assertEquals(8, item("S9(10)", CobolUsage.Usage.NATIVEBINARY).getMinStorageLength());
        }

        @Test
        void zonedDecimalTakesAByteADigitAndOneMoreForASeparateSign() throws Exception {
            // Zoned decimal uses one byte for each of the 4 digits, and the sign shares the last
            // digit's byte. SIGN SEPARATE adds a byte, giving 5.
            final XsdDataItem trailing = item("S9(3)V9", null);
            assertEquals(CobolType.ZONED_DECIMAL_ITEM, trailing.getCobolType());
            assertEquals(4, trailing.getMinStorageLength());
            assertFalse(trailing.isSignLeading());
            assertFalse(trailing.isSignSeparate());

            final CobolDataItem cobolDataItem = new CobolDataItem("TEST");
            cobolDataItem.setPicture("S9(3)V9");
            cobolDataItem.setSign(true);
            cobolDataItem.setSignLeading(true);
            cobolDataItem.setSignSeparate(true);
            final XsdDataItem leadingSeparate = new XsdDataItem(cobolDataItem, new DefaultCob2XsdModel(), null);
            assertTrue(leadingSeparate.isSignLeading());
            assertTrue(leadingSeparate.isSignSeparate());
            assertEquals(5, leadingSeparate.getMinStorageLength());
        }

        @Test
        void nationalFloatsIndexAndPointerHaveFixedWidths() throws Exception {
            // National characters take two bytes each, so N(5) needs 10.
            assertEquals(CobolType.NATIONAL_ITEM, item("N(5)", null).getCobolType());
            assertEquals(10, item("N(5)", CobolUsage.Usage.NATIONAL).getMinStorageLength());

            // Floats, index and pointer need no picture. Their widths are 4 bytes for single
            // float, index and pointer and 8 for double float, and a float counts as signed with
            // fraction digits.
            final XsdDataItem single = item(null, CobolUsage.Usage.SINGLEFLOAT);
            assertEquals(CobolType.SINGLE_FLOAT_ITEM, single.getCobolType());
            assertEquals(4, single.getMinStorageLength());
            assertTrue(single.isSigned());
            assertTrue(single.getFractionDigits() > 0);
            assertEquals(8, item(null, CobolUsage.Usage.DOUBLEFLOAT).getMinStorageLength());
            assertEquals(4, item(null, CobolUsage.Usage.INDEX).getMinStorageLength());
            assertEquals(4, item(null, CobolUsage.Usage.POINTER).getMinStorageLength());
        }

        @Test
        void numericEditedCountsDigitPositionsAndEveryPrintedCharacter() throws Exception {
            // A floating $ string: its first $ is no digit. CR takes two bytes.
            final XsdDataItem xdi = item("$$,$$9.99CR", null);
            // The four $ give three digit positions, and 9 and 99 bring the total to six, two of
            // them after the point. CR makes the item signed, and each of the 11 characters takes
            // one byte.
            assertEquals(CobolType.NUMERIC_EDITED_ITEM, xdi.getCobolType());
            assertEquals(6, xdi.getTotalDigits());
            assertEquals(2, xdi.getFractionDigits());
            assertTrue(xdi.isSigned());
            assertEquals(11, xdi.getMinStorageLength());
        }

        @Test
        void externalFloatingPointCountsItsMantissa() throws Exception {
            // In +9.9(5)E+99 the mantissa 9.99999 gives six digits, five after the point. Storage
            // counts every printed character: +, 9, ., five 9s, E, + and 99 make 12.
            final XsdDataItem xdi = item("+9.9(5)E+99", null);
            assertEquals(CobolType.EXTERNAL_FLOATING_ITEM, xdi.getCobolType());
            assertEquals(6, xdi.getTotalDigits());
            assertEquals(5, xdi.getFractionDigits());
            assertEquals(12, xdi.getMinStorageLength());
        }

        @Test
        void aPictureItCannotTakeGivesAnErrorAndNoType() throws Exception {
            // Mixing 9 and X fits no category, and the item keeps its raw picture for reporting.
            final XsdDataItem mixed = item("S9(5)X", null);
            assertNotNull(mixed.getErrorMessage());
            assertNull(mixed.getCobolType());
            assertEquals("S9(5)X", mixed.getPicture());

            // An alphanumeric picture cannot be binary. Nineteen binary digits, an unclosed repeat
            // count, and DISPLAY with no picture are also reported as errors.
            final XsdDataItem wrongUsage = item("X(5)", CobolUsage.Usage.BINARY);
            assertNotNull(wrongUsage.getErrorMessage());
            assertNull(wrongUsage.getCobolType());

            assertNotNull(item("9(19)", CobolUsage.Usage.BINARY).getErrorMessage());
            assertNotNull(item("X(", null).getErrorMessage());
            assertNotNull(item(null, CobolUsage.Usage.DISPLAY).getErrorMessage());
        }
    }

    @Nested
    class Binding {

        @Test
        @SuppressWarnings("unchecked")
        void packedDecimalValueRoundTrips() throws Exception {
            // The binding made from the packed item reports the same 4-byte width.
            final MainframeBytesToJavaObjectBinding<Object> binding =
                    BindingFactory.createBinding(item("S9(5)V99", CobolUsage.Usage.PACKEDDECIMAL));
            assertEquals(4, binding.getByteLength());
            // -12345.67 packs as the digits 1234567 followed by the negative sign nibble D, giving
            // 12 34 56 7D; the scale of 2 from V99 restores the point when reading back.
            final byte[] bytes = binding.toBytes(new BigDecimal("-12345.67"));
            assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x7D}, bytes);
            assertEquals(new BigDecimal("-12345.67"), binding.fromBytes(bytes));
        }
    }
}
