/*
 * Signals an ASN.1 decoding error as a KrbException; every instance passes the same class-wide
 * message, built once by the static initializer, together with the caller's code.
 */
package com.ibm.security.krb5;

/**
 * Exception class for ASN.1 DER decoding
 */
public class Asn1Exception extends KrbException {
    private static final String message;

    private static final long serialVersionUID = -1976048972908891791L;

    public Asn1Exception( int code) {
        // The message is assigned during class initialization, which finishes before any
        // constructor runs, so it is set by this point.
        super(message, code);
    }
    static {
        // Encoded message, decoded with a repeating XOR key
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int xorKey;
            // The key cycles through five values by position, so character 7 (7 % 5 = 2) is XORed
            // with 6.
            switch (i % 5) {
                case 0:
                    xorKey = 106;
                    break;
                case 1:
                    xorKey = 46;
                    break;
                case 2:
                    xorKey = 6;
                    break;
                case 3:
                    xorKey = 11;
                    break;
                default:
                    xorKey = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ xorKey);
            i++;
        }
        // Interning makes this string share the JVM pool instance with any equal string.
        message = new String(chars).intern();
    }
}
