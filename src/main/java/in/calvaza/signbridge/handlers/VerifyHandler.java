/*
 * Reads a PDF from the request params, checks each signed field with OpenPDF and returns one JSON
 * object per signature plus their count. Signature details come from the PdfPKCS7 that AcroFields
 * builds for each field; the reader is closed by try-with-resources on return or on any exception.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.sign.CertificateUtils;

import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.PdfPKCS7;
import org.openpdf.text.pdf.PdfReader;

/**
 * Handles the "verify" command.
 *
 * <p>Expected params:
 * <pre>{@code
 * {
 *   "pdfBase64": "base64-encoded PDF"
 * }
 * }</pre>
 *
 * <p>Result: {@code signatureCount} and {@code signatures}: [{@code fieldName},
 * {@code signerName} (CN), {@code signDate} (ISO-8601), {@code reason},
 * {@code location}, {@code valid}, {@code coversWholeDocument}].
 */
public class VerifyHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        try (PdfReader reader = new PdfReader(FileUtil.readPdfBytes(params))) {
            AcroFields form = reader.getAcroFields();
            ObjectNode resp = mapper.createObjectNode();
            ArrayNode signatures = mapper.createArrayNode();
            // Only fields that carry a signature are listed, so an unsigned PDF gives
            // signatureCount 0 and an empty signatures array.
            for (String name : form.getSignedFieldNames()) {
                PdfPKCS7 pk = form.verifySignature(name);
                // A missing sign date stays JSON null; otherwise the Instant is written in UTC
                // with a trailing Z. coversWholeDocument is false for a signature followed by
                // later appended revisions, such as the first of two signatures.
                signatures.addObject()
                        .put("fieldName", name)
                        .put("signerName", CertificateUtils.extractCommonName(pk.getSigningCertificate()))
                        .put("signDate", pk.getSignDate() == null ? null : pk.getSignDate().toInstant().toString())
                        .put("reason", pk.getReason())
                        .put("location", pk.getLocation())
                        .put("valid", pk.verify())
                        .put("coversWholeDocument", form.signatureCoversWholeDocument(name));
            }
            // The count is taken after the loop, so it always equals the array length.
            resp.put("signatureCount", signatures.size());
            resp.set("signatures", signatures);
            return resp;
        }
    }
}
