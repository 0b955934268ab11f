package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.Krb5;

import java.util.Arrays;

/**
 * A Kerberos encryption type (RFC 3961). Des3EType, etype 16, is the one
 * that has a class here.
 */
public abstract class EType {

    private static final int[] supported = { 16 };

    /**
     * Returns the class of an encryption type number.
     *
     * @exception KrbException KDC_ERR_ETYPE_NOSUPP when it has none
     */
    public static EType getInstance(int eType) throws KrbException {
        if (eType == 16) {
            return new Des3EType();
        }
        throw new KrbException(Krb5.KDC_ERR_ETYPE_NOSUPP);
    }

    /**
     * Returns the encryption types to use, in order of preference.
     *
     * @param configName the name of the configuration entry that lists them
     */
    public static int[] getDefaults(String configName) {
        return supported.clone();
    }

    /**
     * Returns the default encryption types that one of the keys is of.
     */
    public static int[] getDefaults(String configName, EncryptionKey[] keys) {
        return Arrays.stream(getDefaults(configName))
            .filter(eType -> EncryptionKey.findKey(eType, keys) != null)
            .toArray();
    }

    public abstract int eType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract int blockSize();

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int checksumType();

    public abstract int checksumSize();

    public abstract byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage)
        throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key)
        throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec)
        throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
        throws KrbApErrException, KrbCryptoException;

    /**
     * Returns the plain text of the last decrypt.
     */
    public abstract byte[] decryptedData(byte[] data);
}
