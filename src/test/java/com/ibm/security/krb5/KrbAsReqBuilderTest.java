/*
 * Runs the AS exchange against Kerby KDCs on loopback and checks how the request is encoded and
 * how salts and etypes are read from pre-authentication data. One pre-auth KDC is started before
 * all tests and stopped after them. Its realm, its address and a krb5.conf that allows weak crypto
 * reach the code under test only through JVM-wide system properties. Any test that points
 * java.security.krb5.kdc elsewhere must restore kdcAddress in a finally block, or every later test
 * talks to the wrong port. Both logon paths are expected to end in KrbCryptoException, the
 * exception Des3EType raises when its cipher cannot be had, as Des3ETypeTest shows.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerOutputStream;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.security.auth.kerberos.KeyTab;

import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcReqBody;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AS exchange against Kerby's KDC, started here on 127.0.0.1. Kerby asks
 * for pre-authentication and gives its principals AES128 and DES3 keys.
 */
class KrbAsReqBuilderTest {

    /**
     * Same principal that startKdc creates and exports, so the password "secret" and the keytab
     * both match it.
     */
    private static final PrincipalName ALICE = new PrincipalName("alice@EXAMPLE.COM");
    private static SimpleKdcServer kdc;
    private static File keyTab;
    /**
     * Kept so tests that redirect the kdc property can put the shared KDC back.
     */
    private static String kdcAddress;

    // Starts a KDC holding alice, her keytab written to the directory.
    private static SimpleKdcServer startKdc(Path dir, boolean preauth) throws Exception {
        SimpleKdcServer server = new SimpleKdcServer();
        // True makes the KDC answer a first request that has no pre-auth data with an error, which
        // forces the builder to retry. False lets the KDC reply at once, which the raw AS-REP test
        // needs.
        server.getKdcConfig().setBoolean(KdcConfigKey.PREAUTH_REQUIRED, preauth);
        // Binding port 0 makes the OS pick a free port; the socket is closed before Kerby binds
        // that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            server.setKdcTcpPort(socket.getLocalPort());
        }
        server.setWorkDir(dir.toFile());
        server.setKdcRealm("EXAMPLE.COM");
        server.setKdcHost("127.0.0.1");
        // With UDP off, only the TCP port is in use, and that is the port kdcAddress names.
        server.setAllowUdp(false);
        // init must run before principals can be created, and the keytab is exported before start.
        server.init();
        server.createPrincipal("alice@EXAMPLE.COM", "secret");
        server.exportPrincipal("alice@EXAMPLE.COM", dir.resolve("alice.keytab").toFile());
        server.start();
        // Kerby names its own krb5.conf; the JDK's KeyTab hands out DES3 keys only where it allows weak crypto.
        Path conf = Files.writeString(dir.resolve("weak-krb5.conf"), "[libdefaults]\n allow_weak_crypto = true\n");
        // Each call points the property at its own directory's file; the contents are the same
        // each time.
        System.setProperty("java.security.krb5.conf", conf.toString());
        return server;
    }

    /**
     * JUnit gives this static method a temp directory that lasts for the whole class, so the
     * keytab stays readable in every test.
     */
    @BeforeAll
    static void startPreauthKdc(@TempDir Path dir) throws Exception {
        kdc = startKdc(dir, true);
        keyTab = dir.resolve("alice.keytab").toFile();
        kdcAddress = "127.0.0.1:" + kdc.getKdcTcpPort();
        System.setProperty("java.security.krb5.realm", "EXAMPLE.COM");
        // The code under test finds the realm and the KDC from these properties, not from the conf
        // file.
        System.setProperty("java.security.krb5.kdc", kdcAddress);
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.stop();
    }

    @Test
    void passwordLogonRetriesAfterThePreauthErrorAndEndsInDes3Crypto() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(ALICE, "secret".toCharArray());
        // Only the exception type is checked: the builder must get past the KDC's pre-auth demand
        // and reach DES3 crypto.
        assertThrows(KrbCryptoException.class, builder::action);
    }

    @Test
    void keytabLogonRetriesWithItsDes3KeyAndEndsTheSameWay() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(ALICE, KeyTab.getInstance(keyTab));
        assertThrows(KrbCryptoException.class, builder::action);
    }

    /**
     * bob was never created, so the KDC answers with error 6; the code and the message come from
     * the KRB-ERROR it carries.
     */
    @Test
    void unknownClientGivesTheKdcErrorCode() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("bob@EXAMPLE.COM"), "x".toCharArray());
        KrbException e = assertThrows(KrbException.class, builder::action);
        assertEquals(6, e.returnCode());
        assertEquals(6, e.getError().getErrorCode());
        assertEquals("Client not found in Kerberos database", e.getMessage());
    }

    @Test
    void noKdcListeningIsAnIOException() throws Exception {
        // Closing the socket frees the port, so nothing is listening when the builder connects and
        // the refused connection comes back as IOException, not KrbException.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("java.security.krb5.kdc", "127.0.0.1:" + socket.getLocalPort());
        }
        try {
            assertThrows(IOException.class, new KrbAsReqBuilder(ALICE, "secret".toCharArray())::action);
        } finally {
            System.setProperty("java.security.krb5.kdc", kdcAddress);
        }
    }

    @Test
    void asRepIsReadAndItsDecryptionEndsInDes3Crypto(@TempDir Path dir) throws Exception {
        // A second KDC without pre-auth, in its own temp directory and on its own port, so the
        // shared KDC is left alone.
        SimpleKdcServer open = startKdc(dir, false);
        System.setProperty("java.security.krb5.kdc", "127.0.0.1:" + open.getKdcTcpPort());
        try {
            // The nulls leave out the target and till; requestWithoutTargetOrTill shows these
            // default to the realm's krbtgt and a future till.
            KrbAsReq request = new KrbAsReq(null, null, ALICE, null, null, null, null, new int[] { 16 }, null);
            // Sends the raw encoding through KdcComm, skipping the builder's retry logic, and
            // parses the answer as an AS-REP.
            KrbAsRep reply = new KrbAsRep(new KdcComm("EXAMPLE.COM").send(request.encoding()));
            // The KDC asked for no pre-auth, so the reply carries no PA data.
            assertNull(reply.getPA());
            assertThrows(KrbCryptoException.class, () -> reply.decrypt("secret".toCharArray(), request, ALICE));
            KeyTab openKeyTab = KeyTab.getInstance(dir.resolve("alice.keytab").toFile());
            assertThrows(KrbCryptoException.class, () -> reply.decrypt(openKeyTab, request, ALICE));
        } finally {
            System.setProperty("java.security.krb5.kdc", kdcAddress);
            open.stop();
        }
    }

    @Test
    void stateIsChecked() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("bob@EXAMPLE.COM"), "x".toCharArray());
        assertThrows(IllegalStateException.class, builder::getCreds);
        assertThrows(IllegalStateException.class, () -> builder.getKeys(true));
        assertThrows(KrbCryptoException.class, () -> builder.getKeys(false));
        assertThrows(KrbException.class, builder::action);
        assertThrows(IllegalStateException.class, () -> builder.setOptions(new KDCOptions()));
        assertThrows(IllegalStateException.class, builder::action);

        KrbAsReqBuilder byKeyTab = new KrbAsReqBuilder(ALICE, KeyTab.getInstance(keyTab));
        // A keytab builder refuses getKeys(false) where a password builder derives keys, and once
        // destroyed it can no longer run.
        assertThrows(IllegalStateException.class, () -> byKeyTab.getKeys(false));
        byKeyTab.destroy();
        assertThrows(IllegalStateException.class, byKeyTab::action);
    }

    @Test
    void requestWithoutTargetOrTillAsksForTheRealmsKrbtgt() throws Exception {
        KrbAsReq request = new KrbAsReq(null, null, ALICE, null, null, null, null, new int[] { 16 }, null);
        // Decoding with Kerby's AsReq checks the encoding against an independent ASN.1 parser.
        AsReq decoded = new AsReq();
        decoded.decode(request.encoding());
        KdcReqBody body = decoded.getReqBody();

        assertEquals(List.of("alice"), body.getCname().getNameStrings());
        assertEquals(List.of("krbtgt", "EXAMPLE.COM"), body.getSname().getNameStrings());
        assertEquals("EXAMPLE.COM", body.getRealm());
        // Till is only checked to be later than the present moment.
        assertTrue(body.getTill().getTime() > System.currentTimeMillis());
        assertEquals(request.getNonce(), body.getNonce());
        assertEquals(1, body.getEtypes().size());
        assertEquals(16, body.getEtypes().get(0).getValue());
        assertNull(decoded.getPaData());
    }

    // An ETYPE-INFO2 or ETYPE-INFO entry; a null salt is left out.
    private static byte[] entry(int eType, byte[] salt) {
        DerOutputStream fields = new DerOutputStream()
            .putExplicit(0, new DerOutputStream().putInteger(eType).toByteArray());
        if (salt != null) {
            fields.putExplicit(1, salt);
        }
        return fields.toSequence();
    }

    /**
     * Concatenates the encoded entries inside one SEQUENCE; with no entries it gives an empty
     * SEQUENCE.
     */
    private static byte[] sequenceOf(byte[]... entries) {
        DerOutputStream list = new DerOutputStream();
        for (byte[] entry : entries) {
            list.writeBytes(entry);
        }
        return list.toSequence();
    }

    @Test
    void saltAndETypeComeFromEtypeInfo2ThenEtypeInfoThenPwSalt() throws Exception {
        PAData info2 = new PAData(PAData.PA_ETYPE_INFO2, sequenceOf(
            entry(17, null),
            entry(16, new DerOutputStream().putGeneralString("info2salt").toByteArray())));
        PAData info = new PAData(PAData.PA_ETYPE_INFO, sequenceOf(
            entry(18, new DerOutputStream().putOctetString("infosalt".getBytes()).toByteArray())));
        PAData pwSalt = new PAData(PAData.PA_PW_SALT, "pwsalt".getBytes());
        // The array order differs from the lookup order, so the results show that lookup goes by
        // PA type, not by position.
        PAData[] all = { pwSalt, info, info2 };

        // 16 is found in ETYPE-INFO2 with a salt; 17 is found there without one and gives a null
        // salt instead of falling through. 18 is found only in ETYPE-INFO, and 23 is in neither,
        // so PW-SALT is used.
        assertEquals("info2salt", PAData.getSaltAndParams(16, all).salt);
        assertNull(PAData.getSaltAndParams(17, all).salt);
        assertEquals("infosalt", PAData.getSaltAndParams(18, all).salt);
        assertEquals("pwsalt", PAData.getSaltAndParams(23, all).salt);
        // An empty ETYPE-INFO2 with nothing else gives no result at all, not a result with a null
        // salt.
        assertNull(PAData.getSaltAndParams(16, new PAData[] { new PAData(PAData.PA_ETYPE_INFO2, sequenceOf()) }));
        assertNull(PAData.getSaltAndParams(16, null));

        // The first ETYPE-INFO2 entry (17, ahead of 16) wins. Without ETYPE-INFO2 the first
        // ETYPE-INFO entry wins, and with neither the given default 99 comes back.
        assertEquals(17, PAData.getPreferredEType(all, 99));
        assertEquals(18, PAData.getPreferredEType(new PAData[] { pwSalt, info }, 99));
        assertEquals(99, PAData.getPreferredEType(new PAData[] { pwSalt }, 99));
        assertEquals(99, PAData.getPreferredEType(null, 99));
    }
}
