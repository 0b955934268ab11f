package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos key (RFC 4120, 5.2.9): its encryption type, its bytes and
 * the key version number where one is known.
 */
public class EncryptionKey implements Cloneable {

    private final int keyType;
    private final byte[] keyValue;
    private final Integer kvno;

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    /**
     * Reads an EncryptionKey from the stream.
     */
    public EncryptionKey(DerInputStream in) throws IOException {
        int type = 0;
        byte[] value = new byte[0];
        for (DerValue field : in.getSequence(2)) {
            if ((field.getTag() & 0x1f) == 0) {
                type = field.getData().getInteger();
            } else {
                value = field.getData().getOctetString();
            }
        }
        this.keyType = type;
        this.keyValue = value;
        this.kvno = null;
    }

    /**
     * Makes the key of a password for the encryption type, with the salt
     * and string-to-key parameters given, or the principal's default salt.
     */
    public static EncryptionKey acquireSecretKey(PrincipalName cname, char[] password,
            int eType, PAData.SaltAndParams snp) throws KrbException {
        String salt = snp != null && snp.salt != null ? snp.salt : cname.getSalt();
        return acquireSecretKey(password, salt, eType, snp == null ? null : snp.params);
    }

    /**
     * Makes the key of a password through the string-to-key of the encryption type.
     *
     * @exception KrbException KDC_ERR_ETYPE_NOSUPP for a type with no string-to-key here
     */
    public static EncryptionKey acquireSecretKey(char[] password, String salt,
            int eType, byte[] s2kparams) throws KrbException {
        if (eType != 16) {
            throw new KrbException(Krb5.KDC_ERR_ETYPE_NOSUPP);
        }
        return new EncryptionKey(Des3EType.stringToKey(new String(password), salt), eType, null);
    }

    /**
     * Returns the first of the keys that is of the encryption type, or null.
     */
    public static EncryptionKey findKey(int eType, EncryptionKey[] keys) {
        for (EncryptionKey key : keys) {
            if (key.keyType == eType) {
                return key;
            }
        }
        return null;
    }

    public int getEType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue;
    }

    @Override
    public Object clone() {
        return new EncryptionKey(keyValue, keyType, kvno);
    }

    /**
     * Clears the key's bytes.
     */
    public void destroy() {
        Arrays.fill(keyValue, (byte) 0);
    }
}
