/*
 * Checks how KrbException and Asn1Exception turn return codes and message ids into text, and how
 * equality depends on the code and the carried KRBError.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import org.junit.jupiter.api.Test;

class KrbExceptionTest {

    // A KRB-ERROR holding only its error code.
    static KRBError krbError(int code) throws Exception {
        byte[] fields = new DerOutputStream()
            .putExplicit(6, new DerOutputStream().putInteger(code).toByteArray()).toSequence();
        return new KRBError(new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 30), fields));
    }

    @Test
    void returnCodeGivesTheKerberosErrorText() {
        KrbException e = new KrbException(6);
        assertEquals("Client not found in Kerberos database", e.getMessage());
        assertEquals(e.getMessage(), e.returnCodeMessage());
        assertEquals(6, e.returnCode());
        // A code with no text in the table gives a null message rather than a placeholder.
        assertNull(new KrbException(999).getMessage());
        assertEquals(906, new Asn1Exception(906).returnCode());
        // Asn1Exception uses the same return-code lookup, with its own entries such as 906.
        assertEquals("Identifier doesn't match expected value", new Asn1Exception(906).returnCodeMessage());
    }

    @Test
    void messageIdsTakeTheirArguments() {
        assertEquals("No KDC is known for the realm R: set the system property java.security.krb5.kdc",
                     new KrbException("KdcComm.noKdc", new Object[] { "R" }).getMessage());
        // An unknown id becomes the message itself, and the code given alongside it is still kept.
        assertEquals("no.such.id", new KrbException("no.such.id", null).getMessage());
        assertEquals(12, new KrbException(12, "no.such.id", null).returnCode());
    }

    @Test
    void equalityFollowsTheCodeAndTheError() throws Exception {
        KRBError error = krbError(25);
        KrbException e = new KrbException(25, error);
        assertSame(error, e.getError());
        assertEquals("Additional pre-authentication required", e.getMessage());

        KrbException same = new KrbException(25, error);
        assertEquals(e, same);
        assertEquals(e.hashCode(), same.hashCode());
        assertNotEquals(e, new KrbException(25));
        assertNotEquals(e, new KrbException(24, error));
        // Two KRBError objects decoded from the same bytes still make the exceptions unequal, so
        // the error is not compared by its content.
        assertNotEquals(e, new KrbException(25, krbError(25)));
        // With no error on either side, equal codes are enough.
        assertEquals(new KrbException(25), new KrbException(25));
    }
}
