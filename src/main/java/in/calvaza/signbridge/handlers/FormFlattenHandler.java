/*
 * Reads the request's PDF, passes it through a PdfStamper with form flattening on, and returns the
 * result as base64 or as the path it was written to.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;

import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;

/**
 * Handles the "form_flatten" command: every form field becomes plain page content.
 *
 * <p>Expected params:
 * <pre>{@code
 * {
 *   "pdfBase64": "base64-encoded PDF",
 *   "outputPath": "/optional/output.pdf"
 * }
 * }</pre>
 */
public class FormFlattenHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PdfReader reader = new PdfReader(FileUtil.readPdfBytes(params))) {
            PdfStamper stamper = new PdfStamper(reader, out);
            // The flag must be set before close, because close writes the stamped document into
            // out.
            stamper.setFormFlattening(true);
            stamper.close();
        }
        ObjectNode resp = mapper.createObjectNode();
        // The key uses the same outputPath test as writePdfBytes, so the value holds a path when
        // one is given and base64 otherwise.
        resp.put(params.has("outputPath") ? "outputPath" : "pdfBase64",
                FileUtil.writePdfBytes(out.toByteArray(), params));
        return resp;
    }
}
