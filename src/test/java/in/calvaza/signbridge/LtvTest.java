/*
 * Checks LTV embedding. PDFs are signed through the sign command or directly with PdfSigner. The
 * /DSS dictionary is then read to count the certificates, OCSP responses and CRLs added, and the
 * signature is verified again to show the added data left it intact. A local CA server, started
 * once for the class, supplies a signer with revocation services and a timestamp endpoint; the
 * other cases use self-signed certificates that name no HTTP service.
 */
package in.calvaza.signbridge;

import static in.calvaza.signbridge.TestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.calvaza.pdfsignkit.model.SignaturePlacement;
import in.calvaza.pdfsignkit.model.SigningParameters;
import in.calvaza.pdfsignkit.sign.CertificateUtils;
import in.calvaza.pdfsignkit.sign.PdfSigner;

import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.PdfDictionary;
import org.openpdf.text.pdf.PdfName;
import org.openpdf.text.pdf.PdfPKCS7;
import org.openpdf.text.pdf.PdfReader;

import stub.ca.CaStandIn;

/** Runs against the CA services stand-in (stubs/), started in-process. */
class LtvTest {

    @TempDir
    static Path dir;
    static CaStandIn ca;

    @BeforeAll
    static void startCa() throws Exception {
        // Started once for all tests and stopped in stopCa; its files go into the class temporary
        // directory.
        ca = CaStandIn.start(0, dir);
    }

    @AfterAll
    static void stopCa() {
        ca.stop();
    }

    static Map<String, Object> placement() {
        return Map.of("type", "coordinates", "x", 50, "y", 50, "width", 200, "height", 60);
    }

    /** Sizes of the /DSS arrays Certs, OCSPs, CRLs; checks the signature still verifies. */
    static List<Integer> dss(PdfReader reader) throws Exception {
        AcroFields fields = reader.getAcroFields();
        // Verifies the first signed field, so every count returned also shows the DSS update did
        // not break the signature.
        assertTrue(fields.verifySignature(fields.getSignedFieldNames().getFirst()).verify());
        PdfDictionary dss = reader.getCatalog().getAsDict(new PdfName("DSS"));
        // All three arrays must exist even when empty: getAsArray gives null for a missing one and
        // size() then fails, so [1, 0, 0] means present but empty arrays.
        return List.of(dss.getAsArray(PdfName.CERTS).size(), dss.getAsArray(new PdfName("OCSPs")).size(),
                dss.getAsArray(new PdfName("CRLs")).size());
    }

    static byte[] embed(Map<String, Object> params) throws Exception {
        return SignCommandTest.signed(call("embed_ltv", params));
    }

    @Test
    void embedsChainOcspAndCrl() throws Exception {
        Map<String, Object> sign = SignCommandTest.signParams(TestSupport.pdf(1), placement());
        sign.put("certPath", ca.signerPkcs12().toString());
        sign.put("certPassword", CaStandIn.PASSWORD);
        byte[] signed = SignCommandTest.signed(call("sign", sign));
        byte[] ltv = embed(Map.of("pdfBase64", Base64.getEncoder().encodeToString(signed)));
        // Two certificates, one OCSP response and one CRL, all gathered for the CA-issued signer.
        assertEquals(List.of(2, 1, 1), dss(new PdfReader(ltv)));
    }

    @Test
    void certificateWithoutServicesAddsOnlyItselfAndPasswordIsChecked() throws Exception {
        Map<String, Object> sign = SignCommandTest.signParams(TestSupport.pdf(1), placement());
        sign.put("usePassword", true);
        sign.put("password", "pdf-pw");
        String signed = Base64.getEncoder().encodeToString(SignCommandTest.signed(call("sign", sign)));
        // The password-protected PDF must be opened with the same password, both by embed_ltv and
        // by the reader below.
        byte[] ltv = embed(Map.of("pdfBase64", signed, "password", "pdf-pw"));
        // A self-signed certificate with no revocation URLs contributes only itself.
        assertEquals(List.of(1, 0, 0), dss(new PdfReader(ltv, "pdf-pw".getBytes())));
        // A wrong password makes embed_ltv fail as a command instead of returning a PDF.
        assertFalse(call("embed_ltv", Map.of("pdfBase64", signed, "password", "wrong")).get("ok").asBoolean());
    }

    @Test
    void crlOtherThanHttpIsSkipped() throws Exception {
        Map<String, Object> sign = SignCommandTest.signParams(TestSupport.pdf(1), placement());
        // The certificate names a CRL only under an LDAP URL; its PKCS12 password "secret" matches
        // the certPassword signParams already sets.
        sign.put("certPath", TestSupport.pkcs12(dir, "secret", TestSupport.selfSigned("Directory Signer",
                "ldap://ldap.example/cn=CA?certificateRevocationList")).toString());
        byte[] signed = SignCommandTest.signed(call("sign", sign));
        byte[] ltv = embed(Map.of("pdfBase64", Base64.getEncoder().encodeToString(signed)));
        // The non-HTTP CRL is not fetched, so the DSS holds only the certificate.
        assertEquals(List.of(1, 0, 0), dss(new PdfReader(ltv)));
    }

    @Test
    void signWithLtvCarriesTimestampAndDss() throws Exception {
        SigningParameters params = CertificateUtils.loadFromPkcs12(ca.signerPkcs12(), CaStandIn.PASSWORD.toCharArray());
        // Calls the library instead of the command, with the timestamp URL built from the CA
        // server's port.
        byte[] ltv = new PdfSigner().signWithLtv(TestSupport.pdf(1), params, null,
                new SignaturePlacement.CoordinatePlacement(List.of(1), 50, 50, 200, 60),
                "http://localhost:" + ca.port() + "/tsa").pdfBytes();
        PdfReader reader = new PdfReader(ltv);
        assertEquals(List.of(2, 1, 1), dss(reader));
        PdfPKCS7 pkcs7 = reader.getAcroFields().verifySignature(reader.getAcroFields().getSignedFieldNames().getFirst());
        assertNotNull(pkcs7.getTimeStampDate());
        // Besides the same DSS counts, the signature must carry a timestamp whose imprint matches
        // the signature value.
        assertTrue(pkcs7.verifyTimestampImprint());
    }
}
