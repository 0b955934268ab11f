package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a Kerberos cryptographic operation.
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = 1L;

    /**
     * @param type true when the message is used as it is, false when it is a message id
     */
    public KrbCryptoException(String message, boolean type) {
        super(message, type);
    }

    public KrbCryptoException(String messageID, Object[] args) {
        super(messageID, args);
    }
}
