/*
 * Tests the sign command end to end and provides the helpers other test classes use with it.
 * signParams builds a mutable request around a test PKCS12 key, and signed decodes the PDF from a
 * successful response. assertOneValidSignature and widgetPages inspect the signed PDF through the
 * verify command and AcroFields. The tests cover the line protocol, each placement type, each
 * render mode, locking and password protection.
 */
package in.calvaza.signbridge;

import static in.calvaza.signbridge.TestSupport.MAPPER;
import static in.calvaza.signbridge.TestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import in.calvaza.pdfsignkit.model.RenderMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.openpdf.text.exceptions.BadPasswordException;
import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.PdfName;
import org.openpdf.text.pdf.PdfReader;

class SignCommandTest {

    /**
     * Created on the first signParams call and reused by every later call in the same JVM, across
     * all test classes, so those signatures share one key.
     */
    static Path p12;

    static Map<String, Object> signParams(byte[] pdf, Map<String, Object> placement) throws Exception {
        if (p12 == null) {
            p12 = TestSupport.pkcs12(Files.createTempDirectory("signbridge"), "secret",
                    TestSupport.selfSigned("Test Signer"));
        }
        // A HashMap, not Map.of, so callers can remove certPath, add keys and store a null
        // placement.
        Map<String, Object> params = new HashMap<>();
        params.put("pdfBase64", Base64.getEncoder().encodeToString(pdf));
        params.put("certPath", p12.toString());
        params.put("certPassword", "secret");
        params.put("reason", "Approval");
        params.put("placement", placement);
        return params;
    }

    static byte[] signed(JsonNode response) {
        assertTrue(response.get("ok").asBoolean(), response.toString());
        return Base64.getDecoder().decode(response.get("result").get("pdfBase64").asText());
    }

    /** Asserts, through the verify command, one valid signature covering the document; returns it. */
    static JsonNode assertOneValidSignature(byte[] pdf) throws Exception {
        JsonNode result = call("verify", Map.of("pdfBase64", Base64.getEncoder().encodeToString(pdf))).get("result");
        assertEquals(1, result.get("signatureCount").asInt(), result.toString());
        JsonNode signature = result.get("signatures").get(0);
        assertTrue(signature.get("valid").asBoolean());
        assertTrue(signature.get("coversWholeDocument").asBoolean());
        return signature;
    }

    /** The pages that show the widgets of the only signature field. */
    static List<Integer> widgetPages(byte[] pdf) throws Exception {
        AcroFields fields = new PdfReader(pdf).getAcroFields();
        AcroFields.Item item = fields.getFieldItem(fields.getSignedFieldNames().getFirst());
        // One page number per widget, in the field item's order; a signature placed on several
        // pages has several widgets of the one field.
        return java.util.stream.IntStream.range(0, item.size()).mapToObj(item::getPage).toList();
    }

    @Test
    void protocolAnswersErrorsAndEndsOnShutdown() throws Exception {
        // Five lines in one run: a ping with an id, a sign request whose placement is null, an
        // unknown command, shutdown, and a ping after shutdown.
        List<JsonNode> responses = TestSupport.run(
                "{\"command\":\"ping\",\"id\":\"1\"}",
                MAPPER.createObjectNode().put("command", "sign")
                        .set("params", MAPPER.valueToTree(signParams(TestSupport.pdf(1), null))).toString(),
                "{\"command\":\"nope\"}",
                "{\"command\":\"shutdown\"}",
                "{\"command\":\"ping\"}");
        // Four responses: the ping after shutdown gets no answer, and run has already dropped the
        // ready line.
        assertEquals(4, responses.size());
        assertEquals("pong", responses.get(0).get("result").get("message").asText());
        assertEquals("1", responses.get(0).get("id").asText());
        assertFalse(responses.get(1).get("ok").asBoolean());
        // The null placement gives an error response without ending the run, so the later lines
        // are still read.
        assertTrue(responses.get(1).get("error").asText().contains("placement is required"));
        assertFalse(responses.get(2).get("ok").asBoolean());
        assertEquals("shutting down", responses.get(3).get("result").get("message").asText());
    }

    @Test
    void signsAtEachPlacement() throws Exception {
        byte[] pdf = TestSupport.pdf(3);
        // Shared box; the first two placements copy it into a HashMap and add their type and page
        // choice.
        Map<String, Object> box = Map.of("x", 50, "y", 700, "width", 200, "height", 60);
        Map<String, Object> onePage = new HashMap<>(box);
        onePage.putAll(Map.of("type", "coordinates", "page", 2));
        assertEquals(List.of(2), widgetPages(signAndVerify(pdf, onePage)));

        Map<String, Object> pages = new HashMap<>(box);
        pages.putAll(Map.of("type", "coordinates", "pages", List.of(1, 3)));
        assertEquals(List.of(1, 3), widgetPages(signAndVerify(pdf, pages)));

        Map<String, Object> positions = Map.of("type", "coordinates", "positions", List.of(
                Map.of("page", 1, "x", 40, "y", 100, "width", 150, "height", 50),
                Map.of("page", 2, "x", 300, "y", 600, "width", 200, "height", 80),
                Map.of("page", 3)));
        // One position per page gives one widget on each of pages 1 to 3, even though the last
        // position states only its page.
        assertEquals(List.of(1, 2, 3), widgetPages(signAndVerify(pdf, positions)));

        // TestSupport.pdf writes "Signature:" on every page, but the search is limited to page 3.
        byte[] byText = signAndVerify(pdf, Map.of("type", "text", "searchText", "Signature:", "pages", List.of(3)));
        assertEquals(List.of(3), widgetPages(byText));
        // below the text, which stands near the top of the page
        AcroFields fields = new PdfReader(byText).getAcroFields();
        // getFieldPositions returns five floats per widget (page, llx, lly, urx, ury), so index 4
        // is the widget's top edge in points from the bottom.
        float top = fields.getFieldPositions(fields.getSignedFieldNames().getFirst())[4];
        // On an A4 page 842 points tall, the top must lie between 50 and 150 points below the page
        // top.
        assertTrue(top < 842 - 50 && top > 842 - 150, "top of widget at " + top);
    }

    byte[] signAndVerify(byte[] pdf, Map<String, Object> placement) throws Exception {
        byte[] signed = signed(call("sign", signParams(pdf, placement)));
        assertOneValidSignature(signed);
        return signed;
    }

    @Test
    void signsWithEachRenderMode() throws Exception {
        // A 40 by 20 image with every pixel zero, written as PNG, serves as the appearance image
        // for each mode.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        for (RenderMode mode : RenderMode.values()) {
            Map<String, Object> params = signParams(TestSupport.pdf(1),
                    Map.of("type", "coordinates", "x", 50, "y", 50, "width", 200, "height", 60));
            params.put("appearance", Map.of("renderMode", mode.name(), "signerName", "Test User",
                    "imageBase64", Base64.getEncoder().encodeToString(png.toByteArray())));
            JsonNode signature = assertOneValidSignature(signed(call("sign", params)));
            // The reported signer name comes from the certificate's CN, not from the appearance's
            // signerName; the mode name is the failure message.
            assertEquals("Test Signer", signature.get("signerName").asText(), mode.name());
        }
    }

    @Test
    void locksAndProtectsWithPassword() throws Exception {
        Map<String, Object> params = signParams(TestSupport.pdf(1),
                Map.of("type", "coordinates", "x", 50, "y", 50, "width", 200, "height", 60));
        params.put("lockAfterSigning", true);
        byte[] locked = signed(call("sign", params));
        assertOneValidSignature(locked);
        // Locking must add a /Perms dictionary to the catalog.
        assertNotNull(new PdfReader(locked).getCatalog().getAsDict(PdfName.PERMS));

        // params keeps lockAfterSigning from above, so this request both locks and encrypts.
        params.put("usePassword", true);
        params.put("password", "open-me");
        byte[] protectedPdf = signed(call("sign", params));
        // Opening without the password must fail.
        assertThrows(BadPasswordException.class, () -> new PdfReader(protectedPdf));
        AcroFields fields = new PdfReader(protectedPdf, "open-me".getBytes(StandardCharsets.UTF_8)).getAcroFields();
        assertTrue(fields.verifySignature(fields.getSignedFieldNames().getFirst()).verify());

        // placements that read the PDF before signing it: every page, and a text search
        for (Map<String, Object> placement : List.<Map<String, Object>>of(Map.of("type", "text", "searchText", "Signature:"),
                Map.of("type", "coordinates", "pages", List.of(), "x", 50, "y", 50, "width", 200, "height", 60))) {
            // A text search and an empty pages list, meaning every page, both read the PDF before
            // signing; the output must still be encrypted and open with the password.
            params.put("placement", placement);
            assertTrue(new PdfReader(signed(call("sign", params)), "open-me".getBytes(StandardCharsets.UTF_8))
                    .isEncrypted());
        }
    }
}
