package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos error of the application exchange, such as a failed integrity check.
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int returnCode) {
        super(returnCode);
    }

    public KrbApErrException(int returnCode, String messageID, Object[] args) {
        super(returnCode, messageID, args);
    }
}
