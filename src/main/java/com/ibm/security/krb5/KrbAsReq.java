/*
 * Builds the whole DER encoding of an AS-REQ once, in the constructor, with a fresh random nonce
 * per instance. KrbAsRep later compares the reply's nonce with getNonce, so the object that was
 * encoded and sent must be the one handed to the reply's decrypt.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.security.SecureRandom;

/**
 * An AS-REQ message (RFC 4120, 5.4.1).
 */
class KrbAsReq {

    private static final SecureRandom random = new SecureRandom();
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Masking the sign bit keeps the nonce in 0 to 2^31-1, so it is never negative.
     */
    private final int nonce = random.nextInt() & 0x7fffffff;
    private final byte[] encoding;

    /**
     * Builds the request. With a key, it carries a PA-ENC-TIMESTAMP encrypted
     * in that key; with no sname it asks for krbtgt/REALM, with no till for a
     * day.
     */
    KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName cname, PrincipalName sname,
             KerberosTime from, KerberosTime till, KerberosTime rtime, int[] eTypes,
             HostAddresses addresses) throws KrbException {
        String realm = cname.getRealmAsString();
        if (sname == null) {
            sname = new PrincipalName(PrincipalName.KRB_NT_SRV_INST,
                                      new String[] { "krbtgt", realm }, realm);
        }
        if (till == null) {
            // With no till, the ticket is asked to end 86,400,000 ms after now.
            till = new KerberosTime(System.currentTimeMillis() + DAY);
        }
        DerOutputStream eTypeList = new DerOutputStream();
        for (int eType : eTypes) {
            eTypeList.putInteger(eType);
        }
        // Body fields are written in ascending tag order; null options encode all 32 KDC option
        // bits clear, and from, rtime and addresses are left out when null.
        DerOutputStream body = new DerOutputStream()
            .putExplicit(0, (options == null ? new KDCOptions() : options).asn1Encode())
            .putExplicit(1, cname.asn1Encode())
            .putExplicit(2, new DerOutputStream().putGeneralString(realm).toByteArray())
            .putExplicit(3, sname.asn1Encode());
        if (from != null) {
            body.putExplicit(4, from.asn1Encode());
        }
        body.putExplicit(5, till.asn1Encode());
        if (rtime != null) {
            body.putExplicit(6, rtime.asn1Encode());
        }
        body.putExplicit(7, new DerOutputStream().putInteger(nonce).toByteArray())
            .putExplicit(8, eTypeList.toSequence());
        if (addresses != null) {
            body.putExplicit(9, addresses.asn1Encode());
        }

        // pvno 5 and msg-type 10, the AS-REQ type.
        DerOutputStream request = new DerOutputStream()
            .putExplicit(1, new DerOutputStream().putInteger(5).toByteArray())
            .putExplicit(2, new DerOutputStream().putInteger(10).toByteArray());
        // With no key the request carries no padata field.
        if (key != null) {
            byte[] paData = new PAData(PAData.PA_ENC_TIMESTAMP, encryptedTimestamp(key)).asn1Encode();
            // The single PA-DATA is wrapped in a SEQUENCE to form the SEQUENCE OF PA-DATA.
            request.putExplicit(3, new DerOutputStream().write(DerValue.tag_Sequence, paData).toByteArray());
        }
        request.putExplicit(4, body.toSequence());
        encoding = new DerOutputStream().write(
            DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 10), request.toSequence()).toByteArray();
    }

    // EncryptedData { etype [0], cipher [2] } of PA-ENC-TS-ENC { patimestamp [0] }
    private static byte[] encryptedTimestamp(EncryptionKey key) throws KrbException {
        // The timestamp is the clock at construction, so an object built long before sending
        // carries an old one.
        byte[] timestamp = new DerOutputStream()
            .putExplicit(0, KerberosTime.now().asn1Encode()).toSequence();
        byte[] cipher = EType.getInstance(key.getEType())
            .encrypt(timestamp, key.getBytes(), Des3EType.KD_AS_REQ_PA_ENC_TS);
        return new DerOutputStream()
            .putExplicit(0, new DerOutputStream().putInteger(key.getEType()).toByteArray())
            .putExplicit(2, new DerOutputStream().putOctetString(cipher).toByteArray())
            .toSequence();
    }

    int getNonce() {
        return nonce;
    }

    /**
     * Returns the DER encoding of the request.
     */
    byte[] encoding() {
        // A copy, so callers cannot alter the stored encoding.
        return encoding.clone();
    }
}
