/*
 * Holds a principal's name type, name components and realm, built from text, from parts or from
 * DER, and turns them back into DER or text. The realm travels beside the name: asn1Encode leaves
 * it out, and the DER constructor takes it from the caller.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos principal name (RFC 4120, 5.2.2) and its realm.
 */
public class PrincipalName {

    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;

    private final int nameType;
    private final String[] nameStrings;
    private final String realm;

    /**
     * Creates a principal name from its text form, name@REALM, the
     * components of the name separated by '/'.
     */
    public PrincipalName(String name) {
        int at = name.lastIndexOf('@');
        if (at < 0) {
            throw new IllegalArgumentException("No realm in the principal name " + name);
        }
        // Text forms always get type KRB_NT_PRINCIPAL, even for service names such as HTTP/host.
        nameType = KRB_NT_PRINCIPAL;
        nameStrings = name.substring(0, at).split("/");
        realm = name.substring(at + 1);
    }

    public PrincipalName(int nameType, String[] nameStrings, String realm) {
        this.nameType = nameType;
        this.nameStrings = nameStrings.clone();
        this.realm = realm;
    }

    /**
     * Reads a PrincipalName of the realm from the stream.
     */
    public PrincipalName(DerInputStream in, String realm) throws IOException {
        int type = 0;
        String[] strings = new String[0];
        // Missing fields leave type 0 and no components.
        for (DerValue field : in.getSequence(2)) {
            if ((field.getTag() & 0x1f) == 0) {
                type = field.getData().getInteger();
            } else {
                DerValue[] values = field.getData().getSequence(2);
                strings = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    // Each element is re-encoded and read back as a GeneralString.
                    strings[i] = new DerInputStream(values[i].toByteArray()).getGeneralString();
                }
            }
        }
        this.nameType = type;
        this.nameStrings = strings;
        this.realm = realm;
    }

    public String getRealmAsString() {
        return realm;
    }

    /**
     * Returns the default salt (RFC 4120, 4): the realm, then the name's components.
     */
    public String getSalt() {
        return realm + String.join("", nameStrings);
    }

    public byte[] asn1Encode() {
        DerOutputStream strings = new DerOutputStream();
        for (String s : nameStrings) {
            strings.putGeneralString(s);
        }
        return new DerOutputStream()
            .putExplicit(0, new DerOutputStream().putInteger(nameType).toByteArray())
            .putExplicit(1, strings.toSequence())
            .toSequence();
    }

    /**
     * Returns the text form, name@REALM.
     */
    @Override
    public String toString() {
        return String.join("/", nameStrings) + "@" + realm;
    }
}
