package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the parity bits of DES keys.
 */
public final class ParityFixer {

    private ParityFixer() {
    }

    /**
     * Gives each of the 8 bytes at offset odd parity, through its low bit.
     */
    public static void setParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xfe;
            key[i] = (byte) (Integer.bitCount(high) % 2 == 0 ? high | 1 : high);
        }
    }
}
