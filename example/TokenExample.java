import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.KrbException;

import java.util.HexFormat;

import org.ietf.jgss.Oid;

/**
 * Frames a token for the Kerberos mechanism, reads it back, and prints the
 * message of a KDC error code. Run it with: mvn -q compile exec:exec
 */
public class TokenExample {

    public static void main(String[] args) throws Exception {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        byte[] framed = new TokenHeader(krb5, "hello".getBytes()).asn1Encode();
        System.out.println("framed token: " + HexFormat.of().formatHex(framed));

        TokenHeader read = new TokenHeader(framed, true);
        System.out.println("mechanism " + read.getMechanism() + ", token \""
                           + new String(read.getMechToken()) + "\"");

        KrbException error = new KrbException(6);
        System.out.println("KDC error " + error.returnCode() + ": " + error.getMessage());
    }
}
