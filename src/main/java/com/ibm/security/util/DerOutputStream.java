package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Collects DER encoded values; toByteArray gives them one after another.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    /**
     * Writes a value: the tag, the length of the contents, the contents.
     */
    public DerOutputStream write(byte tag, byte[] buf) {
        write(tag);
        int length = buf.length;
        if (length < 0x80) {
            write(length);
        } else {
            int count = (Integer.SIZE - Integer.numberOfLeadingZeros(length) + 7) / 8;
            write(0x80 | count);
            for (int shift = 8 * (count - 1); shift >= 0; shift -= 8) {
                write(length >>> shift);
            }
        }
        writeBytes(buf);
        return this;
    }

    /**
     * Writes an explicitly tagged field: context tag [number] around an encoded value.
     */
    public DerOutputStream putExplicit(int number, byte[] encoding) {
        return write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) number), encoding);
    }

    public DerOutputStream putEnumerated(BigInteger i) {
        return write(DerValue.tag_Enumerated, i.toByteArray());
    }

    public DerOutputStream putInteger(int i) {
        return write(DerValue.tag_Integer, BigInteger.valueOf(i).toByteArray());
    }

    public DerOutputStream putOID(ObjectIdentifier oid) {
        return write(DerValue.tag_ObjectId, oid.encode());
    }

    public DerOutputStream putOctetString(byte[] octets) {
        return write(DerValue.tag_OctetString, octets);
    }

    /**
     * Writes a BIT STRING of whole bytes.
     */
    public DerOutputStream putBitString(byte[] bits) {
        byte[] contents = new byte[bits.length + 1];
        System.arraycopy(bits, 0, contents, 1, bits.length);
        return write(DerValue.tag_BitString, contents);
    }

    public DerOutputStream putGeneralString(String s) {
        return write(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
    }

    public DerOutputStream putGeneralizedTime(Date d) {
        return write(DerValue.tag_GeneralizedTime,
                     DerInputStream.timeFormat().format(d).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Returns the encoding of a SEQUENCE of what this stream holds.
     */
    public byte[] toSequence() {
        return new DerOutputStream().write(DerValue.tag_Sequence, toByteArray()).toByteArray();
    }

    /**
     * Writes a SEQUENCE of the values.
     */
    public DerOutputStream putSequence(DerValue[] seq) {
        DerOutputStream elements = new DerOutputStream();
        for (DerValue value : seq) {
            elements.writeBytes(value.toByteArray());
        }
        return write(DerValue.tag_Sequence, elements.toByteArray());
    }
}
