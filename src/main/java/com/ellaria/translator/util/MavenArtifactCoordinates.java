package com.ellaria.translator.util;

import com.zenvavio.transformer.configfiles.ProjectKeyAndVersionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * GAV coordinates of maven artifact and packaging of the artifact.
 */
@Data
@AllArgsConstructor
public class MavenArtifactCoordinates {

    /**
     * Separator for compact coordinates, both for parsing and for output.
     */
    public static final String COORDINATES_SEPARATOR = ":";

    /**
     * Regex for matching and parsing compact maven coordinates.
     * </p>
     * Typical syntax for compact maven coordinates are as follows:
     * <ul>
     *    <li>{@literal <groupId>:<artifactId>:<version>}
     *    <li>{@literal <groupId>:<artifactId>:<packaging>:<version>}
     * </ul>
     * Where some elements can be left blank (space, tab) for formatting purpose.
     * </p>
     * These coordinates do not differentiate separately packaging from the extension.
     * The packaging part is ignored if it exists.
     * For example:
     * {@literal com.example:test-library:jar:1.0.0} and {@literal com.example:test-library:1.0.0}
     * both match and give valid {@code groupId}, {@code artifactId}, {@code version} and generated {@code packaging} is "jar".
     * <p>
     * Regex has 2 contract limitations :
     * <ul>
     *   <li> blank packaging, or version, groupId, artifact : not allowed
     *   <li> Leading and trailing blanks will be ignored in the returned values
     * </ul>
     * Here are examples of some coordinates:
     * <table>
     * <caption></caption>
     * <thead>
     * <tr>
     *     <td>Coordinates</td>
     *     <td>Comment</td>
     * </tr>
     * </thead>
     * <tr>
     *     <td>{@literal com.example.core:sample-api-core:jar:1.0.0}</td>
     *     <td>normal example</td>
     * </tr>
     * <tr>
     *     <td>{@literal com.example.core: sample-api-core :  jar :  1.0.0     }</td>
     *     <td>normal example with blanks</td>
     * </tr>
     * <tr>
     *     <td>{@literal   com.example.core : sample-api-core : 1.0.0   }</td>
     *     <td>example without packaging</td>
     * </tr>
     * <tr>
     *     <td>{@literal a:b:c}</td>
     *     <td>example without dots, (very simple artifactIds)</td>
     * </tr>
     * </table>
     *</p>
     * A Regexplained with group references
     * <p>
     * <pre>
     *     \s*                   # info removed if leading blanks                     
     *     ([^\s:]+)             # groupId      = $1
     *      \s*:\s*               # separator + possible blanks
     *     ([^\s:]+)             # artifactId   = $2
     *      (\s*:\s*([^\s:]+))?   # Optional packaging = $3 = optional $4
     *      \s*:\s*               # separator + possible blanks
     *     ([^\s:]+)             # version      = $5
     *     \s*                   # info removed trailing blanks
     * </pre>
     * <p>
     * Syntax checks of the resulting values are done by {@link #getErrors()}.
     */
    private static final Pattern COORDINATES_REGEX = Pattern.compile("\\s*([^\\s:]+)\\s*:" + "\\s*([^\\s:]+)(\\s*:\\s*([^\\s:]+))?\\s*:" + "\\s*([^\\s:]+)\\s*");

    private final String groupId;

    private final String artifactId;

    private final String version;

    private final String packaging;

    /**
     * Collects every problem instead of stopping at the first; an empty list means the coordinates
     * are usable. Packaging is not checked.
     */
    public List<String> getErrors() {
        List<String> result = new ArrayList<>();
        if (groupId != null) {
            Optional<String> ge = ProjectKeyAndVersionUtils.getGroupIdSyntaxError(groupId);
            ge.ifPresent(result::add);
        } else {
            result.add("No GroupId defined");
        }
        if (artifactId != null) {
            Optional<String> ae = ProjectKeyAndVersionUtils.getArtifactIdSyntaxError(artifactId);
            ae.ifPresent(result::add);
        } else {
            result.add("No ArtefactId defined");
        }
        if (version != null) {
            Optional<String> ve = ProjectKeyAndVersionUtils.getVersionMavenSyntaxError(version);
            ve.ifPresent(result::add);
        } else {
            result.add("No Version defined");
        }
        return result;
    }

    /**
     * @return "groupId:artifactId:version" string representation of the coordinates,
     *         packaging is not used here
     */
    public String toGavCoordinates() {
        return toGavCoordinates(groupId, artifactId, version);
    }

    /**
     * Supply the three GAV components and receive the gaV
     *
     * @return groupId:artifactId:version
     */
    static public String toGavCoordinates(String groupId, String artifactId, String version) {
        return String.join(COORDINATES_SEPARATOR, groupId, artifactId, version);
    }

    /**
     * @return "groupId:artifactId" string representation of the coordinates,
     *         additional component(s)  version and packaging are not used here
     */
    public String toGaCoordinates() {
        // Any null part is written as "null", because String.join does not skip nulls.
        return String.join(COORDINATES_SEPARATOR, groupId, artifactId);
    }

    /**
     * Parse the szGav.
     * <p>
     * Syntax not valid, or null szGav, returns constant {@link Optional#empty()}
     * <p>
     * Result can be tested {@link #getErrors()}
     *
     * @param szGav the compact coordinates to parse
     * @return resulting MavenArtifactCoordinates,
     */
    static public Optional<MavenArtifactCoordinates> parse(String szGav) {
        Matcher m = COORDINATES_REGEX.matcher(Optional.ofNullable(szGav).orElse(""));
        // Group 4, the packaging, is dropped and always replaced by "jar"; for example "g : a :
        // war : 1.0" gives ("g", "a", "1.0", "jar").
        return m.matches() ? Optional.of(new MavenArtifactCoordinates(m.group(1), m.group(2), m.group(5), "jar")) : Optional.<MavenArtifactCoordinates>empty();
    }

    static public boolean matchesMavenCoordinatesCompactFormat(String data) {
        return MavenArtifactCoordinates.parse(data).isPresent();
    }

    /**
     * Test which of the coordinates properties have a non-null value in both instances.
     * <p>
     *
     * @param other the coordinates to compare to
     * @return The list of properties set in both. Empty list means no overlap.
     */
    public List<String> isExclusive(MavenArtifactCoordinates other) {
        List<String> result = new ArrayList<>();
        if (other != null) {
            if (groupId != null && other.groupId != null) {
                result.add("groupId");
            }
            if (artifactId != null && other.artifactId != null) {
                result.add("artifactId");
            }
            if (version != null && other.version != null) {
                result.add("version");
            }
        }
        return result;
    }

    /**
     * Impute missing values to this. If given other is null, this is identity. This operation is not commutative.
     *
     * @param other with values to be used if missing in this
     * @return new merged instance based on this instance:
     *         Every field that is non-null in this instance is kept, otherwise we take the value from other
     */
    public MavenArtifactCoordinates merge(MavenArtifactCoordinates other) {
        // Returns this same instance, not a copy, when there is nothing to merge.
        if (other == null) {
            return this;
        }
        return new MavenArtifactCoordinates(groupId != null ? groupId : other.groupId, artifactId != null ? artifactId : other.artifactId, version != null ? version : other.version, packaging != null ? packaging : other.packaging);
    }
}
