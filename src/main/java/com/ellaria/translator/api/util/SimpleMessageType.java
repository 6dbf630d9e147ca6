/*
 * Lists the simple value types, each with a display label, and maps a label back to its constant
 * through a lookup table that is filled once when the enum class initializes.
 */
package com.ellaria.translator.api.util;

import java.util.HashMap;
import java.util.Map;

public enum SimpleMessageType {
    BINARY("Binary"),
    BOOLEAN("Boolean"),
    CODE("Code"),
    CURRENCY("Currency"),
    DATE("Date"),
    DATETIME("DateTime"),
    DECIMAL("Decimal"),
    INTEGER("Integer"),
    STRING("String"),
    TIME("Time"),
    ANY_SIMPLE("AnySimple"),

    UNKNOWN("Unknown");

    private final String type;
    private static final Map<String, SimpleMessageType> TYPE_MAP;

    static {
        TYPE_MAP = new HashMap<>();
        for (SimpleMessageType t : SimpleMessageType.values()) {
            TYPE_MAP.put(t.getType(), t);
        }
    }

    SimpleMessageType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches the label exactly and is case-sensitive, so "DateTime" gives DATETIME, while
     * "datetime" or any unlisted label gives null rather than UNKNOWN.
     */
    public static SimpleMessageType get(String type) {
        return TYPE_MAP.get(type);
    }
}
