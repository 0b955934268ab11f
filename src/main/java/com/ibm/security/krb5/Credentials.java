package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;

/**
 * The credentials that an AS-REP gives: the client and server, the session
 * key, the ticket flags and times, and the ticket itself in DER.
 */
public class Credentials {

    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey sessionKey;
    private final byte[] flags;
    private final KerberosTime authTime;
    private final KerberosTime startTime;
    private final KerberosTime endTime;
    private final KerberosTime renewTill;
    private final byte[] ticket;

    Credentials(PrincipalName client, PrincipalName server, EncryptionKey sessionKey,
                byte[] flags, KerberosTime authTime, KerberosTime startTime,
                KerberosTime endTime, KerberosTime renewTill, byte[] ticket) {
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.ticket = ticket;
    }

    protected Credentials(Credentials c) {
        this(c.client, c.server, c.sessionKey, c.flags, c.authTime, c.startTime,
             c.endTime, c.renewTill, c.ticket);
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    /**
     * Returns the ticket flags, the bytes of their BIT STRING.
     */
    public byte[] getFlags() {
        return flags.clone();
    }

    public KerberosTime getAuthTime() {
        return authTime;
    }

    /**
     * Returns the start time, or null when the ticket is valid from its auth time.
     */
    public KerberosTime getStartTime() {
        return startTime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }

    /**
     * Returns the renew-till time, or null when the ticket is not renewable.
     */
    public KerberosTime getRenewTill() {
        return renewTill;
    }

    /**
     * Returns the ticket's DER encoding.
     */
    public byte[] getTicket() {
        return ticket.clone();
    }
}
