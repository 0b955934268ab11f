/*
 * Checks Des3EType, NFold and ParityFixer without a working DES3 cipher. Calls that take a key
 * usage pass their argument checks, reach the cipher and fail with KrbCryptoException. Bad lengths
 * and nulls fail first with IllegalArgumentException, and the overloads without a key usage are
 * unsupported. NFold output and parity fixing are pure byte work, so they are compared with exact
 * expected bytes.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class Des3ETypeTest {

    /**
     * 24 bytes is the key length the checks accept; the 16- and 8-byte keys below are rejected.
     */
    private static final byte[] KEY = new byte[24];
    private static final byte[] DATA = "some plain text".getBytes();

    @Test
    void cryptoWithAKeyUsageReachesTheHiddenCipher() {
        Des3EType des3 = new Des3EType();
        KrbCryptoException encrypt = assertThrows(KrbCryptoException.class,
                                                  () -> des3.encrypt(DATA, KEY, Des3EType.KD_AS_REQ_PA_ENC_TS));
        // The cipher lookup failure is wrapped, and the name of its cause appears in the message.
        assertTrue(encrypt.getMessage().contains("NoSuchAlgorithmException"), encrypt.getMessage());
        // 32 bytes of ciphertext with an 8-byte IV pass the length checks that reject 19 bytes and
        // a 16-byte IV below, so this call reaches the cipher.
        assertThrows(KrbCryptoException.class, () -> des3.decrypt(new byte[32], KEY, new byte[8], 3));
        // String-to-key and key derivation fail the same way once their inputs are valid.
        assertThrows(KrbCryptoException.class, () -> Des3EType.stringToKey("password", "EXAMPLE.COMalice"));
        assertThrows(KrbCryptoException.class, () -> Des3EType.deriveKey(KEY, 2));
    }

    @Test
    void inputsAreCheckedBeforeAnyCrypto() {
        Des3EType des3 = new Des3EType();
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(null, KEY, 1));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(DATA, null, 1));
        // A 16-byte key is rejected for DES3 before any cipher is looked up.
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(DATA, new byte[16], 1));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(DATA, KEY, new byte[16], 1));
        assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[19], KEY, 3));
        assertThrows(IllegalArgumentException.class, () -> Des3EType.deriveKey(new byte[8], 2));
        assertThrows(IllegalArgumentException.class, () -> Des3EType.deriveKey(KEY, (String) null));

        // Only the key-usage forms are supported; these four overloads throw
        // UnsupportedOperationException whatever their input.
        assertThrows(UnsupportedOperationException.class, () -> des3.encrypt(DATA, KEY));
        assertThrows(UnsupportedOperationException.class, () -> des3.encrypt(DATA, KEY, new byte[8]));
        assertThrows(UnsupportedOperationException.class, () -> des3.decrypt(DATA, KEY));
        assertThrows(UnsupportedOperationException.class, () -> des3.decrypt(DATA, KEY, new byte[8]));
    }

    @Test
    void nFoldGivesTheValuesOfRfc3961() {
        // fold(n) always returns exactly n bytes, whether the input is shorter or longer than n,
        // as the 37-character input folded to 24 shows.
        HexFormat hex = HexFormat.of();
        assertArrayEquals(hex.parseHex("be072631276b1955"), new NFold("012345").fold(8));
        assertArrayEquals(hex.parseHex("78a07b6caf85fa"), new NFold("password").fold(7));
        assertArrayEquals(hex.parseHex("bb6ed30870b7f0e0"), new NFold("Rough Consensus, and Running Code").fold(8));
        assertArrayEquals(hex.parseHex("59429585e66c284b061919421d2cd1ba90a53a4477"), new NFold("password").fold(21));
        assertArrayEquals(hex.parseHex("db3b0d8f0b061e603282b308a50841229ad798fab9540c1b"),
                          new NFold("MASSACHVSETTS INSTITVTE OF TECHNOLOGY").fold(24));
        assertArrayEquals(hex.parseHex("518a54a215a8452a518a54a215a8452a518a54a215"), new NFold("Q").fold(21));
        assertArrayEquals(hex.parseHex("fb25d531ae8974499f52fd92ea9857c4ba24cf297e"), new NFold("ba").fold(21));
        assertArrayEquals(hex.parseHex("6b65726265726f737b9b5b2b93132b93"), new NFold("kerberos").fold(16));
    }

    @Test
    void parityFixerGivesEachByteOddParity() {
        byte[] key = { 0x00, 0x01, 0x03, (byte) 0xfe, (byte) 0xff, 0x10, 0x11, 0x7f, 0x00 };
        ParityFixer.setParity(key, 0);
        assertArrayEquals(new byte[] { 0x01, 0x01, 0x02, (byte) 0xfe, (byte) 0xfe, 0x10, 0x10, 0x7f, 0x00 }, key);
    }
}
