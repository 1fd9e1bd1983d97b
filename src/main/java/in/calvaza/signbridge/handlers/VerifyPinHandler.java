package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.sign.CertificateUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Handles the "verify_pin" command: checks that a key can be used.
 *
 * <p>Expected params, either:
 * <pre>{@code
 * {"certificateThumbprint": "A1B2..."}                                // store key: signs a test value (PIN prompt)
 * {"certPath": "/path/to/cert.p12", "certPassword": "password"}       // PKCS12 file: opened with the password
 * }</pre>
 * A wrong PIN or password gives {@code valid: false} with an {@code error}.
 */
public class VerifyPinHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        ObjectNode resp = mapper.createObjectNode();
        if (params.has("certificateThumbprint") && !params.get("certificateThumbprint").asText().isEmpty()) {
            PrivateKey key = WindowsMyHelper.getCredentials(params.get("certificateThumbprint").asText()).privateKey();
            ForegroundHelper.bringToForeground();
            try {
                Signature signature = Signature.getInstance(
                        "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA",
                        WindowsMyHelper.PROVIDER);
                signature.initSign(key);
                signature.update("SignBridge PIN check".getBytes(StandardCharsets.UTF_8));
                signature.sign();
            } catch (Exception e) {
                return resp.put("valid", false).put("error", e.getMessage());
            }
        } else if (params.has("certPath")) {
            String certPass = params.has("certPassword") ? params.get("certPassword").asText() : "";
            try {
                CertificateUtils.loadFromPkcs12(Path.of(params.get("certPath").asText()), certPass.toCharArray());
            } catch (Exception e) {
                return resp.put("valid", false).put("error", e.getMessage());
            }
        } else {
            throw new IllegalArgumentException("Either certificateThumbprint or certPath must be provided");
        }
        return resp.put("valid", true);
    }
}
