package com.ibm.security.jgss;

/**
 * GSS-API settings.
 */
public final class GSSUtil {

    private GSSUtil() {
    }

    /**
     * Whether tokens follow Microsoft's SPNEGO behaviour: the system property
     * <code>com.ibm.security.jgss.msinterop</code> set to true.
     */
    public static boolean useMSInterop() {
        return Boolean.getBoolean("com.ibm.security.jgss.msinterop");
    }
}
