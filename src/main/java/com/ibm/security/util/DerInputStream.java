/*
 * Reads DER values in order from a byte array and turns each into a Java value. Every typed getter
 * reads the next whole value through DerValue, checks that its tag byte is the one asked for, then
 * converts the contents. getSequence opens the contents as a fresh stream and returns the elements
 * as DerValues, which callers such as PAData read further through getData or a new stream. The
 * only state is the position in the array, so calls must follow the order of the encoding.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Reads DER encoded values one after another from a byte array.
 */
public class DerInputStream {

    /**
     * Shared cursor for all reads; each read moves past exactly one complete value, nested
     * contents included.
     */
    private final ByteArrayInputStream in;

    public DerInputStream(byte[] data) {
        in = new ByteArrayInputStream(data);
    }

    /**
     * Reads the next value whatever its tag.
     */
    public DerValue getDerValue() throws IOException {
        // The DerValue constructor reads the tag, the length and that many content bytes, and
        // throws EOFException at the end of the data.
        return new DerValue(in);
    }

    /**
     * Returns the number of bytes left.
     */
    public int available() {
        // For a ByteArrayInputStream this is the exact count of unread bytes, so getSequence can
        // use it as the loop bound.
        return in.available();
    }

    private byte[] getContents(byte tag) throws IOException {
        DerValue value = getDerValue();
        // The whole tag byte is compared, class and constructed bits included, so a context-tagged
        // field such as [1] never matches here. Such fields must first be opened with
        // DerValue.getData. The value has already been consumed when this throws.
        if (value.getTag() != tag) {
            throw new IOException("DER tag " + value.getTag() + " where " + tag + " was expected");
        }
        return value.data;
    }

    /**
     * Reads a SEQUENCE and returns its elements.
     *
     * @param startLen the number of elements expected
     */
    public DerValue[] getSequence(int startLen) throws IOException {
        // Reading the elements from their own stream stops the loop at the end of the sequence.
        // The outer stream then stands just after the whole SEQUENCE.
        DerInputStream elements = new DerInputStream(getContents(DerValue.tag_Sequence));
        // startLen only sizes the list. Any number of elements is accepted, and an empty SEQUENCE
        // gives an empty array.
        List<DerValue> list = new ArrayList<>(startLen);
        while (elements.available() > 0) {
            list.add(elements.getDerValue());
        }
        return list.toArray(new DerValue[0]);
    }

    public BigInteger getEnumerated() throws IOException {
        return new BigInteger(getContents(DerValue.tag_Enumerated));
    }

    public int getInteger() throws IOException {
        // The contents are read as a signed big-endian number. Values outside the int range keep
        // only their low 32 bits.
        return new BigInteger(getContents(DerValue.tag_Integer)).intValue();
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(getContents(DerValue.tag_ObjectId));
    }

    public byte[] getOctetString() throws IOException {
        return getContents(DerValue.tag_OctetString);
    }

    /**
     * Reads a BIT STRING and returns its bytes without the unused-bits count.
     */
    public byte[] getBitString() throws IOException {
        byte[] contents = getContents(DerValue.tag_BitString);
        // The first content byte is the unused-bits count, and it is dropped. For example,
        // contents 00 AB CD give AB CD, which is what putBitString writes for those two bytes.
        byte[] bits = new byte[contents.length - 1];
        System.arraycopy(contents, 1, bits, 0, bits.length);
        return bits;
    }

    public String getGeneralString() throws IOException {
        // UTF-8 here matches putGeneralString in DerOutputStream, so strings written there read
        // back unchanged.
        return new String(getContents(DerValue.tag_GeneralString), StandardCharsets.UTF_8);
    }

    /**
     * Reads a GeneralizedTime of the form YYYYMMDDHHMMSSZ.
     */
    public Date getGeneralizedTime() throws IOException {
        String text = new String(getContents(DerValue.tag_GeneralizedTime), StandardCharsets.US_ASCII);
        try {
            return timeFormat().parse(text);
        } catch (ParseException e) {
            throw new IOException("bad GeneralizedTime " + text, e);
        }
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat holds mutable state.
     * DerOutputStream.putGeneralizedTime shares it, so writing and reading use one pattern. The
     * UTC zone makes the literal Z mean what it says.
     */
    static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
