package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;

/**
 * Handles the "form_fill" command.
 *
 * <p>Expected params:
 * <pre>{@code
 * {
 *   "pdfBase64": "base64-encoded PDF",
 *   "fields": {"name": "Jane Doe", "agree": "Yes"},
 *   "flatten": false,
 *   "outputPath": "/optional/output.pdf"
 * }
 * }</pre>
 *
 * <p>Result: the PDF, {@code filledCount} and {@code warnings} (one per field name
 * not found in the form).
 */
public class FormFillHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        ObjectNode resp = mapper.createObjectNode();
        ArrayNode warnings = mapper.createArrayNode();
        int filled = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PdfReader reader = new PdfReader(FileUtil.readPdfBytes(params))) {
            PdfStamper stamper = new PdfStamper(reader, out);
            AcroFields form = stamper.getAcroFields();
            for (Map.Entry<String, JsonNode> field : params.path("fields").properties()) {
                if (form.getFieldItem(field.getKey()) == null) {
                    warnings.add("Field not found: " + field.getKey());
                } else if (form.setField(field.getKey(), field.getValue().asText())) {
                    filled++;
                }
            }
            stamper.setFormFlattening(params.path("flatten").asBoolean(false));
            stamper.close();
        }
        resp.put(params.has("outputPath") ? "outputPath" : "pdfBase64",
                FileUtil.writePdfBytes(out.toByteArray(), params));
        resp.put("filledCount", filled);
        resp.set("warnings", warnings);
        return resp;
    }
}
