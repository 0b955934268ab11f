package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Pre-authentication data (RFC 4120, 5.2.7): a type and its value.
 */
public class PAData {

    public static final int PA_ENC_TIMESTAMP = 2;
    public static final int PA_PW_SALT = 3;
    public static final int PA_ETYPE_INFO = 11;
    public static final int PA_ETYPE_INFO2 = 19;

    private final int type;
    private final byte[] value;

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value.clone();
    }

    /**
     * The salt and string-to-key parameters that the KDC gives for an encryption type.
     */
    public static class SaltAndParams {
        public final String salt;
        public final byte[] params;

        public SaltAndParams(String salt, byte[] params) {
            this.salt = salt;
            this.params = params;
        }
    }

    public byte[] asn1Encode() {
        return new DerOutputStream()
            .putExplicit(1, new DerOutputStream().putInteger(type).toByteArray())
            .putExplicit(2, new DerOutputStream().putOctetString(value).toByteArray())
            .toSequence();
    }

    /**
     * Reads a SEQUENCE OF PA-DATA from the stream.
     */
    public static PAData[] parseSequence(DerInputStream in) throws IOException {
        DerValue[] list = in.getSequence(2);
        PAData[] pas = new PAData[list.length];
        for (int i = 0; i < list.length; i++) {
            int type = 0;
            byte[] value = new byte[0];
            for (DerValue field : new DerInputStream(list[i].toByteArray()).getSequence(2)) {
                if ((field.getTag() & 0x1f) == 1) {
                    type = field.getData().getInteger();
                } else {
                    value = field.getData().getOctetString();
                }
            }
            pas[i] = new PAData(type, value);
        }
        return pas;
    }

    /**
     * Returns the salt and parameters for the encryption type: from an
     * ETYPE-INFO2 entry, else an ETYPE-INFO entry, else a PW-SALT; null when
     * none is there.
     */
    public static SaltAndParams getSaltAndParams(int eType, PAData[] pas) throws IOException {
        if (pas == null) {
            return null;
        }
        for (int type : new int[] { PA_ETYPE_INFO2, PA_ETYPE_INFO, PA_PW_SALT }) {
            for (PAData pa : pas) {
                if (pa.type != type) {
                    continue;
                }
                if (type == PA_PW_SALT) {
                    return new SaltAndParams(new String(pa.value, StandardCharsets.UTF_8), null);
                }
                for (DerValue entry : new DerInputStream(pa.value).getSequence(2)) {
                    Entry read = readEntry(entry, type);
                    if (read.eType == eType) {
                        return read.saltAndParams;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the encryption type of the first ETYPE-INFO2 entry, else of the
     * first ETYPE-INFO entry, else the fallback.
     */
    public static int getPreferredEType(PAData[] pas, int fallback) throws IOException {
        if (pas != null) {
            for (int type : new int[] { PA_ETYPE_INFO2, PA_ETYPE_INFO }) {
                for (PAData pa : pas) {
                    if (pa.type == type) {
                        DerValue[] entries = new DerInputStream(pa.value).getSequence(2);
                        if (entries.length > 0) {
                            return readEntry(entries[0], type).eType;
                        }
                    }
                }
            }
        }
        return fallback;
    }

    private record Entry(int eType, SaltAndParams saltAndParams) {
    }

    // Reads an ETYPE-INFO2-ENTRY or ETYPE-INFO-ENTRY: etype [0], salt [1]
    // (a KerberosString in ETYPE-INFO2, an OCTET STRING in ETYPE-INFO), s2kparams [2].
    private static Entry readEntry(DerValue entry, int paType) throws IOException {
        int eType = 0;
        String salt = null;
        byte[] params = null;
        for (DerValue field : new DerInputStream(entry.toByteArray()).getSequence(3)) {
            DerInputStream in = field.getData();
            switch (field.getTag() & 0x1f) {
            case 0:
                eType = in.getInteger();
                break;
            case 1:
                salt = paType == PA_ETYPE_INFO2 ? in.getGeneralString()
                    : new String(in.getOctetString(), StandardCharsets.UTF_8);
                break;
            default:
                params = in.getOctetString();
            }
        }
        return new Entry(eType, new SaltAndParams(salt, params));
    }
}
