package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.sign.LtvEmbedder;

/**
 * Handles the "embed_ltv" command: adds a /DSS with the signers' chains and
 * revocation data to a signed PDF.
 *
 * <p>Expected params:
 * <pre>{@code
 * {"pdfBase64": "...", "password": "of an encrypted PDF", "outputPath": "optional"}
 * }</pre>
 */
public class EmbedLtvHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        byte[] pdfBytes = FileUtil.readPdfBytes(params);
        String password = params.has("password") ? params.get("password").asText() : null;
        byte[] ltvPdf = new LtvEmbedder().embedLtvData(pdfBytes, password, null);

        ObjectNode resp = mapper.createObjectNode();
        String outputPathResult = FileUtil.writePdfBytes(ltvPdf, params);
        if (params.has("outputPath")) {
            resp.put("outputPath", outputPathResult);
        } else {
            resp.put("pdfBase64", outputPathResult);
        }
        return resp;
    }
}
