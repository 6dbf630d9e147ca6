/*
 * Maps a connection-check setting, given either as a display name or as an integer code, onto one
 * of these constants, and falls back to INVALID when nothing matches. The display name is what
 * toString returns, and the name lookup compares against it.
 */
package com.zenvavio.database;

public enum ConnectionCheck {
    INVALID("Invalid"),					// Returned when no other value matches
    NOT_APPLICABLE("Not applicable"),
    CHECK_AUTO_COMMIT("getAutoCommit"),
    CHECK_META_DATA("getMetaData"),
    CHECK_TEST_SQL("Run Test Sql");

    private String _name;

    ConnectionCheck(final String name) {
        _name = name;
    }

    /**
     * The match ignores case against each constant's display name, so "getautocommit" gives
     * CHECK_AUTO_COMMIT. Null and any unmatched text reach the INVALID fallback.
     */
    public static ConnectionCheck getConnectionCheck(final String name) {
        if (name != null) {
            if (name.toLowerCase().equals(NOT_APPLICABLE.toString().toLowerCase())) {
                return NOT_APPLICABLE;
            } else if (name.toLowerCase().equals(CHECK_AUTO_COMMIT.toString().toLowerCase())) {
                return CHECK_AUTO_COMMIT;
            } else if (name.toLowerCase().equals(CHECK_META_DATA.toString().toLowerCase())) {
                return CHECK_META_DATA;
            } else if (name.toLowerCase().equals(CHECK_TEST_SQL.toString().toLowerCase())) {
                return CHECK_TEST_SQL;
            }
        }
        return INVALID;
    }

    /**
     * Codes 0 to 3 follow declaration order after INVALID, e.g. 2 gives CHECK_META_DATA. Negative
     * codes and codes above 3 give INVALID.
     */
    public static ConnectionCheck getConnectionCheck(final int val) {
        switch (val) {
            case 0:
                return NOT_APPLICABLE;
            case 1:
                return CHECK_AUTO_COMMIT;
            case 2:
                return CHECK_META_DATA;
            case 3:
                return CHECK_TEST_SQL;
            default:
                return INVALID;
        }
    }

    @Override
    public String toString() {
        return _name;
    }
}
