package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.openpdf.text.pdf.PdfReader;

/**
 * Handles the "get_page_count" command.
 *
 * <p>Expected params:
 * <pre>{@code
 * {
 *   "pdfBase64": "base64-encoded PDF"
 * }
 * }</pre>
 *
 * <p>Result: {@code {"pageCount": 3}}
 */
public class PageCountHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        try (PdfReader reader = new PdfReader(FileUtil.readPdfBytes(params))) {
            return mapper.createObjectNode().put("pageCount", reader.getNumberOfPages());
        }
    }
}
