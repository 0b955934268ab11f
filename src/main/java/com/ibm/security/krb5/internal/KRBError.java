package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A KRB-ERROR message from a KDC (RFC 4120, 5.9.1): its error code, e-text and e-data.
 */
public class KRBError {

    private int errorCode;
    private String eText;
    private byte[] eData;

    /**
     * Reads the message from its [APPLICATION 30] value.
     */
    public KRBError(DerValue encoding) throws IOException {
        for (DerValue field : encoding.getData().getSequence(13)) {
            DerInputStream in = field.getData();
            switch (field.getTag() & 0x1f) {
            case 6:
                errorCode = in.getInteger();
                break;
            case 11:
                eText = in.getGeneralString();
                break;
            case 12:
                eData = in.getOctetString();
                break;
            default:
            }
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return eText;
    }

    /**
     * Returns the e-data read as a SEQUENCE OF PA-DATA, or null when there is none.
     */
    public PAData[] getPA() throws IOException {
        return eData == null ? null : PAData.parseSequence(new DerInputStream(eData));
    }
}
