package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * A Kerberos time: a GeneralizedTime in UTC, to the second.
 */
public class KerberosTime {

    private final long time;

    /**
     * @param time milliseconds since 1970-01-01T00:00:00Z
     */
    public KerberosTime(long time) {
        this.time = time;
    }

    /**
     * Reads a KerberosTime from the stream.
     */
    public KerberosTime(DerInputStream in) throws IOException {
        this(in.getGeneralizedTime().getTime());
    }

    public static KerberosTime now() {
        return new KerberosTime(System.currentTimeMillis());
    }

    public long getTime() {
        return time;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putGeneralizedTime(new Date(time)).toByteArray();
    }
}
