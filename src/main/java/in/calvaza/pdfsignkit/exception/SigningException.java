package in.calvaza.pdfsignkit.exception;

/**
 * Thrown when a PDF cannot be signed.
 */
public class SigningException extends RuntimeException {

    public SigningException(String message) {
        super(message);
    }

    public SigningException(String message, Throwable cause) {
        super(message, cause);
    }
}
