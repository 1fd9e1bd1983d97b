/*
 * Builds a diagnostic report with two arrays. The first holds the name of each registered JCA
 * provider, in the order Security returns them. The second has one entry per alias in the store
 * from WindowsMyHelper.openStore, showing whether the alias has a private key and how long its
 * chain is, plus subject, thumbprint and key algorithm when it has a certificate. The store is
 * only read.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Handles the "debug_certs" command: the installed security providers and
 * the entries of the Windows certificate store. No params.
 */
public class DebugCertHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        ArrayNode providers = mapper.createArrayNode();
        for (Provider provider : Security.getProviders()) {
            providers.add(provider.getName());
        }
        KeyStore store = WindowsMyHelper.openStore();
        ArrayNode entries = mapper.createArrayNode();
        for (String alias : Collections.list(store.aliases())) {
            Certificate cert = store.getCertificate(alias);
            Certificate[] chain = store.getCertificateChain(alias);
            // getCertificateChain returns null for aliases that are not key entries, so
            // chainLength reports 0 for certificate-only aliases instead of failing.
            ObjectNode entry = entries.addObject()
                    .put("alias", alias)
                    .put("hasPrivateKey", store.isKeyEntry(alias))
                    .put("chainLength", chain != null ? chain.length : 0);
            // The subject is read through an X509Certificate cast, so a non-X.509 certificate ends
            // the whole command with a ClassCastException.
            if (cert != null) {
                entry.put("subject", ((X509Certificate) cert).getSubjectX500Principal().getName())
                        .put("thumbprint", WindowsMyHelper.thumbprint(cert))
                        .put("keyAlgorithm", cert.getPublicKey().getAlgorithm());
            }
        }
        ObjectNode resp = mapper.createObjectNode();
        resp.set("providers", providers);
        resp.set("entries", entries);
        return resp;
    }
}
