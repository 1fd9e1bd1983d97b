package in.calvaza.pdfsignkit.model;

/**
 * Message digest used for the document hash and the signature.
 */
public enum DigestAlgorithm {
    SHA_256("SHA-256"),
    SHA_384("SHA-384"),
    SHA_512("SHA-512");

    private final String algorithmName;

    DigestAlgorithm(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    /** JCA name of the digest, e.g. "SHA-256". */
    public String algorithmName() { return algorithmName; }
}
