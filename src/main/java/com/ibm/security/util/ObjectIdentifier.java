package com.ibm.security.util;

import java.io.ByteArrayOutputStream;

/**
 * An ASN.1 OBJECT IDENTIFIER, kept as the contents of its DER encoding.
 */
public class ObjectIdentifier {

    private final byte[] encoding;

    /**
     * Creates an object identifier from its dotted form, such as 1.2.840.113554.1.2.2.
     */
    public ObjectIdentifier(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putArc(out, 40 * Long.parseLong(arcs[0]) + Long.parseLong(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            putArc(out, Long.parseLong(arcs[i]));
        }
        encoding = out.toByteArray();
    }

    ObjectIdentifier(byte[] encoding) {
        this.encoding = encoding.clone();
    }

    // base 128, most significant group first, the high bit set on all groups but the last
    private static void putArc(ByteArrayOutputStream out, long arc) {
        for (int shift = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7) {
            out.write((int) (0x80 | (arc >>> shift)));
        }
        out.write((int) (arc & 0x7f));
    }

    byte[] encode() {
        return encoding.clone();
    }

    /**
     * Returns the dotted form.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        long arc = 0;
        for (byte b : encoding) {
            arc = (arc << 7) | (b & 0x7f);
            if ((b & 0x80) == 0) {
                if (sb.length() == 0) {
                    int first = (int) Math.min(arc / 40, 2);
                    sb.append(first).append('.').append(arc - 40L * first);
                } else {
                    sb.append('.').append(arc);
                }
                arc = 0;
            }
        }
        return sb.toString();
    }
}
