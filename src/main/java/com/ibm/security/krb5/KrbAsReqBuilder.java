/*
 * Runs one Kerberos AS exchange for a client principal whose secret comes from either a password
 * or a keytab, and exposes the resulting credentials. A caller constructs the builder, may set
 * options, target and addresses while the state is INIT, and then calls action(). action() sends
 * an AS-REQ, retries once with a preauth key after a KDC preauth error, and decrypts the reply
 * while merging its PA-DATA. Credential and key accessors then demand REQ_OK, and the builder is
 * single-use because action() leaves INIT before the exchange runs. PA-DATA gathered from errors
 * and replies is shared state that getKeys later reads to pick salts and parameters.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.CCacheCredentials;
import com.ibm.security.krb5.internal.crypto.EType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

/**
 * Builds AS-REQ and handles AS-REP and KRB-ERROR. For preauth, support existing
 * PA-DATA.
 */
public class KrbAsReqBuilder {
    private KDCOptions options;
    private PrincipalName principal;
    private PrincipalName target;
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewTill;
    private HostAddresses addresses;
    /**
     * Exactly one of password and keyTab is non-null, and which one is set decides whether keys
     * are derived from the password or read from the keytab in getKeys, buildRequest,
     * requestTicket and handlePreauth.
     */
    private final char[] password;
    private final KeyTab keyTab;
    /**
     * First copied from a KDC preauth error in requestTicket, then extended with the reply's
     * PA-DATA in handlePreauth; getKeys looks up salt and parameters per etype here.
     */
    private PAData[] preauthData;

    int[] etypes;

    /**
     * Holds the last AS-REQ sent; reply below holds its decoded AS-REP, which is what getCreds and
     * getCCreds read.
     */
    private KrbAsReq request;
    private KrbAsRep reply;

    private static Krb5Debug debug;
    private State state;

    /**
     * Message table filled by the static initializer; the indices passed to checkState,
     * EType.getDefaults and debug.out select entries from it.
     */
    private static final String[] strings;

    /**
     * The builder's state: INIT until action(), REQ_OK after it, DESTROYED after destroy().
     */
    enum State {
        INIT, REQ_OK, DESTROYED
    }

    /**
     * Resets the state to INIT; both constructors call it, so every new builder starts out
     * accepting setters.
     */
    private void setPrincipal(PrincipalName p) throws KrbException {
        principal = p;
        state = State.INIT;
    }

    /**
     * Constructs a KrbAsReqBuilder object by specifying the client's
     * principal name and keytab.
     *
     * @param principal the Kerberos principal for the client.
     * @param keyTab the keytab holding the client's keys.
     * @exception KrbException
     * @see PrincipalName
     */
    public KrbAsReqBuilder(PrincipalName principal, KeyTab keyTab)
        throws KrbException {
        setPrincipal(principal);
        this.keyTab = keyTab;
        this.password = null;
    }


    /**
     * Constructs a KrbAsReqBuilder object by specifying the client's
     * principal name and password.
     *
     * @param principal the Kerberos principal for the client.
     * @param password the client's password for the indicated principal.
     * @exception KrbException
     * @see PrincipalName
     */
    public KrbAsReqBuilder(PrincipalName principal, char[] password)
        throws KrbException {
        setPrincipal(principal);
        // The caller's array is cloned, so later changes to or clearing of that array do not
        // affect keys derived here.
        this.password = password.clone();
        this.keyTab = null;
    }

    /**
     * Derives one key per default etype from the password, using salt and parameters from
     * preauthData where present. With preAuthFailed false it must run before action(); with true
     * it must run after action(), whose move to REQ_OK persists even when the exchange threw. A
     * keytab-based builder falls through to the IllegalStateException at the end instead.
     */
    public EncryptionKey[] getKeys(boolean preAuthFailed) throws KrbException {
        checkState(preAuthFailed ? State.REQ_OK : State.INIT, strings[12]);

        if (password != null) {
            int[] eTypes = EType.getDefaults(strings[11]);

            EncryptionKey[] ekeys = new EncryptionKey[eTypes.length];
            // Default salt for etypes without PA-DATA: the last non-null salt seen for an etype
            // other than 23, or else the principal's own salt.
            String salt = null;
            try {
                for (int i = 0; i < eTypes.length; i++) {
                    PAData.SaltAndParams sap =
                            PAData.getSaltAndParams(eTypes[i], preauthData);
                    // For example, with default etypes A, B, C where preauthData has entries for A
                    // (salt sA) and C (salt null), ekeys[0] and ekeys[2] are built from those
                    // entries, salt ends as sA, and ekeys[1] is then derived from sA with no
                    // parameters in the second loop.
                    if (sap != null) {
                        // The salt of etype 23 is never taken as the default salt
                        if (eTypes[i] != 23) {
                            if (sap.salt != null) {
                                salt = sap.salt;
                            }
                        }
                        ekeys[i] = EncryptionKey.
                                acquireSecretKey(principal, password,
                                                eTypes[i], sap);
                    }
                }
                // ekeys[i] is left to be null if no preauth data found.

                if (salt == null) {
                    salt = principal.getSalt();
                }

                // Second pass fills every slot the first pass left null, using the single default
                // salt and no parameters.
                for (int j = 0; j < eTypes.length; j++) {
                    if (ekeys[j] == null) {
                        ekeys[j] = EncryptionKey.
                                acquireSecretKey(password,
                                                salt,
                                                eTypes[j],
                                                null);
                    }
                }
            } catch (IOException ex) {
                // An IOException from key derivation is wrapped into a KrbException with code 909,
                // keeping the original exception as its cause.
                KrbException ke = new KrbException(909);
                ke.initCause(ex);
                throw ke;
            }
            return ekeys;
        }
        // Only the keytab constructor leaves password null, so this line is reached for
        // keytab-based builders.
        I18NException.throwIllegalStateException(strings[13]);
        return null; // dummy
    }

    /**
     * Sets KDC options.
     *
     * @param options the <code>KDCOptions</code> for the KDC
     * @see KDCOptions
     */
    public void setOptions(KDCOptions options) {
        // Setters are allowed only while the state is INIT, that is, before action() has been
        // called.
        checkState(State.INIT, strings[0]);
        this.options = options;
    }

    /**
     * Sets target service name.
     *
     * @param target the name of the service the ticket will be for
     * @see PrincipalName
     */
    public void setTarget(PrincipalName target) {
        checkState(State.INIT, strings[6]);
        this.target = target;
    }

    /**
     * Adds client's addresses to the KDC-REQ-BODY field of AS-REQ.
     *
     * @param addresses one or more client local addresses to specify in the AS
     * request message.
     * @see HostAddresses
     */
    public void setAddresses(HostAddresses addresses) {
        checkState(State.INIT, strings[1]);
        this.addresses = addresses;
    }

    /**
     * key is null on the first attempt from requestTicket and carries the preauth key on the
     * retry; it goes to KrbAsReq together with the values set through the setters.
     */
    private KrbAsReq buildRequest(EncryptionKey key)
            throws KrbException, IOException {

        int[] eTypes;
        if (password != null) {
            eTypes = EType.getDefaults(strings[5]);
        } else {
            // Keytab keys are read only to choose the etype list, then destroyed before the
            // request is built, so no key material from this step outlives the call.
            EncryptionKey[] ekeys =
                    Krb5Util.keysFromJavaxKeyTab(keyTab, principal);
            eTypes = EType.getDefaults(strings[4], ekeys);
            for (EncryptionKey k: ekeys) {
                k.destroy();
            }
        }

        return new KrbAsReq(key,
                options,
                principal,
                target,
                startTime,
                endTime,
                renewTill,
                eTypes,
                addresses);
    }

    /**
     * Runs after requestTicket has stored a reply; decryption uses the same secret source the
     * builder was constructed with and the request just sent.
     */
    private KrbAsReqBuilder handlePreauth()
            throws KrbException, Asn1Exception, IOException {
        // Decrypt the reply with the keytab or the password
        if (keyTab != null) {
            reply.decrypt(keyTab, request, principal);
        } else {
            reply.decrypt(password, request, principal);
        }

        // Keep the PA-DATA carried by the reply
        if (reply.getPA() != null) {
            // An absent or empty list is replaced outright; otherwise the reply's entries are
            // appended after the existing ones. For example, 2 existing entries and 3 new ones
            // give an array of 5, with the new entries at positions 2 to 4.
            if (preauthData == null || preauthData.length == 0) {
                preauthData = reply.getPA();
            } else {
                int n = reply.getPA().length;
                if (n > 0) {
                    // Append new data into preauthData
                    int old = preauthData.length;
                    preauthData = Arrays.copyOf(preauthData, preauthData.length + n);
                    System.arraycopy(reply.getPA(), 0, preauthData, old, n);
                }
            }
        }
        return this;
    }

    private KrbAsReqBuilder requestTicket()
            throws KrbException, IOException {
        // Sends at most two AS-REQs to the KDCs of the principal's realm: the first with no key,
        // and, only after an error with return code 24 or 25, a second built with a key for the
        // etype the error's PA-DATA prefers.
        KdcComm comm = new KdcComm(principal.getRealmAsString());
        EncryptionKey key = null;
        boolean retry = false;
        while (true) {
            try {
                request = buildRequest(key);
                byte[] responseBytes = comm.send(request.encoding());
                reply = new KrbAsRep(responseBytes);
                return this;
            } catch (KrbException ke) {
                // retry is already true only when the second request failed, so any error on the
                // retry is rethrown and the loop cannot run a third time.
                if (retry) {
                    throw ke;
                } else {
                    // Retry once on a preauth error code (24 or 25)
                    if (ke.returnCode() == 25
                            || ke.returnCode() == 24) {
                        debug.out(Krb5Debug.AS, strings[8]);
                        retry = true;
                    } else {
                        throw ke;
                    }
                }
                KRBError krbErr = ke.getError();
                // The preferred etype comes from the error's PA-DATA, with the first default etype
                // passed as the fallback.
                int preferred =
                        PAData.getPreferredEType(krbErr.getPA(),
                            EType.getDefaults(strings[7])[0]);
                if (password == null) {
                    EncryptionKey[] ekeys =
                            Krb5Util.keysFromJavaxKeyTab(keyTab, principal);
                    // findKey may leave key null when the keytab lacks the preferred etype, and
                    // the retry then goes out with a null key. Cloning keeps the chosen key usable
                    // after the loop below destroys every key in ekeys, even if findKey returned
                    // one of the array's own elements.
                    key = EncryptionKey.findKey(preferred, ekeys);
                    if (key != null) {
                        key = (EncryptionKey) key.clone();
                    }
                    for (EncryptionKey k: ekeys) {
                        k.destroy();
                    }
                } else {
                    // For a password, the key is derived for the preferred etype using salt and
                    // parameters taken from the error's PA-DATA.
                    key = EncryptionKey.acquireSecretKey(principal, password,
                            preferred, PAData.getSaltAndParams(preferred, krbErr.getPA()));
                }
                // The error's PA-DATA replaces any earlier preauthData; handlePreauth appends the
                // reply's entries to it and getKeys reads it.
                preauthData = krbErr.getPA();
            }
        }
    }

    /**
     * Performs AS message exchange with the KDC.
     */
    public KrbAsReqBuilder action()
        throws KrbException, Asn1Exception, IOException {
        // The state moves to REQ_OK before the exchange, so even a failed action() leaves the
        // builder out of INIT; setters and a second action() then fail checkState.
        checkState(State.INIT, strings[9]);
        state = State.REQ_OK;
        // Order matters: requestTicket sets request and reply, both of which handlePreauth needs
        // for decryption.
        return requestTicket().handlePreauth();
    }

     /**
     * Retrieves credentials from an AS-REP message.
     * @return the credentials
     * @see Credentials
     */
    public Credentials getCreds()
        throws Exception {
        checkState(State.REQ_OK, strings[10]);
        return reply.getCreds();
    }
     /**
     * Retrieves credentials from an AS-REP message and converts it to CCacheCredentials
     * @see CCacheCredentials
     */
    public CCacheCredentials getCCreds() {
        checkState(State.REQ_OK, strings[2]);
        return reply.getCCreds();
    }

    /**
     * Called when this object is no longer needed.
     */
    public void destroy() {
        // DESTROYED matches none of the states checkState is called with, so every later setter,
        // action, key or credential call fails.
        state = State.DESTROYED;
    }

    /**
     * Throws IllegalStateException through I18NException when the current state differs from the
     * required one, passing the required state followed by a table string as the message argument.
     */
    private void checkState(State s, String msg) {
        if (state != s) {
            I18NException.throwIllegalStateException(msg,
                    new String[] {s + strings[3]});
        }
    }

    // Decodes the string table and sets up the debug output
    static {
        // Fills 16 table entries, one per pass of the outer loop: the first pass (next is -1)
        // takes the default branch and writes entry 0, each case k from 0 to 13 writes entry k+1
        // and advances next, and case 14 writes entry 15 and ends the loop.
        String[] decoded = new String[16];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int pass;
            if (length == 1) {
                pass = 0;
            } else {
                pass = 1;
            }
            while (true) {
                if (pass == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // Each character is XORed with a key chosen by its position modulo 5,
                        // cycling through five fixed values.
                        switch (pos % 5) {
                            case 0:
                                key = 84;
                                break;
                            case 1:
                                key = 26;
                                break;
                            case 2:
                                key = 12;
                                break;
                            case 3:
                                key = 97;
                                break;
                            default:
                                key = 26;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    pass = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            next = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            next = 11;
                            continue decode;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            next = 12;
                            continue decode;
                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            next = 13;
                            continue decode;
                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            next = 14;
                            continue decode;
                        case 14:
                            target[index] = value;
                            // strings is published only after all 16 entries are written, and
                            // debug is built right after from entries 15 and 14 plus the name of
                            // the thread running class initialization, fixed once for the life of
                            // the class.
                            strings = decoded;
                            debug = new Krb5Debug(strings[15] + Thread.currentThread().getName()
                                    + strings[14]);
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                pass = 0;
            }
        }
    }

}
