/*
 * Opens a PKCS#12 file through loadFromPkcs12, which takes the first key entry it finds, and
 * describes that entry's own certificate, adding its serial number and chain length. describe is
 * shared with list_certificates, so both commands report the same base fields.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.model.SigningParameters;
import in.calvaza.pdfsignkit.sign.CertificateUtils;

import java.nio.file.Path;
import java.security.cert.X509Certificate;

/**
 * Handles the "load_certificate" command.
 *
 * <p>Expected params:
 * <pre>{@code
 * {"certPath": "/path/to/cert.p12", "certPassword": "password"}
 * }</pre>
 */
public class LoadCertificateHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        // A missing certPassword is passed as an empty char array, not null.
        String certPass = params.has("certPassword") ? params.get("certPassword").asText() : "";
        SigningParameters loaded = CertificateUtils.loadFromPkcs12(
                Path.of(params.get("certPath").asText()), certPass.toCharArray());
        // Index 0 is the signer's certificate, following the chain order SigningParameters
        // documents. certificateChain returns a fresh copy on each call.
        X509Certificate cert = (X509Certificate) loaded.certificateChain()[0];
        ObjectNode resp = describe(mapper, cert);
        // The serial is written as uppercase hex, so serial 255 becomes "FF".
        resp.put("serialNumber", cert.getSerialNumber().toString(16).toUpperCase());
        resp.put("chainLength", loaded.certificateChain().length);
        return resp;
    }

    /** The fields shared by load_certificate and list_certificates. */
    static ObjectNode describe(ObjectMapper mapper, X509Certificate cert) throws Exception {
        // Validity dates go through Instant.toString, giving ISO-8601 text in UTC.
        return mapper.createObjectNode()
                .put("thumbprint", WindowsMyHelper.thumbprint(cert))
                .put("commonName", CertificateUtils.extractCommonName(cert))
                .put("subject", cert.getSubjectX500Principal().getName())
                .put("issuer", cert.getIssuerX500Principal().getName())
                .put("notBefore", cert.getNotBefore().toInstant().toString())
                .put("notAfter", cert.getNotAfter().toInstant().toString());
    }
}
