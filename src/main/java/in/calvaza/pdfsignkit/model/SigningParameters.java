package in.calvaza.pdfsignkit.model;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Credentials and options for one signing operation.
 *
 * <p>Configure via the {@link Builder}:
 * <pre>{@code
 * SigningParameters params = SigningParameters.builder()
 *     .privateKey(key)
 *     .certificateChain(chain)
 *     .reason("Approval")
 *     .build();
 * }</pre>
 *
 * @param privateKey       the signer's private key
 * @param certificateChain the signer's certificate first, then its issuers
 * @param providerName     security provider holding the key (may be null)
 * @param reason           signing reason (may be null)
 * @param location         signing location (may be null)
 * @param contactInfo      signer contact information (may be null)
 * @param lockAfterSigning certify the document so that no changes are allowed
 * @param userPassword     password that opens, or is set on, the PDF (may be null)
 * @param digestAlgorithm  digest algorithm. Default SHA-256.
 */
public final class SigningParameters {

    private final PrivateKey privateKey;
    private final Certificate[] certificateChain;
    private final String providerName;
    private final String reason;
    private final String location;
    private final String contactInfo;
    private final boolean lockAfterSigning;
    private final String userPassword;
    private final DigestAlgorithm digestAlgorithm;

    private SigningParameters(Builder builder) {
        this.privateKey = builder.privateKey;
        this.certificateChain = builder.certificateChain != null ? builder.certificateChain.clone() : null;
        this.providerName = builder.providerName;
        this.reason = builder.reason;
        this.location = builder.location;
        this.contactInfo = builder.contactInfo;
        this.lockAfterSigning = builder.lockAfterSigning;
        this.userPassword = builder.userPassword;
        this.digestAlgorithm = builder.digestAlgorithm;
    }

    public PrivateKey privateKey() { return privateKey; }
    public Certificate[] certificateChain() { return certificateChain != null ? certificateChain.clone() : null; }
    public String providerName() { return providerName; }
    public String reason() { return reason; }
    public String location() { return location; }
    public String contactInfo() { return contactInfo; }
    public boolean lockAfterSigning() { return lockAfterSigning; }
    public String userPassword() { return userPassword; }
    public DigestAlgorithm digestAlgorithm() { return digestAlgorithm; }

    /** Returns a new builder. */
    public static Builder builder() { return new Builder(); }

    // ─── Builder ────────────────────────────────────────────────────────────

    public static final class Builder {
        private PrivateKey privateKey;
        private Certificate[] certificateChain;
        private String providerName;
        private String reason;
        private String location;
        private String contactInfo;
        private boolean lockAfterSigning = false;
        private String userPassword;
        private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA_256;

        private Builder() {
        }

        public Builder privateKey(PrivateKey privateKey) {
            this.privateKey = privateKey;
            return this;
        }

        public Builder certificateChain(Certificate[] certificateChain) {
            this.certificateChain = certificateChain;
            return this;
        }

        public Builder providerName(String providerName) {
            this.providerName = providerName;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder contactInfo(String contactInfo) {
            this.contactInfo = contactInfo;
            return this;
        }

        public Builder lockAfterSigning(boolean lockAfterSigning) {
            this.lockAfterSigning = lockAfterSigning;
            return this;
        }

        public Builder userPassword(String userPassword) {
            this.userPassword = userPassword;
            return this;
        }

        public Builder digestAlgorithm(DigestAlgorithm digestAlgorithm) {
            this.digestAlgorithm = digestAlgorithm;
            return this;
        }

        /** Build the immutable signing parameters. */
        public SigningParameters build() {
            return new SigningParameters(this);
        }
    }
}
