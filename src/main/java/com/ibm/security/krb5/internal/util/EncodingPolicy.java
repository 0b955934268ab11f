package com.ibm.security.krb5.internal.util;

/**
 * Kerberos string encoding settings.
 */
public final class EncodingPolicy {

    private EncodingPolicy() {
    }

    /**
     * Whether strings take the alternate encoding: the system property
     * <code>com.ibm.security.krb5.alternateEncoding</code> set to true.
     */
    public static boolean useAlternateEncoding() {
        return Boolean.getBoolean("com.ibm.security.krb5.alternateEncoding");
    }
}
