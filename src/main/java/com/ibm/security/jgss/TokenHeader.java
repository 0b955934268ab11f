package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;


/**
 *  This class provides the ASN.1 encoding and decoding of the initial token header.
 * Initial tokens include information such as the OID of the mechanism.
 *  <pre>
 *      base-token  :=  Token | genericToken
 *      genericToken :=
 *                      [APPLICATION 0] SEQUENCE {
 *                      thisMech        MechType,
 *                      innerContextToken Token }
 *  </pre>
 */
public class TokenHeader {

    /**
     * The tag number of the application tag.
     */
    private static final byte ZERO_TAG = 0x00;
    /**
     * The high bits of the application tag indicating <code>Application</code> class and <code>constructed</code> type:
     * <pre>
     * 01------ = <code>Application</code> Class
     * --1-----  = Constructed
     *      </pre>
     */
    private static final byte GSS_TOKEN_TAG = 0x60;
    private Oid mechanism = null;
    private byte[] mechToken = null;
    private int mechTokenLen = 0;
    private int encodedLength = 0;

    /** handles debug messages */
    private Debug debug = new Debug();
    private static final String[] messages;

    /**
     * Create the initial token header.
     *@param mechanism  The algorithm OID
     *@param token  The mechanism-specific token
     * @exception GSSException  The exception is thrown.
     */
    public TokenHeader(Oid mechanism, byte[] token) throws GSSException {
        this.mechanism = mechanism;
        this.mechToken = token;
    }

    /**
     * Creates the initial token header.
     *@param token  The ASN.1 encoded token
     * @exception GSSException  The exception is thrown.
     */
    public TokenHeader(byte[] token) throws GSSException {
        if (token == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10]);
        }

        parseHeader(new ByteArrayInputStream(token));
    }

    /**
     * Creates the initial token header.
     *@param token  The ASN.1 encoded token
     *@param copyToken  Whether or not to read the token field - true if reading from a stream, and false otherwise
     * @exception GSSException  The exception is thrown.
     */
    public TokenHeader(byte[] token, boolean copyToken) throws GSSException {
        if (token == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11]);
        }
        parseToken(new ByteArrayInputStream(token), copyToken);
    }

    /**
     * Creates the initial token header.
     *@param istream  The input stream containing the DER data
     * @exception GSSException  The exception is thrown.
     */
    public TokenHeader(InputStream istream) throws GSSException {
        parseHeader(istream);
    }

    /**
     *  Creates the initial token header.
     *@param istream  The input stream containing the DER data
     *@param copyToken  Indicates whether or not to read the mechanism token from the stream
     * @exception GSSException  If a GSS-API failure occurs
     */
    public TokenHeader(InputStream istream, boolean copyToken) throws GSSException {
        parseToken(istream, copyToken);
    }

    private void parseToken(InputStream istream, boolean copyToken) throws GSSException {
        parseHeader(istream);

        if (copyToken) {
            readToken(istream);
        }
    }

    /**
     *  Outputs the token to the stream using ASN.1 encoding.
     *@param os  The output stream
     * @exception GSSException  The exception is thrown.
     */
    public void asn1Encode(OutputStream os) throws GSSException {
        if (os == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13]);
        }
        byte[] encoded = asn1Encode();

        if (encoded != null) {
            try {
                encodedLength = encoded.length;
                os.write(encoded);
                os.flush();
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[12], new String[] { e.toString()});
            }
        }
    }

    /**
     *  Returns the ASN.1 encoding of the token.
     *@return The ASN.1 encoding
     * @exception GSSException  The exception is thrown.
     */
    public byte[] asn1Encode() throws GSSException {
        if (mechanism == null) {
            throw new GSSException(GSSException.FAILURE, 0, messages[17]);
        }
        if (mechToken == null) {
            throw new GSSException(GSSException.FAILURE, 0, messages[18]);
        }

        try {
            byte[] oidToken = mechanism.getDER();

            debug.out(Debug.OPTS_CAT_MARSHAL, messages[16]);
            debug.out(Debug.OPTS_CAT_MARSHAL, oidToken);
            debug.out(Debug.OPTS_CAT_MARSHAL, messages[21]);
            debug.out(Debug.OPTS_CAT_MARSHAL, mechToken);

            byte[] content = new byte[mechToken.length + oidToken.length];
            System.arraycopy(oidToken, 0, content, 0, oidToken.length);
            System.arraycopy(mechToken, 0, content, oidToken.length, mechToken.length);

            DerOutputStream newStream = new DerOutputStream();
            newStream.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, ZERO_TAG), content);

            byte[] outToken = newStream.toByteArray();
            debug.out(Debug.OPTS_CAT_MARSHAL, messages[20]);
            debug.out(Debug.OPTS_CAT_MARSHAL, outToken);

            encodedLength = outToken.length;
            return outToken;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[19], new String[] { e.toString()});
            return null;
        }
    }

    /**
     *  Returns the object identifier.
     *@return The algorithm OID
     */
    public Oid getMechanism() {
        return mechanism;
    }

    /**
     *  Returns the length of the mechanism token.
     *@return The length
     */
    public int getMechTokenLen() {
        return mechTokenLen;
    }

    /**
     *  Returns the mechanism token.
     *@return The mechanism token
     */
    public byte[] getMechToken() {
        return mechToken;
    }

    /**
     *  Return the size of the OID and mechanism token.
     *@param oid  The Oid
     *@param mechTokenLen  The length of the token
     *@return The length
     * @exception  GSSException
     */
    static int lengthOf(Oid oid, int mechTokenLen) throws GSSException {
        int result = oid.getDER().length + mechTokenLen;
        return 1 + derLengthSize(result) + result;
    }

    /**
     *  Returns the length of the length field.
     *@param length  The length
     *@return The DER-encoded length of the length field
     */
    private static int derLengthSize(int length) {
        if (length < 0x80) { // 2^7

            return 1;
        } else if (length < 0x100) { // 2^8

            return 2;
        } else if (length < 0x10000) { // 2^16

            return 3;
        } else if (length < 0x1000000) { // 2^24

            return 4;
        } else {
            return 5;
        }
    }

    /**
     *  Parse the ASN.1 encoding into the token header.
     *@param in  The input stream
     * @exception GSSException  The exception is thrown.
     */
    private void parseHeader(InputStream in) throws GSSException {
        if (in == null) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[8]);
        }
        
        try {
            int tag = in.read();

            if (tag != GSS_TOKEN_TAG) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[6], new String[] { Byte.toString((byte)tag)});
            }

            int length = readLength(in);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[4] + length);

            DerValue value = new DerValue(in);

            byte[] oidToken = value.toByteArray();

            mechanism = new Oid(oidToken);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5] + mechanism);

            mechTokenLen = length - oidToken.length;
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[9] + mechTokenLen);

        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[7], new String[] { e.toString()});
        }
    }

    /**
     *  Read the mechanism token from the stream and set it in the token header.
     *@param in  The input stream
     */
    private void readToken(InputStream in) throws GSSException {
        int readMech = -1;

        if (mechTokenLen < 0) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[2], new Integer[] { new Integer(mechTokenLen), new Integer(readMech)});
        }

        // grow the buffer as data arrives instead of trusting the declared length up front
        byte[] buffer = new byte[Math.min(mechTokenLen, 8192)];
        mechToken = buffer;

        try {
            int total = 0;
            while (total < mechTokenLen) {
                if (total == buffer.length) {
                    buffer = Arrays.copyOf(buffer, (int) Math.min((long) mechTokenLen, 2L * buffer.length));
                }
                int n = in.read(buffer, total, buffer.length - total);
                if (n < 0) {
                    break;
                }
                total += n;
            }
            mechToken = buffer;
            readMech = total;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[0], new String[] { e.toString()});
        }

        if (readMech != mechTokenLen) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[2], new Integer[] { new Integer(mechTokenLen), new Integer(readMech)});
        }

        debug.out(Debug.OPTS_CAT_MARSHAL, messages[1]);
        debug.out(Debug.OPTS_CAT_MARSHAL, mechToken);
    }

    /**
     *  Reads the length of the octet string.
     *@param in  The input stream
     *@return The octet string length
     */
    private int readLength(InputStream in) throws GSSException {
        try {
            return readDerLength(in.read(), in);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[3], new String[] { e.toString()});
            return -1;
        }
    }

    /**
     *  Reads the DER-encoded length.
     *@param lengthByte  The first byte of the DER-encoded length
     *@param in  The input stream
     *@return The DER-encoded length
     */
    private int readDerLength(int lengthByte, InputStream in) throws GSSException {
        int result = -1;
        int nextByte = lengthByte;

        if ((nextByte & 0x80) == 0) {
            result = lengthByte;
        } else {
            // the indefinite form is not handled; it yields -1

            int numberOfBytes = (nextByte & 0x7f);

            if (numberOfBytes == 0) {
                return -1;
            }

            if (numberOfBytes < 0 || numberOfBytes > 4) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[14], new Integer[] { new Integer(numberOfBytes)});
            }

            result = 0;

            try {
                while (numberOfBytes > 0) {
                    result = result << 8;
                    nextByte = in.read();
                    result = result + (nextByte & 0xff);
                    numberOfBytes--;
                }
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[15], new String[] { e.toString()});
            }
        }
        return result;
    }

    public int getEncodedLength() {
        return encodedLength;
    }

    /**
     *  Decodes a message stored XOR-encoded with a five-value repeating key.
     */
    private static String decode(String buffer) {
        char[] chars = buffer.toCharArray();
        int length = chars.length;
        int j = 0;
        while (j < length) {
            chars[j] = (char)(chars[j] ^ 
             (j % 5 == 0 ? 14 :
              (j % 5 == 1 ? 110 :
         (j % 5 == 2 ? 113 :
          (j % 5 == 3 ? 107 : 8)))));
            j += 1;
        }
        return new String(chars).intern();
    }

    static 
    {
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[22];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        messages = decoded;
    }
    
}
