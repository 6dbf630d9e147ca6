package com.zenvavio.transformer.mom;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ByteRMC_1Test {

    /** A high byte is malformed under US-ASCII: it becomes '?' and the text after it is kept. */
    @Test
    void malformedByteIsReplacedAndTheRestIsKept() {
        // 0xE9 is above 0x7F, so US-ASCII cannot decode it. The bytes around it are plain ASCII.
        byte[] data = {'a', (byte) 0xE9, 'b', 'c'};

        ByteRMC_1 rmc = new ByteRMC_1(data, StandardCharsets.US_ASCII);

        assertEquals("a?bc", rmc.readString());
    }
}
