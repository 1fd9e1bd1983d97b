package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.PdfReader;

/**
 * Handles the "get_page_info" command.
 *
 * <p>Expected params:
 * <pre>{@code
 * {
 *   "pdfBase64": "base64-encoded PDF"
 * }
 * }</pre>
 *
 * <p>Result: {@code pageCount} and {@code pages}: [{@code page}, {@code width},
 * {@code height}, {@code rotation}], width and height in points as displayed
 * (page rotation applied).
 */
public class PageInfoHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        try (PdfReader reader = new PdfReader(FileUtil.readPdfBytes(params))) {
            ObjectNode resp = mapper.createObjectNode().put("pageCount", reader.getNumberOfPages());
            ArrayNode pages = resp.putArray("pages");
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                Rectangle size = reader.getPageSizeWithRotation(i);
                pages.addObject()
                        .put("page", i)
                        .put("width", size.getWidth())
                        .put("height", size.getHeight())
                        .put("rotation", reader.getPageRotation(i));
            }
            return resp;
        }
    }
}
