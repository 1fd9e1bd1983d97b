/*
 * Stamps the same grey, semi-transparent, rotated text on every page of a PDF read from the params
 * and returns the result as base64 or an output path. The font, size, opacity and baseline offset
 * are worked out once and shared by all pages. Each page is drawn over its content between
 * saveState and restoreState.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.io.ByteArrayOutputStream;

import org.openpdf.text.Element;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.BaseFont;
import org.openpdf.text.pdf.PdfContentByte;
import org.openpdf.text.pdf.PdfGState;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;

/**
 * Handles the "watermark" command: grey text centred on every page, over the content.
 *
 * <p>Expected params:
 * <pre>{@code
 * {
 *   "pdfBase64": "base64-encoded PDF",
 *   "text": "CONFIDENTIAL",
 *   "fontSize": 48,
 *   "opacity": 0.3,
 *   "rotation": 45,
 *   "outputPath": "/optional/output.pdf"
 * }
 * }</pre>
 */
public class WatermarkHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        String text = params.path("text").asText("");
        if (text.isEmpty()) {
            throw new IllegalArgumentException("text is required");
        }
        // A missing fontSize or rotation falls back to 48 points and 45 degrees; rotation is in
        // degrees, counter-clockwise.
        float fontSize = (float) params.path("fontSize").asDouble(48);
        float rotation = (float) params.path("rotation").asDouble(45);
        PdfGState gState = new PdfGState();
        // Opacity only affects fills, which is how the glyphs are painted here; the value is used
        // as given, with no clamping to 0–1.
        gState.setFillOpacity((float) params.path("opacity").asDouble(0.3));
        BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
        // Shift the baseline so the middle of the capitals, not the baseline, sits on the centre
        double half = font.getFontDescriptor(BaseFont.CAPHEIGHT, fontSize) / 2;
        double angle = Math.toRadians(rotation);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PdfReader reader = new PdfReader(FileUtil.readPdfBytes(params))) {
            PdfStamper stamper = new PdfStamper(reader, out);
            // OpenPDF numbers pages from 1, so the loop runs 1 to the page count inclusive.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                // The stamper rotates its content, so this is the page as displayed
                Rectangle size = reader.getPageSizeWithRotation(i);
                PdfContentByte canvas = stamper.getOverContent(i);
                // Saving and restoring the state keeps the opacity and grey fill from carrying
                // over into other content on the page.
                canvas.saveState();
                canvas.setGState(gState);
                canvas.setColorFill(Color.GRAY);
                canvas.beginText();
                canvas.setFontAndSize(font, fontSize);
                // Centre alignment puts the middle of the string on the anchor, along the rotated
                // baseline. The anchor is the page centre moved by half the cap height in the
                // text's downward direction (sin θ, −cos θ). At rotation 0 it drops straight down
                // by half; at 90, where the text reads upward, it moves right by half instead.
                canvas.showTextAligned(Element.ALIGN_CENTER, text,
                        (float) ((size.getLeft() + size.getRight()) / 2 + half * Math.sin(angle)),
                        (float) ((size.getBottom() + size.getTop()) / 2 - half * Math.cos(angle)),
                        rotation);
                canvas.endText();
                canvas.restoreState();
            }
            // Closing the stamper writes the finished PDF into out, so it must come before
            // out.toByteArray().
            stamper.close();
        }
        ObjectNode resp = mapper.createObjectNode();
        // The key is outputPath when the params name one, otherwise pdfBase64; its value is what
        // FileUtil.writePdfBytes returns.
        resp.put(params.has("outputPath") ? "outputPath" : "pdfBase64",
                FileUtil.writePdfBytes(out.toByteArray(), params));
        return resp;
    }
}
