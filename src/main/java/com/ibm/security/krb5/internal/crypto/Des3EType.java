/*
 * Implements an encryption type with 24-byte keys and 8-byte blocks, whose only working entry
 * points are the encrypt and decrypt overloads that take a key usage number; the overloads without
 * a usage throw. For each call, a usage-specific encryption key and integrity key are derived from
 * the base key through deriveKey. Encryption prepends an 8-byte random confounder, zero-pads to
 * the block size, runs des3encrypt and appends a 20-byte hmacSha1 of the plaintext; decryption
 * reverses this and checks that value. deriveKey stretches a constant into 21 bytes by repeated
 * des3encrypt calls, and makeKey expands those bytes to 24. decrypt stores its plaintext in an
 * instance field that decryptedData later returns, so each instance carries state from one call to
 * the next.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.EncodingPolicy;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EType
{
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    public static final byte KD_CHECKSUM = -103;
    public static final byte KD_ENCRYPTION = -86;
    public static final byte KD_INTEGRITY = 85;
    /**
     * Three 8-byte groups; makeKey builds them from NFOLD_SIZE (21) bytes, taking 7 bytes per
     * group plus one computed byte.
     */
    public static final int KEY_SIZE = 24;
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    public static final int SHA1_DIGEST_SIZE = 20;
    private static final byte[] KERBEROS;
    private static final byte[] ZERO_IV;
    private static String DES3;
    /**
     * Holds the plaintext of the last successful usage-based decrypt on this instance; it is null
     * until then and is not cleared when a later decrypt fails.
     */
    private byte[] decrypted;
    private static final String[] strings;
    
    public Des3EType() {
        this.decrypted = null;
    }
    
    @Override
    public int eType() {
        return 16;
    }
    
    @Override
    public final byte[] decryptedData(final byte[] data) {
        return this.decrypted;
    }
    
    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }
    
    @Override
    public int minimumPadSize() {
        return 0;
    }
    
    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }
    
    @Override
    public byte[] calculateChecksum(final byte[] data, final int size) throws KrbCryptoException {
        return null;
    }
    
    @Override
    public int checksumSize() {
        return -1;
    }
    
    @Override
    public int checksumType() {
        return -1;
    }
    
    @Override
    public int keyType() {
        return 16;
    }
    
    @Override
    public int keySize() {
        return KEY_SIZE;
    }
    
    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, final byte[] ivec) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.strings[36]);
        return null;
    }
    
    @Override
    public final void decrypt(final byte[] cipher, final byte[] key, final byte[] ivec) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.strings[0]);
    }
    
    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.strings[3]);
        return null;
    }
    
    @Override
    public final void decrypt(final byte[] cipher, final byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.strings[48]);
    }
    
    @Override
    public final void decrypt(final byte[] cipher, final byte[] key, final int usage) throws KrbApErrException, KrbCryptoException {
        this.decrypt(cipher, key, null, usage);
    }
    
    @Override
    public final void decrypt(final byte[] cipher, final byte[] key, final byte[] ivec, final int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(Des3EType.strings[27] + Thread.currentThread().getName() + Des3EType.strings[22]).out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[23] + usage);
        }
        checkInputs(cipher, key, ivec, usage);
        // Anything shorter than the integrity value alone cannot hold one and is rejected before
        // any key is derived.
        if (cipher.length < SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[29]);
        }
        final byte[] iv = (ivec == null) ? Des3EType.ZERO_IV : ivec;
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        try {
            // The byte layout is the 4 big-endian usage bytes followed by one selector byte. For
            // usage 3 that is {0,0,0,3,KD_ENCRYPTION} for the encryption key and
            // {0,0,0,3,KD_INTEGRITY} for the integrity key; only byte 4 changes between the two
            // derivations.
            final byte[] constant = new byte[5];
            intToBytesMSBF(usage, constant);
            final byte[] encrypted = new byte[cipher.length - SHA1_DIGEST_SIZE];
            System.arraycopy(cipher, 0, encrypted, 0, encrypted.length);
            constant[4] = KD_ENCRYPTION;
            encryptionKey = deriveKey(key, constant);
            final byte[] plain = des3encrypt(encrypted, iv, encryptionKey, Cipher.DECRYPT_MODE);
            final byte[] checksum = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(cipher, encrypted.length, checksum, 0, SHA1_DIGEST_SIZE);
            constant[4] = KD_INTEGRITY;
            integrityKey = deriveKey(key, constant);
            // The integrity value is computed over the decrypted plaintext (confounder and padding
            // included), matching how encrypt computes it, not over the ciphertext.
            if (!Arrays.equals(hmacSha1(plain, integrityKey), checksum)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[28] + Thread.currentThread().getName() + Des3EType.strings[20]);
                    krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[25]);
                    krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[21] + new HexDumpEncoder().encodeBuffer(checksum));
                }
                throw new KrbApErrException(31);
            }
            // Checked after the integrity test so that the confounder can be stripped; a plaintext
            // shorter than one block has no room for it.
            if (plain.length < BLOCK_SIZE) {
                throw new KrbApErrException(31, Des3EType.strings[30], null);
            }
            // Only the 8-byte confounder is removed; any zero padding added by encrypt stays at
            // the end of the result. In the 44-byte example, 24 plaintext bytes yield 16 bytes of
            // data.
            final byte[] decrypted = new byte[plain.length - BLOCK_SIZE];
            System.arraycopy(plain, BLOCK_SIZE, decrypted, 0, decrypted.length);
            this.decrypted = decrypted;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[24] + Thread.currentThread().getName() + Des3EType.strings[26]);
                krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[19]);
                krb5Debug.out(Krb5Debug.CRYPTO, this.decrypted);
            }
        }
        catch (KrbCryptoException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            throw new KrbCryptoException(ex2.toString(), true);
        }
        finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte)0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte)0);
            }
        }
    }
    
    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, final int usage) throws KrbCryptoException {
        return this.encrypt(data, key, null, usage);
    }
    
    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, byte[] iv, final int usage) throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(Des3EType.strings[42] + Thread.currentThread().getName() + Des3EType.strings[45]).out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[47] + usage);
        }
        checkInputs(data, key, iv, usage);
        if (iv == null) {
            iv = Des3EType.ZERO_IV;
        }
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        try {
            final byte[] constant = new byte[5];
            intToBytesMSBF(usage, constant);
            constant[4] = KD_ENCRYPTION;
            encryptionKey = deriveKey(key, constant);
            constant[4] = KD_INTEGRITY;
            integrityKey = deriveKey(key, constant);
            // Pads to a whole number of blocks. For 13 data bytes the remainder is 5, so the pad
            // is 3; the plaintext is 8+13+3 = 24 bytes and the output is 24+20 = 44 bytes. Data
            // already a multiple of 8, including empty data, gets no pad.
            int padSize = 0;
            final int remainder = data.length % BLOCK_SIZE;
            if (remainder != 0) {
                padSize = BLOCK_SIZE - remainder;
            }
            final byte[] confounder = ConfounderGenerator.generate(BLOCK_SIZE);
            final byte[] plain = new byte[confounder.length + data.length + padSize];
            System.arraycopy(confounder, 0, plain, 0, confounder.length);
            System.arraycopy(data, 0, plain, confounder.length, data.length);
            if (padSize != 0) {
                // The array is freshly allocated and already zero, so this fill only makes the
                // zero pad explicit.
                Arrays.fill(plain, confounder.length + data.length, plain.length, (byte)0);
            }
            final byte[] encrypted = des3encrypt(plain, iv, encryptionKey, Cipher.ENCRYPT_MODE);
            // The integrity value is taken over the plaintext, so decrypt can only check it after
            // decrypting.
            final byte[] checksum = hmacSha1(plain, integrityKey);
            final byte[] result = new byte[encrypted.length + checksum.length];
            System.arraycopy(encrypted, 0, result, 0, encrypted.length);
            System.arraycopy(checksum, 0, result, encrypted.length, checksum.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[43] + Thread.currentThread().getName() + Des3EType.strings[46]);
                krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[44]);
                krb5Debug.out(Krb5Debug.CRYPTO, result);
            }
            return result;
        }
        catch (KrbCryptoException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            throw new KrbCryptoException(ex2.toString(), true);
        }
        finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte)0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte)0);
            }
        }
    }
    
    /**
     * The data and key must be non-null, and the key must be exactly KEY_SIZE bytes. The iv may be
     * null, in which case callers use ZERO_IV, but otherwise it must be exactly one block.
     */
    private void checkInputs(final byte[] data, final byte[] key, final byte[] iv, final int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[41]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[40]);
        }
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[39], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
        }
        if (iv != null && iv.length != BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[38], new Integer[] { new Integer(BLOCK_SIZE), new Integer(iv.length) });
        }
    }
    
    public static final byte[] des3encrypt(final byte[] data, final byte[] iv, final byte[] key, final int mode) throws KrbCryptoException {
        // A new Cipher is created and initialized on every call, so no cipher state is shared
        // between calls or threads; a null iv falls back to ZERO_IV here as well.
        try {
            final Cipher cipher = Cipher.getInstance(Des3EType.strings[33]);
            cipher.init(mode, new SecretKeySpec(key, Des3EType.strings[31]), new IvParameterSpec((iv == null) ? Des3EType.ZERO_IV : iv), new SecureRandom());
            final byte[] result = cipher.doFinal(data);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[32] + Thread.currentThread().getName() + Des3EType.strings[35]);
                krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[34]);
                krb5Debug.out(Krb5Debug.CRYPTO, result);
            }
            return result;
        }
        catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
    }
    
    static final byte[] hmacSha1(final byte[] data, final byte[] key) throws KrbCryptoException {
        byte[] result = null;
        try {
            final Mac mac = Mac.getInstance(Des3EType.strings[8]);
            mac.init(new SecretKeySpec(key, Des3EType.strings[5]));
            mac.update(data);
            result = mac.doFinal();
        }
        catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        // Callers depend on exactly SHA1_DIGEST_SIZE bytes, since decrypt splits its input at that
        // length and compares arrays of that length; any other MAC output length is reported as an
        // error.
        if (result.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(Des3EType.strings[9], new Integer[] { new Integer(result.length), new Integer(SHA1_DIGEST_SIZE) });
        }
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[7] + Thread.currentThread().getName() + Des3EType.strings[6]);
            krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[4]);
            krb5Debug.out(Krb5Debug.CRYPTO, result);
        }
        return result;
    }
    
    /**
     * Writes only out[0..3] and leaves any later bytes alone, which lets the decrypt and encrypt
     * overloads keep their selector byte in out[4]. For example, 0x01020304 becomes {1,2,3,4}.
     */
    static final void intToBytesMSBF(final int value, final byte[] out) {
        out[0] = (byte)(value >>> 24);
        out[1] = (byte)(value >>> 16);
        out[2] = (byte)(value >>> 8);
        out[3] = (byte)value;
    }
    
    private static final byte[] intToBytesMSBF(final int value) {
        return new byte[] { (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value };
    }
    
    /**
     * The password is folded to NFOLD_SIZE bytes, expanded by makeKey to a 24-byte base key, and
     * then passed through deriveKey with the KERBEROS constant.
     */
    public static final byte[] stringToKey(final String password) throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[37]);
        }
        return deriveKey(makeKey(new NFold(password).fold(NFOLD_SIZE)), Des3EType.KERBEROS);
    }
    
    public static final byte[] stringToKey(final String password, final String salt) throws KrbCryptoException {
        // The salt is appended directly to the password before folding, so a null salt and an
        // empty salt produce the same key.
        if (salt != null) {
            return stringToKey(password + salt);
        }
        return stringToKey(password);
    }
    
    public static final byte[] deriveKey(final byte[] baseKey, final String constant) throws KrbCryptoException {
        if (constant == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[18]);
        }
        byte[] bytes = null;
        try {
            // EncodingPolicy chooses between two charsets. If getBytes throws, the platform
            // default charset is used instead, so a charset failure changes the derived key rather
            // than raising an error.
            if (EncodingPolicy.useAlternateEncoding()) {
                bytes = constant.getBytes(Des3EType.strings[17]);
            }
            else {
                bytes = constant.getBytes(Des3EType.strings[16]);
            }
        }
        catch (Exception ex) {
            bytes = constant.getBytes();
        }
        return deriveKey(baseKey, bytes);
    }
    
    public static final byte[] deriveKey(final byte[] baseKey, final int usage) throws KrbCryptoException {
        // The 4-byte big-endian form is not block-sized, so the constant always goes through NFold
        // in the byte-array overload.
        return deriveKey(baseKey, intToBytesMSBF(usage));
    }
    
    public static final byte[] deriveKey(final byte[] baseKey, final byte[] constant) throws KrbCryptoException {
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[15]);
        }
        if (constant == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[11]);
        }
        if (baseKey.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[12], new Integer[] { new Integer(KEY_SIZE), new Integer(baseKey.length) });
        }
        byte[] block = null;
        final byte[] folded = new byte[NFOLD_SIZE];
        byte[] input;
        // A constant of exactly 8 bytes is used as the first input unchanged. It is copied because
        // input is overwritten in the loop and zeroed afterwards, and the caller's array must stay
        // intact.
        if (constant.length == BLOCK_SIZE) {
            input = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, input, 0, BLOCK_SIZE);
        }
        else {
            input = new NFold(constant).fold(BLOCK_SIZE);
        }
        // Each pass encrypts the previous output block with a null iv, and so with ZERO_IV, and
        // then appends it. With 21 bytes needed, passes at i=0 and i=8 copy 8 bytes each, and the
        // pass at i=16 copies the remaining 5 and stops.
        for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE) {
            block = des3encrypt(input, null, baseKey, Cipher.ENCRYPT_MODE);
            if (NFOLD_SIZE - i <= BLOCK_SIZE) {
                System.arraycopy(block, 0, folded, i, NFOLD_SIZE - i);
                break;
            }
            System.arraycopy(block, 0, folded, i, BLOCK_SIZE);
            System.arraycopy(block, 0, input, 0, BLOCK_SIZE);
        }
        // Both intermediate buffers held key-derived bytes; they are zeroed before expansion.
        // block is never null here because the loop runs at least once.
        Arrays.fill(input, (byte)0);
        Arrays.fill(block, (byte)0);
        final byte[] key = makeKey(folded);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[10] + Thread.currentThread().getName() + Des3EType.strings[13]);
            krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[14]);
            krb5Debug.out(Krb5Debug.CRYPTO, key);
        }
        return key;
    }
    
    /**
     * Requires exactly 21 bytes and produces 24, one 8-byte group per 7 input bytes.
     */
    private static final byte[] makeKey(final byte[] random) {
        if (random == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[1]);
        }
        if (random.length != NFOLD_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[2], new Integer[] { new Integer(random.length), new Integer(NFOLD_SIZE) });
        }
        final byte[] key = new byte[KEY_SIZE];
        for (int i = 0; i < 3; ++i) {
            System.arraycopy(random, i * 7, key, i * 8, 7);
            // Builds each group's eighth byte from the low bit of each of its first 7 bytes: byte
            // k supplies bit k+1, and bit 0 stays clear. If only bytes 0 and 2 are odd, the eighth
            // byte is (1<<1)|(1<<3) = 0x0A.
            key[i * 8 + 7] = (byte)(((key[i * 8] & 0xFF & 0x1) << 1 | (key[i * 8 + 1] & 0xFF & 0x1) << 2 | (key[i * 8 + 2] & 0xFF & 0x1) << 3 | (key[i * 8 + 3] & 0xFF & 0x1) << 4 | (key[i * 8 + 4] & 0xFF & 0x1) << 5 | (key[i * 8 + 5] & 0xFF & 0x1) << 6 | (key[i * 8 + 6] & 0xFF & 0x1) << 7) & 0xFF);
            // Called once per group at offset i*8, after that group's eighth byte has been filled
            // in.
            ParityFixer.setParity(key, i * 8);
        }
        return key;
    }
    
    // XOR-decodes an obfuscated string literal with a repeating five-value key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            final int mask;
            // The mask cycles with the character position, so positions 0, 5, 10 and so on share
            // the same mask.
            switch (i % 5) {
                case 0:
                    mask = 10;
                    break;
                case 1:
                    mask = 13;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 27;
                    break;
                default:
                    mask = 108;
                    break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        // The result is interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }
    
    static {
        final String[] encoded = {
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };
        // Every entry of the encoded table is decoded once at class load, and the methods above
        // index the result by position.
        final String[] decoded = new String[49];
        for (int i = 0; i < decoded.length; ++i) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
        KERBEROS = new byte[0];
        // One block of zeros, used as the iv whenever a caller passes null.
        ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        Des3EType.DES3 = decode("");
    }
}
