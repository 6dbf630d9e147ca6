package com.ellaria.translator.util;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * The content of to be deployed artifacts.
 * <p>
 * Defines a list of entries and provides access to each entry as well
 * as manipulation of such an entry.
 */
public class ArtifactContent {

    /**
     * The various entries of the artifact content.
     */
    public static class ArtifactEntry {

        private final String name;

        private final byte[] content;

        /**
         * When true, the artifact prefix is prepended to this entry's name in the digest.
         */
        private final boolean prefix;

        private ArtifactEntry(String name, byte[] content, boolean prefix) {
            this.name = name;
            this.content = content;
            this.prefix = prefix;
        }

        public String getEntryName() {
            return name;
        }

        public byte[] getEntryContent() {
            return content;
        }

        public boolean isPrefixRequired() {
            return prefix;
        }
    }

    /**
     * Builder for {@link ArtifactContent}.
     * <p>
     * Allows to register the entries of the artifact content.
     */
    public static class ArtifactContentBuilder {

        /**
         * A TreeMap keeps entries sorted by name, and adding the same name again replaces the
         * earlier entry.
         */
        private final Map<String, ArtifactEntry> contentMap = new TreeMap<>();

        public void add(String name, byte[] content, boolean prefix) {
            contentMap.put(name, new ArtifactEntry(name, content, prefix));
        }

        /**
         * Builds the artifact content.
         *
         * @param prefix
         *            the prefix to be added to all entries that require the prefix.
         * @return the artifact content.
         */
        public ArtifactContent build(String prefix) {
            return new ArtifactContent(prefix, contentMap);
        }
    }

    /** The separator to be used between all elements of the file list */
    private static final String FILE_LIST_ELEMENT_SEPARATOR = "\n";

    /**
     * The prefix to be added to all entries of the content that express
     * that they require this prefix.
     */
    private final String prefix;

    /**
     * The actual entries of the content.
     * <p>
     * As the entries are created by the builder the entries cannot be directly modified.
     * The collection is sorted. See {@link ArtifactContentBuilder}.
     * </p>
     * 
     * @see ArtifactContentBuilder
     */
    private final Map<String, ArtifactEntry> contentMap;

    /**
     * The digest of the artifact.
     */
    private final ArtifactDigest artifactDigest;

    private ArtifactContent(String prefix, Map<String, ArtifactEntry> contentMap) {
        this.prefix = prefix;
        // The view wraps the builder's map without copying it, so later add calls on the same
        // builder show up here, though the digest stays as it was computed.
        this.contentMap = Collections.unmodifiableMap(contentMap);

        ArtifactDigest.ArtifactDigestBuilder artifactDigestBuilder = new ArtifactDigest.ArtifactDigestBuilder();
        contentMap.values().stream()
            .forEach(entry -> artifactDigestBuilder.registerEntry((entry.isPrefixRequired() ? prefix : "") + entry.getEntryName(), entry.getEntryContent()));
        this.artifactDigest = artifactDigestBuilder.build();
    }

    public String getPrefix() {
        return prefix;
    }

    public Map<String, ArtifactEntry> getContent() {
        return contentMap;
    }

    /**
     * Entry names in sorted order, joined by newlines without a trailing newline, encoded as
     * UTF-8; an empty map gives zero bytes.
     */
    public byte[] getFileList() {
        return contentMap.keySet().stream().collect(Collectors.joining(FILE_LIST_ELEMENT_SEPARATOR)).getBytes(StandardCharsets.UTF_8);
    }

    public ArtifactDigest getArtifactDigest() {
        return artifactDigest;
    }
}
