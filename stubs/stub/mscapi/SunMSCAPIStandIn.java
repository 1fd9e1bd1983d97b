/*
 * STAND-IN, not part of SignBridge: the Windows certificate store, which these
 * machines lack. A JCA provider named "SunMSCAPI" serving the key store type
 * "Windows-MY" from a PKCS12 file, and the Signature algorithms PdfPKCS7 asks
 * for, each handing on to the JDK's own. As with the real store, its keys can
 * only sign through this provider. Registered from outside the program with
 * -Djava.security.properties=stubs/windows-my.security; the PKCS12 file and its
 * password come from the system properties windowsmy.pkcs12 and windowsmy.password.
 */
package stub.mscapi;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public final class SunMSCAPIStandIn extends Provider {

    public SunMSCAPIStandIn() {
        super("SunMSCAPI", "1.0", "Stand-in for the Windows certificate store");
        // Only the Windows-MY key store and six Signature algorithms (three digests times RSA and
        // ECDSA) are registered. The real SunMSCAPI also offers Windows-ROOT, an RSA Cipher, RSA
        // key-pair generation and further signature algorithms.
        putService(new Service(this, "KeyStore", "Windows-MY", WindowsMyStore.class.getName(), null, null));
        for (String digest : new String[] {"SHA256", "SHA384", "SHA512"}) {
            for (String cipher : new String[] {"RSA", "ECDSA"}) {
                String algorithm = digest + "with" + cipher;
                putService(new Service(this, "Signature", algorithm, StoreSignature.class.getName(), null, null) {
                    @Override
                    public Object newInstance(Object parameter) {
                        return new StoreSignature(algorithm);
                    }
                });
            }
        }
    }

    /** A store key: usable only through this provider, like a CAPI key handle. */
    static final class StoreKey implements PrivateKey {
        private final PrivateKey key;

        StoreKey(PrivateKey key) { this.key = key; }

        @Override public String getAlgorithm() { return key.getAlgorithm(); }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    /** "Windows-MY", read from the PKCS12 file named by windowsmy.pkcs12. */
    public static final class WindowsMyStore extends KeyStoreSpi {
        private KeyStore file;
        private char[] password;

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws java.io.IOException {
            password = System.getProperty("windowsmy.password", "").toCharArray();
            try (InputStream in = Files.newInputStream(Path.of(System.getProperty("windowsmy.pkcs12")))) {
                file = KeyStore.getInstance("PKCS12");
                file.load(in, password);
            } catch (java.security.GeneralSecurityException e) {
                throw new java.io.IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored) {
            try {
                Key key = file.getKey(alias, password);
                return key instanceof PrivateKey privateKey ? new StoreKey(privateKey) : null;
            } catch (java.security.GeneralSecurityException e) {
                return null;
            }
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return call(() -> file.getCertificateChain(alias)); }
        @Override public Certificate engineGetCertificate(String alias) { return call(() -> file.getCertificate(alias)); }
        @Override public Date engineGetCreationDate(String alias) { return call(() -> file.getCreationDate(alias)); }
        @Override public Enumeration<String> engineAliases() { return call(file::aliases); }
        @Override public boolean engineContainsAlias(String alias) { return call(() -> file.containsAlias(alias)); }
        @Override public int engineSize() { return call(file::size); }
        @Override public boolean engineIsKeyEntry(String alias) { return call(() -> file.isKeyEntry(alias)); }
        @Override public boolean engineIsCertificateEntry(String alias) { return call(() -> file.isCertificateEntry(alias)); }
        @Override public String engineGetCertificateAlias(Certificate cert) { return call(() -> file.getCertificateAlias(cert)); }

        /**
         * Every write here throws, unlike the real Windows-MY store, which can add, replace and
         * delete entries in the user's certificate store.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { throw readOnly(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw readOnly(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw readOnly(); }
        @Override public void engineDeleteEntry(String alias) { throw readOnly(); }
        @Override public void engineStore(OutputStream stream, char[] pw) { throw readOnly(); }

        private static UnsupportedOperationException readOnly() {
            return new UnsupportedOperationException("The Windows-MY stand-in is read-only");
        }

        private interface StoreCall<T> { T get() throws java.security.KeyStoreException; }

        private static <T> T call(StoreCall<T> call) {
            try {
                return call.get();
            } catch (java.security.KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Signs with a store key by handing on to the JDK's own Signature. */
    public static final class StoreSignature extends SignatureSpi {
        private final String algorithm;
        private Signature delegate;

        public StoreSignature(String algorithm) { this.algorithm = algorithm; }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof StoreKey storeKey)) {
                throw new InvalidKeyException("Not a Windows-MY key");
            }
            delegate = jdkSignature();
            delegate.initSign(storeKey.key);
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            delegate = jdkSignature();
            delegate.initVerify(publicKey);
        }

        private Signature jdkSignature() throws InvalidKeyException {
            try {
                return Signature.getInstance(algorithm, algorithm.endsWith("RSA") ? "SunRsaSign" : "SunEC");
            } catch (java.security.GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override protected void engineUpdate(byte b) throws SignatureException { delegate.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { delegate.update(b, off, len); }
        @Override protected byte[] engineSign() throws SignatureException { return delegate.sign(); }
        @Override protected boolean engineVerify(byte[] sig) throws SignatureException { return delegate.verify(sig); }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
