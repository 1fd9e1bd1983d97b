package in.calvaza.pdfsignkit.model;

/**
 * How the signer name is shown in the description text.
 */
public enum SignerNameDisplay {
    /** "Name". */
    NAME_ONLY,
    /** "Signed by: Name". */
    SIGNED_BY_WITH_NAME,
    /** "Signed by Name". */
    SIGNED_BY_NAME
}
