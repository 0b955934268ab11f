/*
 * Parses a KDC reply in its constructor, turning a KRB-ERROR into a KrbException and keeping an
 * AS-REP's padata, client name, ticket and encrypted part. One of the two package decrypt methods
 * then derives the client key, from a keytab or a password, and hands it to the private decrypt.
 * That method opens the EncASRepPart, checks the nonce against the request and builds the
 * Credentials. getPA works straight after parsing, so a caller can read salts before choosing a
 * key; getCreds and getCCreds need a successful decrypt first.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.CCacheCredentials;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * The KDC's reply to an AS-REQ: an AS-REP (RFC 4120, 5.4.2).
 */
class KrbAsRep {

    /**
     * Set by the constructor from the outer reply; creds stays null until a decrypt succeeds.
     */
    private PAData[] pa;
    private PrincipalName cname;
    private byte[] ticket;
    private int encType;
    private byte[] encCipher;
    private Credentials creds;

    /**
     * Reads the reply.
     *
     * @exception KrbException the KDC's error code and KRB-ERROR, when the reply is one
     */
    KrbAsRep(byte[] bytes) throws KrbException, IOException {
        DerValue reply = new DerValue(new ByteArrayInputStream(bytes));
        // Tag [APPLICATION 30] is KRB-ERROR: the KDC's error code goes into the thrown exception
        // along with the parsed message.
        if (reply.getTag() == DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 30)) {
            KRBError error = new KRBError(reply);
            throw new KrbException(error.getErrorCode(), error);
        }
        if (reply.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 11)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // Fields arrive in tag order, so crealm [3] is read before cname [4] needs it; a reply
        // without crealm gives the name a null realm.
        String crealm = null;
        for (DerValue field : reply.getData().getSequence(7)) {
            DerInputStream in = field.getData();
            switch (field.getTag() & 0x1f) {
            case 2:
                pa = PAData.parseSequence(in);
                break;
            case 3:
                crealm = in.getGeneralString();
                break;
            case 4:
                cname = new PrincipalName(in, crealm);
                break;
            case 5:
                // The whole DER value, tag included, is kept as the ticket.
                ticket = in.getDerValue().toByteArray();
                break;
            case 6:
                // EncryptedData: etype [0], kvno [1], cipher [2]
                for (DerValue part : in.getSequence(3)) {
                    if ((part.getTag() & 0x1f) == 0) {
                        encType = part.getData().getInteger();
                    } else if ((part.getTag() & 0x1f) == 2) {
                        encCipher = part.getData().getOctetString();
                    }
                }
                break;
            // pvno [0], msg-type [1] and any other tag are skipped.
            default:
            }
        }
    }

    PAData[] getPA() {
        return pa;
    }

    /**
     * Decrypts the reply with the client's key from the keytab.
     */
    void decrypt(KeyTab keyTab, KrbAsReq req, PrincipalName client) throws KrbException, IOException {
        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, client);
        try {
            EncryptionKey key = EncryptionKey.findKey(encType, keys);
            if (key == null) {
                throw new KrbException(Krb5.KDC_ERR_ETYPE_NOSUPP);
            }
            decrypt(key, req);
        } finally {
            // Every key from the keytab is cleared, the used one too, whether decryption succeeded
            // or threw.
            for (EncryptionKey key : keys) {
                key.destroy();
            }
        }
    }

    /**
     * Decrypts the reply with the key of the client's password, salted as the reply says.
     */
    void decrypt(char[] password, KrbAsReq req, PrincipalName client) throws KrbException, IOException {
        // The salt comes from the reply's padata for encType; with none, acquireSecretKey uses the
        // client's default salt, and any encType but 16 fails with KDC_ERR_ETYPE_NOSUPP.
        EncryptionKey key = EncryptionKey.acquireSecretKey(client, password, encType,
                                                           PAData.getSaltAndParams(encType, pa));
        try {
            decrypt(key, req);
        } finally {
            key.destroy();
        }
    }

    // Reads the EncASRepPart [APPLICATION 25] and checks its nonce against the request's.
    private void decrypt(EncryptionKey key, KrbAsReq req) throws KrbException, IOException {
        EType eType = EType.getInstance(encType);
        eType.decrypt(encCipher, key.getBytes(), Des3EType.KD_AS_REP_ENCPART);
        DerValue part = new DerValue(new ByteArrayInputStream(eType.decryptedData(encCipher)));
        if (part.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 25)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        EncryptionKey sessionKey = null;
        int nonce = 0;
        byte[] flags = null;
        // Slots 0 to 3 hold tags 5 to 8, e.g. endtime [7] lands in times[2]; an absent starttime
        // or renew-till stays null.
        KerberosTime[] times = new KerberosTime[4];
        String srealm = null;
        PrincipalName sname = null;
        for (DerValue field : part.getData().getSequence(12)) {
            DerInputStream in = field.getData();
            int number = field.getTag() & 0x1f;
            switch (number) {
            case 0:
                sessionKey = new EncryptionKey(in);
                break;
            case 2:
                nonce = in.getInteger();
                break;
            case 4:
                flags = in.getBitString();
                break;
            case 5: // authtime
            case 6: // starttime
            case 7: // endtime
            case 8: // renew-till
                times[number - 5] = new KerberosTime(in);
                break;
            case 9:
                srealm = in.getGeneralString();
                break;
            case 10:
                sname = new PrincipalName(in, srealm);
                break;
            default:
            }
        }
        // The reply must echo the nonce of the request passed in, so callers must pass the same
        // KrbAsReq whose encoding was sent; a mismatch raises KRB_AP_ERR_MODIFIED (41).
        if (nonce != req.getNonce()) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
        }
        // Client name and ticket come from the outer reply, the rest from the decrypted part.
        creds = new Credentials(cname, sname, sessionKey, flags,
                                times[0], times[1], times[2], times[3], ticket);
    }

    Credentials getCreds() {
        return creds;
    }

    CCacheCredentials getCCreds() {
        return new CCacheCredentials(creds);
    }
}
