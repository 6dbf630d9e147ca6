/*
 * A ComplexContentRestriction whose owner is a NamedType carrying a ComplexTypeRestriction runs
 * convergeToBase with a null argument without throwing.
 */
package com.zenvavio.transformer.dad;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

class ComplexContentRestrictionTest {

   @Test
   void convergeToBaseAcceptsAComplexTypeRestrictionOwner() {
      NamedType nt = new NamedType();
      nt.setComplexTypeRestriction(new ComplexTypeRestriction(), null);
      ComplexContentRestriction ccr = new ComplexContentRestriction(nt);

      assertDoesNotThrow(() -> ccr.convergeToBase(null));
   }
}
