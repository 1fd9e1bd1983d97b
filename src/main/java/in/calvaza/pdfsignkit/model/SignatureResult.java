package in.calvaza.pdfsignkit.model;

import java.util.List;

/**
 * Outcome of a signing operation.
 *
 * @param pdfBytes       the signed PDF
 * @param signatureCount number of signatures applied
 * @param warnings       non-fatal remarks
 */
public record SignatureResult(byte[] pdfBytes, int signatureCount, List<String> warnings) {

    /** A successful result without warnings. */
    public static SignatureResult success(byte[] pdfBytes, int signatureCount) {
        return new SignatureResult(pdfBytes, signatureCount, List.of());
    }
}
