package in.calvaza.pdfsignkit.sign;

import in.calvaza.pdfsignkit.model.SigningParameters;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.openpdf.text.pdf.PdfPKCS7;

/**
 * Certificate and key store helpers.
 */
public final class CertificateUtils {

    private CertificateUtils() {
    }

    /**
     * Loads the first key entry of a PKCS#12 file with its certificate chain.
     *
     * @param path     the .p12/.pfx file
     * @param password the file's password
     * @return signing parameters holding the key and chain
     * @throws Exception when the file cannot be read or opened with the password
     */
    public static SigningParameters loadFromPkcs12(Path path, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(path)) {
            keyStore.load(in, password);
        }
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                return SigningParameters.builder()
                        .privateKey((PrivateKey) keyStore.getKey(alias, password))
                        .certificateChain(keyStore.getCertificateChain(alias))
                        .build();
            }
        }
        throw new IllegalArgumentException("No private key found in " + path);
    }

    /**
     * Returns the CN of the certificate's subject, or the whole subject when it has none.
     */
    public static String extractCommonName(X509Certificate certificate) {
        String cn = PdfPKCS7.getSubjectFields(certificate).getField("CN");
        return cn != null ? cn : certificate.getSubjectX500Principal().getName();
    }
}
