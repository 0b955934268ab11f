/*
 * Turns a message id from the exception bundle into the text of a new GSSException,
 * IllegalArgumentException, IllegalStateException or UnsupportedOperationException and throws it.
 * Every public method throws, none returns normally, and the overloads without arguments pass null
 * args.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose messages come from the exception bundle by message id.
 */
public final class I18NException {

    private I18NException() {
    }

    private static String message(String id, Object[] args) {
        PropertyResource res = PropertyResource.getExceptionInstance();
        // Null args returns the bundle text untouched, so any braces in it stay as written; any
        // other array goes through MessageFormat. An id missing from the bundle comes back as the
        // id itself.
        return args == null ? res.getString(id) : res.getFormattedString(id, args);
    }

    public static void throwGSSException(int major, int minor, String id) throws GSSException {
        throwGSSException(major, minor, id, null);
    }

    public static void throwGSSException(int major, int minor, String id, Object[] args)
        throws GSSException {
        throw new GSSException(major, minor, message(id, args));
    }

    public static void throwIllegalArgumentException(String id) {
        throwIllegalArgumentException(id, null);
    }

    public static void throwIllegalArgumentException(String id, Object[] args) {
        throw new IllegalArgumentException(message(id, args));
    }

    public static void throwIllegalStateException(String id) {
        throwIllegalStateException(id, null);
    }

    public static void throwIllegalStateException(String id, Object[] args) {
        throw new IllegalStateException(message(id, args));
    }

    public static void throwUnsupportedOperationException(String id) {
        throw new UnsupportedOperationException(message(id, null));
    }
}
