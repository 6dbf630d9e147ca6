package com.zenvavio.transformer.dad.simpletypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PathParsedStringStructureTest {

    /** Shifting "../../a" left by one step drops the first ".." and keeps the rest. */
    @Test
    void shiftLeftDropsTheFirstLeadingParentStep() {
        PathParsedStringStructure ppss = new PathParsedStringStructure("../../a");

        // Only one parent step is dropped. The remaining step and the name keep their order.
        assertEquals("../a", ppss.shiftLeftAndPreserveOffsets(1).toString());
    }
}
