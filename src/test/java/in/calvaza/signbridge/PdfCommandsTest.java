/*
 * Drives the page, watermark, image stamp, form and verify commands through call, sending PDFs as
 * base64 and decoding the PDFs they return. result() fails the test, with the whole response as
 * message, whenever a command answers ok false. Only the deliberate failure cases therefore use
 * call directly.
 */
package in.calvaza.signbridge;

import static in.calvaza.signbridge.TestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openpdf.text.pdf.PdfName;
import org.openpdf.text.pdf.PdfNumber;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;
import org.openpdf.text.pdf.parser.PdfTextExtractor;

class PdfCommandsTest {

    static String b64(byte[] pdf) {
        return Base64.getEncoder().encodeToString(pdf);
    }

    static JsonNode result(String command, Map<String, ?> params) throws Exception {
        JsonNode response = call(command, params);
        assertTrue(response.get("ok").asBoolean(), response.toString());
        return response.get("result");
    }

    static byte[] pdfOf(JsonNode result) {
        return Base64.getDecoder().decode(result.get("pdfBase64").asText());
    }

    @Test
    void reportsPagesAsDisplayed() throws Exception {
        PdfReader reader = new PdfReader(TestSupport.pdf(3));
        // Setting /Rotate on page 2 and saving through a stamper gives a PDF whose second page
        // displays turned by 90 degrees.
        reader.getPageN(2).put(PdfName.ROTATE, new PdfNumber(90));
        ByteArrayOutputStream rotated = new ByteArrayOutputStream();
        new PdfStamper(reader, rotated).close();
        Map<String, Object> params = Map.of("pdfBase64", b64(rotated.toByteArray()));
        assertEquals(3, result("get_page_count", params).get("pageCount").asInt());
        JsonNode page2 = result("get_page_info", params).get("pages").get(1);
        // A4 is 595 by 842 points; the 90-degree rotation swaps the displayed width and height to
        // 842 and 595, which the command must report.
        assertEquals(List.of(2, 842, 595, 90), List.of(page2.get("page").asInt(), page2.get("width").asInt(),
                page2.get("height").asInt(), page2.get("rotation").asInt()));
        // Without pdfBase64 the command fails.
        assertFalse(call("get_page_count", Map.of()).get("ok").asBoolean());
    }

    @Test
    void watermarksAndStampsPages() throws Exception {
        String pdf = b64(TestSupport.pdf(3));
        PdfReader marked = new PdfReader(pdfOf(result("watermark", Map.of("pdfBase64", pdf, "text", "DRAFT"))));
        for (int page = 1; page <= 3; page++) {
            // Text extraction must find the watermark on each of the three pages; a missing text
            // parameter makes the command fail.
            assertTrue(new PdfTextExtractor(marked).getTextFromPage(page).contains("DRAFT"));
        }
        assertFalse(call("watermark", Map.of("pdfBase64", pdf)).get("ok").asBoolean());

        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
        PdfReader stamped = new PdfReader(pdfOf(result("stamp_image", Map.of("pdfBase64", pdf,
                "imageBase64", b64(png), "pages", List.of(1, 3), "x", 50, "y", 50, "width", 100, "height", 100))));
        for (int page = 1; page <= 3; page++) {
            // The test pages hold only text, so an XObject resource appears only where the image
            // went: true for pages 1 and 3, false for page 2.
            assertEquals(page != 2, stamped.getPageN(page).getAsDict(PdfName.RESOURCES).contains(PdfName.XOBJECT));
        }
    }

    @Test
    void createsFillsFlattensAndSignsFields() throws Exception {
        JsonNode created = result("form_create_fields", Map.of("pdfBase64", b64(TestSupport.pdf(1)), "fields", List.of(
                Map.of("type", "text", "name", "name", "x", 50, "y", 100, "width", 200, "height", 20),
                Map.of("type", "checkbox", "name", "agree", "x", 50, "y", 130, "width", 20, "height", 20),
                Map.of("type", "signature", "name", "sig", "x", 50, "y", 200, "width", 200, "height", 60))));
        // All three fields, the signature field included, count as created.
        assertEquals(3, created.get("createdCount").asInt());
        String form = created.get("pdfBase64").asText();
        List<String> types = new java.util.ArrayList<>();
        for (JsonNode field : result("form_read", Map.of("pdfBase64", form)).get("fields")) {
            types.add(field.get("name").asText() + ":" + field.get("type").asText());
        }
        // Sorted because form_read does not promise an order; each entry reads name:type.
        assertEquals(List.of("agree:checkbox", "name:text", "sig:signature"), types.stream().sorted().toList());

        JsonNode filled = result("form_fill", Map.of("pdfBase64", form,
                "fields", Map.of("name", "Alice", "agree", "Yes", "nope", "x")));
        // The unknown field nope is skipped with a warning instead of failing the command, so only
        // two fields count as filled.
        assertEquals(2, filled.get("filledCount").asInt());
        assertEquals("[\"Field not found: nope\"]", filled.get("warnings").toString());
        byte[] flat = pdfOf(result("form_flatten", Map.of("pdfBase64", filled.get("pdfBase64").asText())));
        // Flattening removes every form field but keeps the filled value as page text.
        assertEquals(0, result("form_read", Map.of("pdfBase64", b64(flat))).get("fields").size());
        assertTrue(new PdfTextExtractor(new PdfReader(flat)).getTextFromPage(1).contains("Alice"));

        // On the unfilled form only the unsigned signature field counts as blank, although the
        // text field is empty too.
        assertEquals("[\"sig\"]", result("get_blank_fields", Map.of("pdfBase64", form)).get("fields").toString());
        byte[] signed = SignCommandTest.signed(call("sign", SignCommandTest.signParams(
                Base64.getDecoder().decode(form), Map.of("type", "field", "fieldName", "sig"))));
        // Signing into the existing field by name places the signature there, after which no blank
        // field is left.
        assertEquals("sig", SignCommandTest.assertOneValidSignature(signed).get("fieldName").asText());
        assertEquals(0, result("get_blank_fields", Map.of("pdfBase64", b64(signed))).get("fields").size());
    }

    @Test
    void verifyFindsAChangedByte() throws Exception {
        byte[] signed = SignCommandTest.signed(call("sign", SignCommandTest.signParams(TestSupport.pdf(1),
                Map.of("type", "coordinates", "x", 50, "y", 50, "width", 200, "height", 60))));
        // Flips the lowest bit of byte 100, which lies in the first range the signature covers,
        // since that range starts at offset 0.
        signed[100] ^= 1;
        JsonNode signature = result("verify", Map.of("pdfBase64", b64(signed))).get("signatures").get(0);
        assertFalse(signature.get("valid").asBoolean());
        // The altered file still parses, so verify reports the signature with valid false and a
        // sign date.
        assertNotNull(signature.get("signDate").textValue());
    }
}
