package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Makes the random confounders that lead encrypted Kerberos data.
 */
public final class ConfounderGenerator {

    private static final SecureRandom random = new SecureRandom();

    private ConfounderGenerator() {
    }

    public static byte[] generate(int size) {
        byte[] confounder = new byte[size];
        random.nextBytes(confounder);
        return confounder;
    }
}
