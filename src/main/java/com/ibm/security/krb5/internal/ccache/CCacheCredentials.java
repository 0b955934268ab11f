package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;

/**
 * Credentials in the form that a credentials cache stores.
 */
public class CCacheCredentials extends Credentials {

    public CCacheCredentials(Credentials credentials) {
        super(credentials);
    }
}
