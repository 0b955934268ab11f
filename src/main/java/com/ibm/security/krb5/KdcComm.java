package com.ibm.security.krb5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Sends Kerberos messages to the KDC of a realm over TCP (RFC 4120, 7.2.2):
 * each message led by its length in four bytes. The KDC is the one that the
 * system property <code>java.security.krb5.kdc</code> names, as host[:port],
 * port 88 when none is given.
 */
public class KdcComm {

    private final String realm;

    public KdcComm(String realm) {
        this.realm = realm;
    }

    /**
     * Sends the request and returns the KDC's reply.
     */
    public byte[] send(byte[] request) throws IOException, KrbException {
        String kdc = System.getProperty("java.security.krb5.kdc");
        if (kdc == null) {
            throw new KrbException("KdcComm.noKdc", new Object[] { realm });
        }
        int colon = kdc.indexOf(':');
        String host = colon < 0 ? kdc : kdc.substring(0, colon);
        int port = colon < 0 ? 88 : Integer.parseInt(kdc.substring(colon + 1));
        try (Socket socket = new Socket(host, port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(request.length);
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return reply;
        }
    }
}
