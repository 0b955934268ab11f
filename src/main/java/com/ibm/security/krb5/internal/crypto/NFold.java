package com.ibm.security.krb5.internal.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961, section 5.1: it stretches or shrinks
 * its input to a given number of bytes.
 */
public class NFold {

    private final byte[] input;

    public NFold(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    public NFold(byte[] input) {
        this.input = input.clone();
    }

    /**
     * Returns the input folded to the given number of bytes. Copies of the
     * input, each rotated 13 bits right of the one before, fill the least
     * common multiple of both lengths; its pieces of that size are added
     * with end-around carry. An empty input folds to zeros.
     */
    public byte[] fold(int bytes) {
        byte[] out = new byte[bytes];
        int length = input.length;
        if (length == 0) {
            return out;
        }
        int lcm = length / BigInteger.valueOf(length).gcd(BigInteger.valueOf(bytes)).intValue() * bytes;
        int bits = 8 * length;
        byte[] copies = new byte[lcm];
        for (int copy = 0; copy < lcm / length; copy++) {
            for (int bit = 0; bit < bits; bit++) {
                int from = Math.floorMod(bit - 13 * copy, bits);
                if ((input[from / 8] & (0x80 >>> (from % 8))) != 0) {
                    copies[copy * length + bit / 8] |= 0x80 >>> (bit % 8);
                }
            }
        }
        for (int piece = 0; piece < lcm; piece += bytes) {
            int carry = 0;
            for (int i = bytes - 1; i >= 0; i--) {
                carry += (out[i] & 0xff) + (copies[piece + i] & 0xff);
                out[i] = (byte) carry;
                carry >>>= 8;
            }
            for (int i = bytes - 1; carry != 0; i = (i + bytes - 1) % bytes) {
                carry += out[i] & 0xff;
                out[i] = (byte) carry;
                carry >>>= 8;
            }
        }
        return out;
    }
}
