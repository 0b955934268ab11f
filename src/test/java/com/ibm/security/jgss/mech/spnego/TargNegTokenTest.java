/*
 * Tests the SPNEGO target token with its four optional fields: negotiation result, supported
 * mechanism, response token and MIC. Each test encodes a token and parses it back through a
 * DerInputStream. The system property com.ibm.security.jgss.msinterop changes both sides: encoding
 * with it unset copies the response into an absent MIC, and parsing with it set drops the MIC.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TargNegTokenTest {

    private static final byte[] RESPONSE = { 0x0a, 0x0b, 0x0c };
    private static final byte[] MIC = { 0x4d, 0x49, 0x43 };

    /**
     * Clearing the property after each test keeps the interop mode from leaking into other tests
     * in the same JVM.
     */
    @AfterEach
    void interopOff() {
        System.clearProperty("com.ibm.security.jgss.msinterop");
    }

    private static TargNegToken parse(byte[] encoded) throws Exception {
        return new TargNegToken(new DerInputStream(encoded));
    }

    @Test
    void encodesAndParsesTheFourFields() throws Exception {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        TargNegToken token = new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, krb5, RESPONSE, MIC);
        TargNegToken read = parse(token.encode());

        assertEquals(Integer.valueOf(TargNegToken.ACCEPT_INCOMPLETE), read.getNegResult());
        assertEquals(krb5, read.getSupportedMech());
        assertArrayEquals(RESPONSE, read.getResponseToken());
        assertArrayEquals(MIC, read.getMechListMIC());
        assertTrue(read.toString().contains("1.2.840.113554.1.2.2"), read.toString());
        // toString is expected to show the MIC as uppercase hex pairs, the same bytes 4D 49 43.
        assertTrue(read.toString().contains("4D 49 43"), read.toString());

        TargNegToken resultOnly = parse(new TargNegToken(TargNegToken.REJECT, null, null, null).encode());
        assertEquals(Integer.valueOf(TargNegToken.REJECT), resultOnly.getNegResult());
        assertNull(resultOnly.getSupportedMech());
        assertNull(resultOnly.getResponseToken());
        assertNull(resultOnly.getMechListMIC());
    }

    @Test
    void msInteropCopiesTheResponseIntoTheMicAndSkipsItOnParse() throws Exception {
        System.setProperty("com.ibm.security.jgss.msinterop", "true");
        // The token is encoded while the property is set, but it carries the response in the MIC
        // field anyway, which the parse after clearing shows.
        byte[] encoded = new TargNegToken(null, null, RESPONSE, null).encode();
        // Parsing with the property set ignores the MIC field.
        assertNull(parse(encoded).getMechListMIC());

        System.clearProperty("com.ibm.security.jgss.msinterop");
        TargNegToken read = parse(encoded);
        assertArrayEquals(RESPONSE, read.getResponseToken());
        assertArrayEquals(RESPONSE, read.getMechListMIC());
        // With the property cleared on both sides, a null MIC stays absent instead of being filled
        // from the response.
        assertNull(parse(new TargNegToken(null, null, RESPONSE, null).encode()).getMechListMIC());
    }

    @Test
    void unknownFieldTagIsRejected() {
        // Context tag [4] lies past the four fields the other tests use, and parsing must fail on
        // it rather than skip it.
        byte[] encoded = new DerOutputStream()
            .putExplicit(4, new DerOutputStream().putInteger(1).toByteArray()).toSequence();
        assertThrows(IOException.class, () -> parse(encoded));
    }
}
