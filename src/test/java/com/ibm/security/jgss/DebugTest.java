/*
 * Tests two debug printers by capturing System.out while each call runs. Debug prints its
 * application category by default and other categories only after set, shows bytes as uppercase
 * hex pairs, and goes quiet after unset of all categories. Krb5Debug prints only the levels that
 * were set, but it still prints exceptions after being set to OFF.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.Krb5Debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DebugTest {

    // Runs the action with System.out captured and returns what it printed.
    static String printed(Runnable action) {
        // The real stream is kept so it can be restored.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes printed text reach the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            // Restoring in finally puts back the real System.out even when the action throws, so
            // later output is not lost into the buffer.
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void debugPrintsTheEnabledCategoriesOnly() {
        Debug debug = new Debug();
        assertTrue(printed(() -> debug.out(Debug.OPTS_CAT_APPLICATION, "first text")).contains("first text"));
        // An empty string, not just missing text, shows that a category that is off prints nothing
        // at all, header included.
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_CONTEXT, "second text")));

        debug.set(Debug.OPTS_CAT_CONTEXT);
        String dump = printed(() -> debug.out(Debug.OPTS_CAT_CONTEXT, new byte[] { 0x12, (byte) 0xAB, 0x7F }));
        assertTrue(dump.contains("12 AB 7F"), dump);

        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_APPLICATION, "third text")));
    }

    @Test
    void krb5DebugPrintsTheSetLevelsAndAlwaysExceptions() {
        Krb5Debug debug = new Krb5Debug();
        debug.set(Krb5Debug.KDC);
        assertTrue(printed(() -> debug.out(Krb5Debug.KDC, "kdc text")).contains("kdc text"));
        assertTrue(printed(() -> debug.out(Krb5Debug.KDC, new byte[] { 0x05, 0x6E })).contains("05 6E"));
        assertEquals("", printed(() -> debug.out(Krb5Debug.AS, "as text")));

        debug.set(Krb5Debug.OFF);
        // on is called on the class, which shows that setting OFF through this instance is seen
        // through a static check.
        assertFalse(Krb5Debug.on());
        assertEquals("", printed(() -> debug.out(Krb5Debug.KDC, "kdc text")));
        assertTrue(printed(() -> debug.out(Krb5Debug.EXCEPTION, new IllegalStateException("boom")))
                   .contains("boom"));
    }
}
