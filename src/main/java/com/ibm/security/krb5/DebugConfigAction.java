package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug setting, the system property
 * <code>com.ibm.security.krb5.debug</code>.
 */
class DebugConfigAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("com.ibm.security.krb5.debug");
    }
}
