package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.openpdf.text.Image;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;

/**
 * Handles the "stamp_image" command: the image, fitted into the box (aspect kept,
 * centred in it), over the content of each page.
 *
 * <p>Expected params:
 * <pre>{@code
 * {
 *   "pdfBase64": "base64-encoded PDF",
 *   "imageBase64": "PNG/JPEG base64 (or imagePath)",
 *   "pages": [1, 2],
 *   "x": 50, "y": 50, "width": 200, "height": 100,
 *   "outputPath": "/optional/output.pdf"
 * }
 * }</pre>
 * The box is top-left based, in points, in the page as displayed; {@code pages}
 * may be replaced by {@code page}, default page 1, an empty array means every page.
 */
public class StampImageHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        Image image;
        if (params.hasNonNull("imageBase64") && !params.get("imageBase64").asText().isBlank()) {
            image = Image.getInstance(Base64.getDecoder().decode(params.get("imageBase64").asText()));
        } else if (params.hasNonNull("imagePath") && !params.get("imagePath").asText().isBlank()) {
            image = Image.getInstance(FileUtil.readFileBytes(params.get("imagePath").asText()));
        } else {
            throw new IllegalArgumentException("Either imageBase64 or imagePath must be provided");
        }
        float x = (float) params.get("x").asDouble();
        float y = (float) params.get("y").asDouble();
        float width = (float) params.get("width").asDouble();
        float height = (float) params.get("height").asDouble();
        image.scaleToFit(width, height);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PdfReader reader = new PdfReader(FileUtil.readPdfBytes(params))) {
            List<Integer> pages = new ArrayList<>();
            if (params.has("pages")) {
                params.get("pages").forEach(p -> pages.add(p.asInt()));
                if (pages.isEmpty()) {
                    for (int i = 1; i <= reader.getNumberOfPages(); i++) pages.add(i);
                }
            } else {
                pages.add(params.path("page").asInt(1));
            }
            PdfStamper stamper = new PdfStamper(reader, out);
            for (int page : pages) {
                // The stamper rotates its content, so this is the page as displayed
                Rectangle size = reader.getPageSizeWithRotation(page);
                image.setAbsolutePosition(
                        size.getLeft() + x + (width - image.getScaledWidth()) / 2,
                        size.getTop() - y - height + (height - image.getScaledHeight()) / 2);
                stamper.getOverContent(page).addImage(image);
            }
            stamper.close();
        }
        ObjectNode resp = mapper.createObjectNode();
        resp.put(params.has("outputPath") ? "outputPath" : "pdfBase64",
                FileUtil.writePdfBytes(out.toByteArray(), params));
        return resp;
    }
}
