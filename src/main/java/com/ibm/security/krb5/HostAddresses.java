package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * The network addresses of a client (RFC 4120, 5.2.5).
 */
public class HostAddresses {

    private final InetAddress[] addresses;

    public HostAddresses(InetAddress... addresses) {
        this.addresses = addresses.clone();
    }

    /**
     * Returns the DER encoding: a SEQUENCE OF HostAddress, each its
     * address type (2 for IPv4, 24 for IPv6) and its bytes.
     */
    public byte[] asn1Encode() {
        DerOutputStream list = new DerOutputStream();
        for (InetAddress address : addresses) {
            int type = address instanceof Inet4Address ? 2 : 24;
            list.writeBytes(new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(type).toByteArray())
                .putExplicit(1, new DerOutputStream().putOctetString(address.getAddress()).toByteArray())
                .toSequence());
        }
        return list.toSequence();
    }
}
