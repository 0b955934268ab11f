/*
 * Checks the GSS-API framing of mechanism tokens. The frame is tag 0x60, a DER length, the
 * mechanism OID and then the token bytes. The tests build frames from an Oid and token bytes, then
 * read them back from arrays and streams, with or without the token. They cover short and long
 * length forms and the major codes given for null and for damaged input.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class TokenHeaderTest {

    /**
     * The DER bytes the encoder must emit for the Kerberos mechanism OID, tag and length included,
     * as compared at offsets 2 to 13 below.
     */
    private static final byte[] KRB5_OID_DER = {
        0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 0x01, 0x02, 0x02 };

    /**
     * Bytes 0, 1, 2 and so on wrap past 127, so a misplaced offset in a read-back shows up as a
     * mismatch.
     */
    private static byte[] token(int length) {
        byte[] token = new byte[length];
        for (int i = 0; i < length; i++) {
            token[i] = (byte) i;
        }
        return token;
    }

    @Test
    void framesATokenAndReadsItBack() throws Exception {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        byte[] encoded = new TokenHeader(krb5, new byte[] { 1, 2, 3 }).asn1Encode();

        // 14 is the 11 OID bytes plus the 3 token bytes. It is below 0x80, so the length takes the
        // single short-form byte.
        assertArrayEquals(new byte[] { 0x60, 14 }, Arrays.copyOf(encoded, 2));
        assertArrayEquals(KRB5_OID_DER, Arrays.copyOfRange(encoded, 2, 13));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOfRange(encoded, 13, 16));

        TokenHeader read = new TokenHeader(encoded, true);
        assertEquals(krb5, read.getMechanism());
        assertEquals(3, read.getMechTokenLen());
        assertArrayEquals(new byte[] { 1, 2, 3 }, read.getMechToken());
    }

    @Test
    void longFormLengthsRoundTripThroughBytesAndStreams() throws Exception {
        Oid oid = new Oid("1.3.6.1.5.5.2");
        // The OID encodes to 8 bytes. A 200-byte token makes contents of 208, needing one length
        // byte (0x81 D0), while 300 makes 308, needing two (0x82 01 34).
        for (int length : new int[] { 200, 300 }) {
            TokenHeader header = new TokenHeader(oid, token(length));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            header.asn1Encode(out);
            byte[] encoded = out.toByteArray();
            assertArrayEquals(header.asn1Encode(), encoded);
            // lengthOf must predict the full frame size without encoding it.
            assertEquals(encoded.length, TokenHeader.lengthOf(oid, length));
            assertEquals(length < 256 ? (byte) 0x81 : (byte) 0x82, encoded[1]);

            TokenHeader read = new TokenHeader(new ByteArrayInputStream(encoded), true);
            assertEquals(oid, read.getMechanism());
            assertArrayEquals(token(length), read.getMechToken());

            // The one-argument constructor reads the header only: it reports the token length but
            // keeps no token bytes.
            TokenHeader headerOnly = new TokenHeader(encoded);
            assertEquals(length, headerOnly.getMechTokenLen());
            assertNull(headerOnly.getMechToken());
        }
    }

    @Test
    void badInputGivesTheRightMajorCode() throws Exception {
        // Null input counts as a general FAILURE rather than a defective token.
        assertEquals(GSSException.FAILURE,
                     assertThrows(GSSException.class, () -> new TokenHeader((byte[]) null, true)).getMajor());

        byte[] encoded = new TokenHeader(new Oid("1.2.840.113554.1.2.2"), token(40)).asn1Encode();
        byte[] wrongTag = encoded.clone();
        // 0x30 is a SEQUENCE tag in place of the framing tag.
        wrongTag[0] = 0x30;
        assertEquals(GSSException.DEFECTIVE_TOKEN,
                     assertThrows(GSSException.class, () -> new TokenHeader(wrongTag, true)).getMajor());

        // Dropping the last byte makes the stated length exceed the data.
        byte[] cutShort = Arrays.copyOf(encoded, encoded.length - 1);
        assertEquals(GSSException.DEFECTIVE_TOKEN,
                     assertThrows(GSSException.class, () -> new TokenHeader(cutShort, true)).getMajor());
    }
}
