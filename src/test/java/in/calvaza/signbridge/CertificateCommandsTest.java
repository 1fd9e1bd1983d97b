/*
 * Exercises the certificate commands against the Windows-MY store. The setup writes two
 * self-signed keys into one PKCS12 file and passes its path and password through system
 * properties, and the listings then show exactly those two keys. The tests sign and check a PIN by
 * SHA-1 thumbprint and open PKCS12 files with right and wrong passwords. Expected thumbprints are
 * computed here the same way the handlers compute them, so strings can be compared directly.
 */
package in.calvaza.signbridge;

import static in.calvaza.signbridge.TestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs with the Windows certificate store stand-in (stubs/), registered by the surefire argLine. */
class CertificateCommandsTest {

    @TempDir
    static Path dir;
    static Path p12;
    static X509Certificate alice;
    static X509Certificate bob;

    @BeforeAll
    static void store() throws Exception {
        KeyStore.PrivateKeyEntry aliceKey = TestSupport.selfSigned("Alice");
        KeyStore.PrivateKeyEntry bobKey = TestSupport.selfSigned("Bob");
        alice = (X509Certificate) aliceKey.getCertificate();
        bob = (X509Certificate) bobKey.getCertificate();
        // Both keys go into one file under the password "pw"; this runs once before all tests, so
        // the properties below are set before any test reads the store.
        p12 = TestSupport.pkcs12(dir, "pw", aliceKey, bobKey);
        System.setProperty("windowsmy.pkcs12", p12.toString());
        System.setProperty("windowsmy.password", "pw");
    }

    static String thumbprint(X509Certificate cert) throws Exception {
        // SHA-1 of the DER encoding in upper-case hex, 40 characters, the same form
        // WindowsMyHelper.thumbprint produces.
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
    }

    @Test
    void listsTheStore() throws Exception {
        List<String> listed = new ArrayList<>();
        for (JsonNode cert : call("list_certificates", Map.of()).get("result").get("certificates")) {
            assertTrue(cert.get("hasPrivateKey").asBoolean());
            listed.add(cert.get("commonName").asText() + " " + cert.get("thumbprint").asText());
        }
        // Sorted before comparing because the test does not fix the store's alias order; each
        // entry reads "CN thumbprint".
        assertEquals(List.of("Alice " + thumbprint(alice), "Bob " + thumbprint(bob)), listed.stream().sorted().toList());

        JsonNode debug = call("debug_certs", Map.of()).get("result");
        assertTrue(debug.get("providers").toString().contains("\"SunMSCAPI\""));
        assertEquals(2, debug.get("entries").size());
        // Both generated keys are RSA, so this holds whichever entry comes first.
        assertEquals("RSA", debug.get("entries").get(0).get("keyAlgorithm").asText());
    }

    @Test
    void signsByThumbprint() throws Exception {
        Map<String, Object> params = SignCommandTest.signParams(TestSupport.pdf(1),
                Map.of("type", "coordinates", "x", 50, "y", 50, "width", 200, "height", 60));
        params.remove("certPath");
        // With certPath removed, only the thumbprint names the key; the lower-case form checks
        // that lookup ignores case, as getCredentials upper-cases its input.
        params.put("certificateThumbprint", thumbprint(bob).toLowerCase());
        JsonNode signature = SignCommandTest.assertOneValidSignature(SignCommandTest.signed(call("sign", params)));
        assertEquals("Bob", signature.get("signerName").asText());

        // A thumbprint of the right length that no store key has makes the whole command fail (ok
        // false), not just report an error inside its result.
        params.put("certificateThumbprint", "00".repeat(20));
        assertFalse(call("sign", params).get("ok").asBoolean());
    }

    @Test
    void verifiesPinsAndPasswords() throws Exception {
        assertTrue(call("verify_pin", Map.of("certificateThumbprint", thumbprint(alice)))
                .get("result").get("valid").asBoolean());
        assertTrue(call("verify_pin", Map.of("certPath", p12.toString(), "certPassword", "pw"))
                .get("result").get("valid").asBoolean());
        // A wrong PKCS12 password still gives a result: VerifyPinHandler catches the failure and
        // answers valid false with the exception message as error.
        JsonNode wrong = call("verify_pin", Map.of("certPath", p12.toString(), "certPassword", "bad")).get("result");
        assertFalse(wrong.get("valid").asBoolean());
        assertTrue(wrong.has("error"));
    }

    @Test
    void loadsCertificate() throws Exception {
        Path single = TestSupport.pkcs12(dir, "pw", TestSupport.selfSigned("Carol"));
        JsonNode result = call("load_certificate", Map.of("certPath", single.toString(), "certPassword", "pw"))
                .get("result");
        assertEquals("Carol", result.get("commonName").asText());
        // Issuer equals subject and the chain has one certificate because selfSigned signs with
        // its own key; 40 hex characters are a 20-byte SHA-1.
        assertEquals("CN=Carol", result.get("issuer").asText());
        assertEquals(1, result.get("chainLength").asInt());
        assertEquals(40, result.get("thumbprint").asText().length());
        // Unlike verify_pin, load_certificate reports a wrong password as a failed command.
        assertFalse(call("load_certificate", Map.of("certPath", single.toString(), "certPassword", "bad"))
                .get("ok").asBoolean());
    }
}
