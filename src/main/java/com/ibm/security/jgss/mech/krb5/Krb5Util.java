package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Kerberos helpers of the GSS mechanism.
 */
public final class Krb5Util {

    private Krb5Util() {
    }

    /**
     * Returns the principal's keys in the keytab, those of the encryption
     * types that the JDK's Kerberos configuration allows.
     */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(principal.toString()));
        EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(),
                                          keys[i].getVersionNumber());
        }
        return result;
    }
}
