/*
 * Holds the error codes this library raises itself and an immutable table from Kerberos error
 * codes to message keys in the exception bundle. Codes not listed, such as 30 or 43, have no key.
 * The message text itself lives in the bundle, so a new code needs both an entry here and a bundle
 * line; a key with no bundle entry comes back as itself from PropertyResource.
 */
package com.ibm.security.krb5.internal;

import java.util.Map;

/**
 * Kerberos 5 constants: the error codes that this library raises or acts on,
 * and the message key of every error code.
 */
public class Krb5 {

    /**
     * Raised by EncryptionKey when no string-to-key exists for an encryption type, and by KrbAsRep
     * when the keytab holds no key of the reply's type.
     */
    public static final int KDC_ERR_ETYPE_NOSUPP = 14;
    /**
     * Raised by KrbAsRep when the decrypted reply's nonce differs from the request's.
     */
    public static final int KRB_AP_ERR_MODIFIED = 41;
    /**
     * Raised by KrbAsRep when a reply or its decrypted part has an unexpected application tag; it
     * has its own entry in the table, looked up like the KDC codes.
     */
    public static final int ASN1_BAD_ID = 906;

    // error code -> message key in the exception bundle
    private static final Map<Integer, String> errorMessageKeys = Map.ofEntries(
        Map.entry(0, "KDC_ERR_NONE"),
        Map.entry(1, "KDC_ERR_NAME_EXP"),
        Map.entry(2, "KDC_ERR_SERVICE_EXP"),
        Map.entry(3, "KDC_ERR_BAD_PVNO"),
        Map.entry(4, "KDC_ERR_C_OLD_MAST_KVNO"),
        Map.entry(5, "KDC_ERR_S_OLD_MAST_KVNO"),
        Map.entry(6, "KDC_ERR_C_PRINCIPAL_UNKNOWN"),
        Map.entry(7, "KDC_ERR_S_PRINCIPAL_UNKNOWN"),
        Map.entry(8, "KDC_ERR_PRINCIPAL_NOT_UNIQUE"),
        Map.entry(9, "KDC_ERR_NULL_KEY"),
        Map.entry(10, "KDC_ERR_CANNOT_POSTDATE"),
        Map.entry(11, "KDC_ERR_NEVER_VALID"),
        Map.entry(12, "KDC_ERR_POLICY"),
        Map.entry(13, "KDC_ERR_BADOPTION"),
        Map.entry(14, "KDC_ERR_ETYPE_NOSUPP"),
        Map.entry(15, "KDC_ERR_SUMTYPE_NOSUPP"),
        Map.entry(16, "KDC_ERR_PADATA_TYPE_NOSUPP"),
        Map.entry(17, "KDC_ERR_TRTYPE_NOSUPP"),
        Map.entry(18, "KDC_ERR_CLIENT_REVOKED"),
        Map.entry(19, "KDC_ERR_SERVICE_REVOKED"),
        Map.entry(20, "KDC_ERR_TGT_REVOKED"),
        Map.entry(21, "KDC_ERR_CLIENT_NOTYET"),
        Map.entry(22, "KDC_ERR_SERVICE_NOTYET"),
        Map.entry(23, "KDC_ERR_KEY_EXPIRED"),
        Map.entry(24, "KDC_ERR_PREAUTH_FAILED"),
        Map.entry(25, "KDC_ERR_PREAUTH_REQUIRED"),
        Map.entry(26, "KDC_ERR_SERVER_NOMATCH"),
        Map.entry(27, "KDC_ERR_MUST_USE_USER2USER"),
        Map.entry(28, "KDC_ERR_PATH_NOT_ACCEPTED"),
        Map.entry(29, "KDC_ERR_SVC_UNAVAILABLE"),
        Map.entry(31, "KRB_AP_ERR_BAD_INTEGRITY"),
        Map.entry(32, "KRB_AP_ERR_TKT_EXPIRED"),
        Map.entry(33, "KRB_AP_ERR_TKT_NYV"),
        Map.entry(34, "KRB_AP_ERR_REPEAT"),
        Map.entry(35, "KRB_AP_ERR_NOT_US"),
        Map.entry(36, "KRB_AP_ERR_BADMATCH"),
        Map.entry(37, "KRB_AP_ERR_SKEW"),
        Map.entry(38, "KRB_AP_ERR_BADADDR"),
        Map.entry(39, "KRB_AP_ERR_BADVERSION"),
        Map.entry(40, "KRB_AP_ERR_MSG_TYPE"),
        Map.entry(41, "KRB_AP_ERR_MODIFIED"),
        Map.entry(42, "KRB_AP_ERR_BADORDER"),
        Map.entry(44, "KRB_AP_ERR_BADKEYVER"),
        Map.entry(45, "KRB_AP_ERR_NOKEY"),
        Map.entry(46, "KRB_AP_ERR_MUT_FAIL"),
        Map.entry(47, "KRB_AP_ERR_BADDIRECTION"),
        Map.entry(48, "KRB_AP_ERR_METHOD"),
        Map.entry(49, "KRB_AP_ERR_BADSEQ"),
        Map.entry(50, "KRB_AP_ERR_INAPP_CKSUM"),
        Map.entry(51, "KRB_AP_PATH_NOT_ACCEPTED"),
        Map.entry(52, "KRB_ERR_RESPONSE_TOO_BIG"),
        Map.entry(60, "KRB_ERR_GENERIC"),
        Map.entry(61, "KRB_ERR_FIELD_TOOLONG"),
        Map.entry(62, "KDC_ERROR_CLIENT_NOT_TRUSTED"),
        Map.entry(63, "KDC_ERROR_KDC_NOT_TRUSTED"),
        Map.entry(64, "KDC_ERROR_INVALID_SIG"),
        Map.entry(65, "KDC_ERR_KEY_TOO_WEAK"),
        Map.entry(66, "KDC_ERR_CERTIFICATE_MISMATCH"),
        Map.entry(67, "KRB_AP_ERR_NO_TGT"),
        Map.entry(68, "KDC_ERR_WRONG_REALM"),
        Map.entry(69, "KRB_AP_ERR_USER_TO_USER_REQUIRED"),
        Map.entry(70, "KDC_ERR_CANT_VERIFY_CERTIFICATE"),
        Map.entry(71, "KDC_ERR_INVALID_CERTIFICATE"),
        Map.entry(72, "KDC_ERR_REVOKED_CERTIFICATE"),
        Map.entry(73, "KDC_ERR_REVOCATION_STATUS_UNKNOWN"),
        Map.entry(74, "KDC_ERR_REVOCATION_STATUS_UNAVAILABLE"),
        Map.entry(75, "KDC_ERR_CLIENT_NAME_MISMATCH"),
        Map.entry(76, "KDC_ERR_KDC_NAME_MISMATCH"),
        Map.entry(906, "ASN1_BAD_ID"),
        Map.entry(909, "ASN1_PARSE_ERROR"));

    /**
     * Returns the exception bundle's key for a Kerberos error code,
     * or null for an unknown code.
     */
    public static String getErrorMessageKey(int errorCode) {
        // The int is boxed for the lookup; e.g. 6 gives KDC_ERR_C_PRINCIPAL_UNKNOWN and 30 gives
        // null. Map.ofEntries fails class initialization on a duplicate code, so each new entry
        // needs a code not yet in the table, and the table cannot be changed at run time.
        return errorMessageKeys.get(errorCode);
    }
}
