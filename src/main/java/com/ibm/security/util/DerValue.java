package com.ibm.security.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One DER (X.690) encoded value: a one-byte tag and its contents.
 */
public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    public static final byte TAG_APPLICATION = 0x40;
    public static final byte TAG_CONTEXT = (byte) 0x80;

    private final byte tag;
    final byte[] data;

    /**
     * Creates a value from its tag and contents.
     */
    public DerValue(byte tag, byte[] data) {
        this.tag = tag;
        this.data = data.clone();
    }

    /**
     * Reads one value from the stream.
     */
    public DerValue(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) {
            throw new EOFException("no DER value");
        }
        tag = (byte) first;
        int length = readLength(in);
        data = in.readNBytes(length);
        if (data.length != length) {
            throw new EOFException("DER value shorter than its length " + length);
        }
    }

    private static int readLength(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0x80) {
            if (first < 0) {
                throw new EOFException("no DER length");
            }
            return first;
        }
        int count = first & 0x7f;
        if (count == 0 || count > 3) {
            throw new IOException("unsupported DER length form " + first);
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            int next = in.read();
            if (next < 0) {
                throw new EOFException("DER length cut short");
            }
            length = (length << 8) | next;
        }
        return length;
    }

    /**
     * Builds a tag byte from its class bits, its form (constructed when true) and its number.
     */
    public static byte createTag(byte tagClass, boolean form, byte val) {
        return (byte) (tagClass | (form ? 0x20 : 0) | val);
    }

    public byte getTag() {
        return tag;
    }

    /**
     * Returns a stream over the contents.
     */
    public DerInputStream getData() {
        return new DerInputStream(data);
    }

    /**
     * Returns the whole encoding: tag, length and contents.
     */
    public byte[] toByteArray() {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, data);
        return out.toByteArray();
    }
}
