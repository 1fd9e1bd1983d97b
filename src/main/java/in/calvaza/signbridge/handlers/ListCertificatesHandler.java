/*
 * Walks each alias of the store from WindowsMyHelper.openStore and, for each X.509 certificate,
 * adds the fields from LoadCertificateHandler.describe plus a hasPrivateKey flag.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Handles the "list_certificates" command: the certificates of the Windows
 * certificate store. No params.
 */
public class ListCertificatesHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        KeyStore store = WindowsMyHelper.openStore();
        ArrayNode certificates = mapper.createArrayNode();
        for (String alias : Collections.list(store.aliases())) {
            Certificate cert = store.getCertificate(alias);
            // Aliases with no certificate or a non-X.509 one are skipped, whereas debug_certs
            // lists every alias.
            if (cert instanceof X509Certificate x509) {
                certificates.add(LoadCertificateHandler.describe(mapper, x509)
                        .put("hasPrivateKey", store.isKeyEntry(alias)));
            }
        }
        return mapper.createObjectNode().set("certificates", certificates);
    }
}
