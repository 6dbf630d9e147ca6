package com.zenvavio.transformer.externalobjects;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClassToDadTest {

    /**
     * Run as a user runs it, in its own JVM, since it ends with System.exit: the project cannot
     * be opened past the licence control, so it logs that refusal, prints its usage and exits 64.
     */
    @Test
    void importStopsAtTheLicenceControlOfTheSampleProject() throws Exception {
        Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
        // The child JVM gets the test classpath, so it loads the classes under test. Merged stderr
        // puts the refusal and the usage in one stream.
        Process process = new ProcessBuilder(java.toString(), "-cp", System.getProperty("java.class.path"),
                ClassToDad.class.getName(), "-p", "examples/sample-project/sample.tpj", "-c", "java.util.Date")
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        // The output is the assertion message, so a failure shows what the child printed.
        assertEquals(64, process.waitFor(), output);
        assertTrue(output.contains("RuntimeLicenceControl.<init>"), output);
        assertTrue(output.contains("Usage: ClassToDad"), output);
    }
}
