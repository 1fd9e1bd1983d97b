package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;

import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;
import org.openpdf.text.pdf.RadioCheckField;
import org.openpdf.text.pdf.TextField;

/**
 * Handles the "form_create_fields" command.
 *
 * <p>Expected params:
 * <pre>{@code
 * {
 *   "pdfBase64": "base64-encoded PDF",
 *   "fields": [
 *     {"type": "text", "name": "fullName", "page": 1, "x": 50, "y": 100, "width": 200, "height": 20},
 *     {"type": "checkbox", "name": "agree", "page": 1, "x": 50, "y": 130, "width": 12, "height": 12},
 *     {"type": "signature", "name": "sig1", "page": 1, "x": 50, "y": 160, "width": 200, "height": 60}
 *   ],
 *   "outputPath": "/optional/output.pdf"
 * }
 * }</pre>
 * Boxes are top-left based, in points, in the page as displayed; {@code page}
 * defaults to 1. A checkbox is checked with the value "Yes". Result: the PDF and
 * {@code createdCount}.
 */
public class FormCreateFieldsHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        int created = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PdfReader reader = new PdfReader(FileUtil.readPdfBytes(params))) {
            PdfStamper stamper = new PdfStamper(reader, out);
            for (JsonNode field : params.path("fields")) {
                String type = field.path("type").asText();
                String name = field.get("name").asText();
                int page = field.path("page").asInt(1);
                float x = (float) field.get("x").asDouble();
                float y = (float) field.get("y").asDouble();
                float width = (float) field.get("width").asDouble();
                float height = (float) field.get("height").asDouble();
                // Displayed page coordinates; addAnnotation maps them onto a rotated page
                Rectangle size = reader.getPageSizeWithRotation(page);
                Rectangle box = new Rectangle(size.getLeft() + x, size.getTop() - y - height,
                        size.getLeft() + x + width, size.getTop() - y);
                // Appearances of text and checkbox fields turn with the page to read upright
                int rotation = reader.getPageRotation(page);
                switch (type) {
                    case "text" -> {
                        TextField text = new TextField(stamper.getWriter(), box, name);
                        text.setRotation(rotation);
                        stamper.addAnnotation(text.getTextField(), page);
                    }
                    case "checkbox" -> {
                        RadioCheckField check = new RadioCheckField(stamper.getWriter(), box, name, "Yes");
                        check.setRotation(rotation);
                        stamper.addAnnotation(check.getFullField(), page);
                    }
                    case "signature" -> stamper.addSignature(name, page,
                            box.getLeft(), box.getBottom(), box.getRight(), box.getTop());
                    default -> throw new IllegalArgumentException("Unknown field type: " + type);
                }
                created++;
            }
            stamper.close();
        }
        ObjectNode resp = mapper.createObjectNode();
        resp.put(params.has("outputPath") ? "outputPath" : "pdfBase64",
                FileUtil.writePdfBytes(out.toByteArray(), params));
        resp.put("createdCount", created);
        return resp;
    }
}
