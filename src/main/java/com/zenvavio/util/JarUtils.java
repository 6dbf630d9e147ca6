/*
 * Builds a jar file from an ArtifactContent, optionally with a manifest. Each content entry is
 * written in turn, and the entry may sit under a prefix directory. Two list entries can then be
 * added: the file list and the hash file from the artifact digest. An optional listener hears
 * about each added entry and, after the jar is closed, about completion.
 */
package com.zenvavio.util;

import com.ellaria.translator.util.ArtifactContent;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class JarUtils {
    public static final String JAR_EXTENSION = "jar";
    public static final String FILE_EXTENSION = "." + JAR_EXTENSION;
    public static final String FILE_LIST = "_FILE_LIST";
    public static final String HASHED_FILE_LIST = "_HASHED_FILE_LIST";

    /**
     * Writes the file list and hash list at the top level, with no listener.
     */
    public static void createJarFile(Manifest man,
                                     String file,
                                     ArtifactContent artifactContent) throws IOException {
        createJarFile(man, file, artifactContent, true, null, null);
    }

    public static void createJarFile(Manifest man,
                                     String file,
                                     ArtifactContent artifactContent,
                                     boolean includeFileList,
                                     JarProgressListener listener, String prefix) throws IOException {
        // A null prefix is treated as empty, so the equals checks below need no null test.
        if (prefix == null) {
            prefix = "";
        }
        // Resources close in reverse order, so the jar stream is finished and flushed before the
        // file stream closes. A null manifest gives a jar without one.
        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream fo = new BufferedOutputStream(fos, 2048);
             JarOutputStream jos = (man == null) ?
                     new JarOutputStream(fo) :
                     new JarOutputStream(fo, man)) {
            for (ArtifactContent.ArtifactEntry entry : artifactContent.getContent().values()) {
                if (prefix.equals("")) {
                    writeToJar(jos, entry.getEntryName(), entry.getEntryContent());
                } else {
                    // With a prefix, only entries whose isPrefixRequired is true are nested: with
                    // prefix "lib", "a.txt" becomes "lib/a.txt", and otherwise it stays "a.txt".
                    writeToJar(
                            jos,
                            (entry.isPrefixRequired() ? prefix + "/" : "") + entry.getEntryName(),
                            entry.getEntryContent());
                }
                if (listener != null) {
                    // The listener receives the name without any prefix.
                    listener.fileAddCompleted(entry.getEntryName());
                }
            }
            if (includeFileList) {
                if (prefix.equals("")) {
                    writeToJar(jos, FILE_LIST, artifactContent.getFileList());
                    writeToJar(jos, HASHED_FILE_LIST, artifactContent.getArtifactDigest().getHashFile());
                } else {
                    // The list entries always go under the prefix, whatever isPrefixRequired says.
                    writeToJar(jos, prefix + "/" + FILE_LIST, artifactContent.getFileList());
                    writeToJar(jos, prefix + "/" + HASHED_FILE_LIST, artifactContent.getArtifactDigest().getHashFile());
                }
            }
        }
        // Reached only if writing and closing succeeded; an exception skips finished.
        if (listener != null) {
            listener.finished();
        }
    }

    public static void writeToJar(JarOutputStream jos, String filename, byte[] content) throws IOException {
        // adds the content as a new entry with the given name to the jar file
        ZipEntry ze = new ZipEntry(filename);
        // The declared size must match the bytes written, or closeEntry throws a ZipException.
        ze.setSize(content.length);
        jos.putNextEntry(ze);
        jos.write(content);
        jos.closeEntry();
    }

    public interface JarProgressListener {
        public void fileAddCompleted(String name);

        public void finished();
    }
}
