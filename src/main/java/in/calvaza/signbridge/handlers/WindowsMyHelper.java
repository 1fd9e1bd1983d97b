package in.calvaza.signbridge.handlers;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HexFormat;

/**
 * Access to the Windows certificate store ({@code Windows-MY} of the
 * {@code SunMSCAPI} provider).
 */
public final class WindowsMyHelper {

    static final String PROVIDER = "SunMSCAPI";

    /** A store key with its certificate chain. */
    public record WindowsCredentials(PrivateKey privateKey, Certificate[] chain) {
    }

    private WindowsMyHelper() {
    }

    /** Opens the current user's personal store. */
    static KeyStore openStore() throws Exception {
        KeyStore store = KeyStore.getInstance("Windows-MY", PROVIDER);
        store.load(null, null);
        return store;
    }

    /** The certificate's SHA-1 in upper-case hex, as Windows shows it. */
    static String thumbprint(Certificate certificate) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(
                MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
    }

    /**
     * Finds the store key whose certificate has the given thumbprint (case and spaces aside).
     *
     * @throws IllegalArgumentException when no key entry matches
     */
    public static WindowsCredentials getCredentials(String thumbprint) throws Exception {
        String wanted = thumbprint.replace(" ", "").toUpperCase();
        KeyStore store = openStore();
        for (String alias : Collections.list(store.aliases())) {
            Certificate certificate = store.getCertificate(alias);
            if (certificate != null && store.isKeyEntry(alias) && thumbprint(certificate).equals(wanted)) {
                return new WindowsCredentials((PrivateKey) store.getKey(alias, null),
                        store.getCertificateChain(alias));
            }
        }
        throw new IllegalArgumentException("No certificate with a private key and thumbprint "
                + thumbprint + " in the Windows certificate store");
    }
}
