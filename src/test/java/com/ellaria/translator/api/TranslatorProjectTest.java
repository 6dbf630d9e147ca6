package com.ellaria.translator.api;

import com.ellaria.translator.licensing.RuntimeLicenceControl;
import com.zenvavio.licensing.InternalException;

import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TranslatorProjectTest {

    /**
     * The sample project packed by the README's script is found in the jar by its manifest prefix
     * and file list; opening it creates the licence control, which has no key and refuses.
     */
    @Test
    void loadingTheSampleProjectJarStopsAtTheLicenceControl() throws Exception {
        // The script writes into target and must be run from the project root with sh on the path.
        Process pack = new ProcessBuilder("sh", "examples/build-sample-jar.sh", "target/test-sample-project.jar")
                .inheritIO().start();
        // A failed packing stops the test before the jar is opened.
        assertEquals(0, pack.waitFor());

        try (InputStream jar = Files.newInputStream(Paths.get("target/test-sample-project.jar"))) {
            RuntimeException refused = assertThrows(RuntimeException.class, () -> new TranslatorProject(jar));

            assertInstanceOf(InternalException.class, refused.getCause());
            // Shows the refusal came from the licence control, not from reading the jar.
            assertTrue(Arrays.stream(refused.getStackTrace())
                    .anyMatch(e -> e.getClassName().equals(RuntimeLicenceControl.class.getName())));
        }
    }
}
