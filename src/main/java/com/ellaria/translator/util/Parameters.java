package com.ellaria.translator.util;

import com.zenvavio.util.StringUtils;

import java.util.function.Supplier;

/**
 * Static argument checks that throw IllegalArgumentException instead of NullPointerException.
 */
public class Parameters {

    /**
     * Throws even if reached by reflection, so no instance can exist.
     */
    private Parameters() {
        throw new AssertionError("Cannot create instances.");
    }

    /**
     * Check if {@code param} is {@code null}, if not, return it, <br>
     * otherwise throw {@link IllegalArgumentException} with {@code exceptionMsgSupplier} message.
     *
     * @param <T>                 param type
     * @param param               parameter to check
     * @param exceptionMsgSupplier   message to throw as {@link IllegalArgumentException} if {@code param} is null
     * @return the given param
     * @throws IllegalArgumentException if the given {@code param} is {@code null}
     */
    public static <T> T requireNonNullOrElseThrow(T param, Supplier<String> exceptionMsgSupplier) throws IllegalArgumentException {
        if (param != null) {
            return param;
        }
        // The supplier is called only on failure, so building the message costs nothing in the
        // normal case.
        throw new IllegalArgumentException(exceptionMsgSupplier.get());
    }

    /**
     * Check if {@code param} is {@code null}, if not, return it, <br>
     * otherwise throw {@link IllegalArgumentException} with {@code exceptionMsg} message.
     *
     * @param <T>                 param type
     * @param param               parameter to check
     * @param exceptionMsg        message to throw as {@link IllegalArgumentException} if {@code param} is null
     * @return the given param
     * @throws IllegalArgumentException if the given {@code param} is {@code null}
     */
    public static <T> T requireNonNullOrElseThrow(T param, String exceptionMsg) throws IllegalArgumentException {
        if (param != null) {
            return param;
        }
        throw new IllegalArgumentException(exceptionMsg);
    }

    /**
     * Check if {@code param} is not blank, if not, return it, <br>
     * otherwise throw {@link IllegalArgumentException} with {@code exceptionMsgSupplier} message.
     *
     * @param param               parameter to check
     * @param exceptionMsgSupplier   message to throw as {@link IllegalArgumentException} if {@code param} is blank
     *
     * @return the given param
     * @throws IllegalArgumentException if the given {@code param} is blank
     */
    public static String requireNotBlankOrElseThrow(String param, Supplier<String> exceptionMsgSupplier) throws IllegalArgumentException {
        // Null, empty and whitespace-only strings are treated as blank and rejected.
        if (StringUtils.isNotBlank(param)) {
            return param;
        }
        throw new IllegalArgumentException(exceptionMsgSupplier.get());
    }

    /**
     * Check if {@code param} is not blank, if not, return it, <br>
     * otherwise throw {@link IllegalArgumentException} with {@code exceptionMsg} message.
     *
     * @param param               parameter to check
     * @param exceptionMsg        message to throw as {@link IllegalArgumentException} if {@code param} is blank
     *
     * @return the given param
     * @throws IllegalArgumentException if the given {@code param} is blank
     */
    public static String requireNotBlankOrElseThrow(String param, String exceptionMsg) throws IllegalArgumentException {
        if (StringUtils.isNotBlank(param)) {
            return param;
        }
        throw new IllegalArgumentException(exceptionMsg);
    }

}
