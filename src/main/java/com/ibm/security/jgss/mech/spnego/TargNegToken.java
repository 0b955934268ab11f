package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken {

    private Integer negResult; // OPTIONAL (enumerated)
    /**
     * The state of the encoded data of the spnego.
     */
    public static final int ACCEPT_COMPLETED      = 0;   // accept-completed
    public static final int ACCEPT_INCOMPLETE     = 1;   // accept-incomplete
    public static final int REJECT                = 2;   // reject

    private Oid supportedMech; // OPTIONAL (OID)
    private byte[] responseToken; // OPTIONAL (octet string)
    private byte[] mechListMIC; // OPTIONAL (octet string)

    private static Debug debug;
    private boolean debugEnabled = debug.on(Debug.OPTS_CAT_CONTEXT);
    private static HexDumpEncoder hexEncoder;

    /**
     * Creates a new NegTokenTarg instance.
     */
    public TargNegToken(Integer negResult, Oid supportedMech,
                          byte[] responseToken, byte[] mechListMIC) {

        this.negResult = negResult;
        this.supportedMech = supportedMech;

        if ( responseToken != null )
            this.responseToken = responseToken.clone();

        if ( mechListMIC != null ) {
            this.mechListMIC = mechListMIC.clone();
        }
    }


    /**
     * Constructs a TargNegToken object from the contents of the input stream.
     * The stream should contain a TargNegToken encoded in DER form.
     */
    public TargNegToken(DerInputStream der) throws IOException, GSSException {
        parse(der);
    }

    /**
     * Parses the contents of the input stream,
     * and extracts the various fields from the NegTokenTarg.
     */
    private void parse(DerInputStream der) throws IOException, GSSException {

        // Create the tagged types sequence from the input stream
        DerValue[] taggedTypesArray = der.getSequence(3);

        if (taggedTypesArray.length > 0) {

            for (int i = 0; i < taggedTypesArray.length; i++) {

                switch (0x1F & taggedTypesArray[i].getTag()) {

                case 0x00:
                    negResult = new Integer(taggedTypesArray[i].
                                             getData().getEnumerated().
                                             intValue());
                    //  NegState values, as defined in RFC 2478,
                    //     are:
                    //              accept-completed (0)
                    //              accept-incomplete (1)
                    //              reject (2)
                    //              request-mic (3)
                    break;

                case 0x01:
                    supportedMech = new Oid(taggedTypesArray[i].
                                                 getData().getOID().
                                                 toString());
                    break;

                case 0x02:
                    responseToken = taggedTypesArray[i].getData().
                        getOctetString();
                    break;

                case 0x03:
                    // The mechListMIC field is skipped when using MS interop
                    if (GSSUtil.useMSInterop()) break;
                    mechListMIC = taggedTypesArray[i].getData().getOctetString();
                    if ( debugEnabled ) {
                        debug.out(Debug.OPTS_CAT_CONTEXT,
                            strings[0] + toHexDump(mechListMIC));
                    }
                    break;

                default:

                    throw new IOException(strings[1]);
                }
            }
        }
    }

    /**
     * Returns a DER encoded NegTokenTarg.
     */
    public byte[] encode() throws IOException {

        List<DerValue> taggedTypesList = new ArrayList<>();

        if ( negResult != null ) {
            // NegState values, as defined in RFC 2478,
            // are:
            //          accept-completed (0)
            //          accept-incomplete (1)
            //          reject (2)

            DerOutputStream dos = new DerOutputStream();

            dos.putEnumerated(new BigInteger(negResult.toString()));

            taggedTypesList.add(new DerValue(DerValue.
                                                   createTag(DerValue.TAG_CONTEXT, true,
                                                             (byte) 0x00),
                                                   dos.toByteArray()));
        }

        if ( supportedMech != null ) {
            DerOutputStream dos = new DerOutputStream();
            dos.putOID(new ObjectIdentifier(supportedMech.toString()));
            taggedTypesList.add(new DerValue(DerValue.
                                                   createTag(DerValue.TAG_CONTEXT, true,
                                                             (byte) 0x01),
                                                   dos.toByteArray()));
        }

        if ( responseToken != null ) {
            DerOutputStream dos = new DerOutputStream();
            dos.putOctetString(responseToken);
            taggedTypesList.add(new DerValue(DerValue.
                                                   createTag(DerValue.TAG_CONTEXT, true,
                                                             (byte) 0x02),
                                                   dos.toByteArray()));
        }

        if ( mechListMIC != null ) {
            DerOutputStream dos = new DerOutputStream();
            dos.putOctetString(mechListMIC);
            taggedTypesList.add(new DerValue(DerValue.
                                                   createTag(DerValue.TAG_CONTEXT, true,
                                                             (byte) 0x03),
                                                   dos.toByteArray()));
        }

       // With MS interop and no mechListMIC, the responseToken is
       // written into the mechListMIC field
        else if ( GSSUtil.useMSInterop() && (responseToken != null) ) {
            if ( debugEnabled ) {
                debug.out(Debug.OPTS_CAT_CONTEXT,
                    strings[2]);
            }
           DerOutputStream dos = new DerOutputStream();
           dos.putOctetString(responseToken);
           taggedTypesList.add(new DerValue(DerValue.
                            createTag(DerValue.TAG_CONTEXT, true, (byte) 0x03),
                            dos.toByteArray()));
        }

        // Create an array of the optional values
        DerValue[] taggedTypesArray = new DerValue[taggedTypesList.size()];
        taggedTypesList.toArray(taggedTypesArray);

        // Put the optional values into a DER sequence
        DerOutputStream dos = new DerOutputStream();
        dos.putSequence(taggedTypesArray);

        return dos.toByteArray();
    }

    /**
     * Obtains the "negResult" field of the NegTokenTarg object.
     */
    public Integer getNegResult() {
        return negResult;
    }

    /**
     * Obtains the "supportedMech" field of the NegTokenTarg object.
     */
    public Oid getSupportedMech() {
        return supportedMech;
    }

    /**
     * Obtains the "responseToken" field of the NegTokenTarg object.
     */
    public byte[] getResponseToken() {
        return responseToken;
    }

    /**
     * Obtains the "mechListMIC" field of the NegTokenTarg object.
     */
    public byte[] getMechListMIC() {
        return mechListMIC;
    }

    /**
     * Returns a printable representation of the
     * NegTokenTarg object.
     */
    @Override
    public String toString() {
       StringBuffer sb = new StringBuffer();
       sb.append(strings[3]);

       if (negResult != null)
             sb.append(strings[4] + negResult.toString());
       if (supportedMech != null)
             sb.append(strings[7] + supportedMech.toString());
       if (responseToken != null)
             sb.append(strings[5] + toHexDump(responseToken));
       if (mechListMIC != null)
             sb.append(strings[6] + toHexDump(mechListMIC));

       sb.append(strings[8]);

       return sb.toString();
    }

    private String toHexDump(byte[] bytes) {
       return hexEncoder.encode(bytes);
    }
    private static final String[] strings;
    static {
        // Encoded string table, decoded with a repeating XOR key
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        String[] table = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int xorKey;
                switch (pos % 5) {
                case 0:
                    xorKey = 41;
                    break;
                case 1:
                    xorKey = 109;
                    break;
                case 2:
                    xorKey = 42;
                    break;
                case 3:
                    xorKey = 55;
                    break;
                default:
                    xorKey = 76;
                    break;
                }
                chars[pos] = (char) (chars[pos] ^ xorKey);
                pos++;
            }
            table[index] = new String(chars).intern();
        }
        strings = table;
        debug = new Debug();
        hexEncoder = new HexDumpEncoder();
    }
}
