/*
 * Release states of a project, each with the text used to read and write it.
 */
package com.zenvavio.transformer.configfiles;

import org.apache.commons.lang3.StringUtils;

public enum ProjectReleaseStatus {
    RELEASED("RELEASED"),
    TEST("TEST"),
    NA("N/A");

    private final String humanReadable;

    ProjectReleaseStatus(final String humanReadable) {
        this.humanReadable = humanReadable;
    }

    @Override
    public String toString() {
        return humanReadable;
    }

    /**
     * Matching is exact and case-sensitive: "N/A" gives NA, but "NA" or "test" give null.
     */
    public static ProjectReleaseStatus getStatusForString(final String humanReadable) {
        for (ProjectReleaseStatus prs : values()) {
            if (prs.humanReadable.equals(humanReadable)) {
                return prs;
            }
        }
        return null;
    }

    public static boolean stringIsValid(final String humanReadable) {
        // A null status counts as valid.
        return (humanReadable == null) || (getStatusForString(humanReadable) != null);
    }

    public static ProjectReleaseStatus fromVersion(final String fullyQualifiedVersion) {
        // "1.2" gives RELEASED, while "1.2-SNAPSHOT", "" or null give TEST; NA is never returned.
        if (StringUtils.isBlank(fullyQualifiedVersion) == false && !fullyQualifiedVersion.endsWith(ProjectKeyAndVersionUtils.DASH_SNAPSHOT)){
            return RELEASED;
        }

        return TEST;
    }
}
