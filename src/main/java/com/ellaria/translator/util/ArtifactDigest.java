package com.ellaria.translator.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The digest for an artifact content and its entries.
 * <p>
 * A hash list of the entries is calculated. To calculate a hash of an entry the
 * {@value #DIGEST_ALGORITHM} algorithm is used.
 * </p>
 * Then a list of all hashes is calculated as a list of lines
 * where each line is composed of the entry name, a separator ':' and the entry's hash.
 * </p>
 * The digest for the artifact is the hash of this list.
 */
public class ArtifactDigest {

    public static final String DIGEST_ALGORITHM = "SHA-256";

    /** The separator to be used between entries of the hash list */
    private static final String FILE_LIST_ELEMENT_SEPARATOR = "\n";

    /** The separator to be used between the entry name and the hash of this entry of the hash list */
    private static final char FILE_LIST_HASH_SEPARATOR = ':';

    /**
     * A hashmap listing the entry name and the entry's hash.
     * <p>
     * As the entries are created by the builder the entries cannot be directly modified.
     * </p>
     */
    private final Map<String, String> artifactEntriesHashMap;

    /** The list of all entries and their hashes */
    private final byte[] hashFile;

    /**
     * The digest of the artifact.
     * <p>
     * As described in the class' javadoc it is the hash of the list of all hashes
     * of the artifact's entries.
     * </p>
     * 
     * @see ArtifactDigest
     */
    private final String artifactHash;

    /**
     * The hash file is derived from the map and the artifact hash is derived from the hash file,
     * so this order is required.
     */
    private ArtifactDigest(Map<String, String> digestMap) {
        this.artifactEntriesHashMap = Collections.unmodifiableMap(digestMap);
        this.hashFile = buildHashFileList(artifactEntriesHashMap);
        this.artifactHash = calculateDigest(hashFile);
    }

    /**
     * Rebuilds a digest from a stored hash file; the artifact hash is recomputed from the same
     * bytes, so it matches the original when the content is identical.
     */
    public ArtifactDigest(byte[] hashFile) {
        this.hashFile = hashFile;
        this.artifactHash = calculateDigest(this.hashFile);
        this.artifactEntriesHashMap = Collections.unmodifiableMap(buildArtifactEntriesHash(this.hashFile));
    }

    public Map<String, String> getArtifactEntriesHashMap() {
        return artifactEntriesHashMap;
    }

    public byte[] getHashFile() {
        return hashFile;
    }

    public String getArtifactHash() {
        return artifactHash;
    }

    /**
     * Lines are sorted so that the HashMap's iteration order does not change the bytes, and
     * therefore does not change the artifact hash.
     */
    private static byte[] buildHashFileList(Map<String, String> entriestHash) {
        // a simple list of file/hash lines (sorted)
        return entriestHash.entrySet()
            .stream()
            .map(entry -> entry.getKey() + FILE_LIST_HASH_SEPARATOR + entry.getValue())
            .sorted()
            .collect(Collectors.joining(FILE_LIST_ELEMENT_SEPARATOR))
            .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Each line is split on ':' and only the first two parts are kept; Base64 never contains ':',
     * but an entry name containing one would be cut short. A repeated name throws
     * IllegalStateException from toMap.
     */
    private static Map<String, String> buildArtifactEntriesHash(byte[] hashFileList) {
        return Arrays.stream(new String(hashFileList, StandardCharsets.UTF_8).split(FILE_LIST_ELEMENT_SEPARATOR)) //
            .map(line -> line.split(String.valueOf(FILE_LIST_HASH_SEPARATOR)))//
            .collect(Collectors.toMap(p -> p[0], p -> p[1]));
    }

    /**
     * Builder for {@link ArtifactDigest}.
     * <p>
     * Replaces hashes of entries with same reference (name) to latest one.
     */
    public static class ArtifactDigestBuilder {

        private final Map<String, String> digestMap = new HashMap<>();

        public String registerEntry(String entryName, byte[] content) {
            // The hash is Base64 of SHA-256, 44 characters for any input.
            String hash = calculateDigest(content);
            digestMap.put(entryName, hash);
            return hash;
        }

        public ArtifactDigest build() {
            return new ArtifactDigest(digestMap);
        }
    }

    private static String calculateDigest(byte[] content) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(DIGEST_ALGORITHM);
            return Base64.getEncoder().encodeToString(md.digest(content));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a standard algorithm every JVM must provide, so this state is not
            // expected.
            throw new IllegalStateException(e);
        }
    }
}
