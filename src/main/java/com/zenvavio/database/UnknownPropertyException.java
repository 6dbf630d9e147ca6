/*
 * Checked throwable whose message quotes the unrecognised property name, for callers to catch.
 */
package com.zenvavio.database;

public class UnknownPropertyException extends Throwable {
    public UnknownPropertyException(String propertyName) {
        // For example, "port" gives the message Unknown property 'port'.
        super("Unknown property '" + propertyName + "'");
    }
}
