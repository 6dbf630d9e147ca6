package com.zenvavio.transformer.w3c.xmlschema.facets;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class WhitespaceFacetImplTest {

   @Test
   void decodedFacetWithoutValueIsInvalid() throws Exception {
      // Decoding creates the facet empty and then sets each attribute found; here only "fixed".
      WhitespaceFacetImpl facet = new WhitespaceFacetImpl();
      facet.setStringValue("fixed", "false");

      assertFalse(facet.isValid());
   }
}
