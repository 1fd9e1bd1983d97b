package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.sign.PdfSigner;

/**
 * Handles the "get_blank_fields" command.
 *
 * <p>Expected params:
 * <pre>{@code
 * {
 *   "pdfBase64": "base64-encoded PDF"
 * }
 * }</pre>
 *
 * <p>Result: {@code fields}: the names of the unsigned signature fields.
 */
public class GetBlankFieldsHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        ObjectNode resp = mapper.createObjectNode();
        resp.set("fields", mapper.valueToTree(
                new PdfSigner().getBlankSignatureFields(FileUtil.readPdfBytes(params))));
        return resp;
    }
}
