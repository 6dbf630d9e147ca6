/*
 * Checks that findCandidateEntryPointJars turns the dotted key into a directory path and keeps
 * only the jars whose base name is the key's last segment.
 */
package com.zenvavio.transformer.plugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DeployDirectoryProjectManagerTest
{
    @Test
    void candidatesAreOnlyTheJarsOfTheRequestedKey(@TempDir Path deploy) throws Exception
    {
        Path dir = Files.createDirectories(deploy.resolve("com/acme"));
        for (String name : new String[] {"api-1.0.jar", "apiext-2.0.jar", "api-ext-3.0.jar"})
            Files.createFile(dir.resolve(name));
        DeployDirectoryProjectManager manager =
                new DeployDirectoryProjectManager(deploy.toFile(), deploy.resolve("work").toFile());

        // com.acme.api looks in com/acme and keeps api-1.0.jar. apiext-2.0.jar and api-ext-3.0.jar
        // start with api but have other base names and are left out.
        List<String> names = Arrays.stream(manager.findCandidateEntryPointJars("com.acme.api")).map(File::getName).toList();

        assertEquals(List.of("api-1.0.jar"), names);
    }
}
