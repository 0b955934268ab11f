package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the JGSS debug setting, the system property
 * <code>com.ibm.security.jgss.debug</code>.
 */
class DebugPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
