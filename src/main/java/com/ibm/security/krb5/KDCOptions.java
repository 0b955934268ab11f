package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

/**
 * The KDC options of a ticket request (RFC 4120, 5.4.1): 32 bits, none of them set.
 */
public class KDCOptions {

    private final byte[] bits = new byte[4];

    /**
     * Returns the options as a DER BIT STRING.
     */
    public byte[] asn1Encode() {
        return new DerOutputStream().putBitString(bits).toByteArray();
    }
}
