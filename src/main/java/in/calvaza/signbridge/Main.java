package in.calvaza.signbridge;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.signbridge.handlers.CommandHandler;
import in.calvaza.signbridge.handlers.DebugCertHandler;
import in.calvaza.signbridge.handlers.EmbedLtvHandler;
import in.calvaza.signbridge.handlers.ForegroundHelper;
import in.calvaza.signbridge.handlers.FormCreateFieldsHandler;
import in.calvaza.signbridge.handlers.FormFillHandler;
import in.calvaza.signbridge.handlers.FormFlattenHandler;
import in.calvaza.signbridge.handlers.FormReadHandler;
import in.calvaza.signbridge.handlers.GetBlankFieldsHandler;
import in.calvaza.signbridge.handlers.ListCertificatesHandler;
import in.calvaza.signbridge.handlers.LoadCertificateHandler;
import in.calvaza.signbridge.handlers.PageCountHandler;
import in.calvaza.signbridge.handlers.PageInfoHandler;
import in.calvaza.signbridge.handlers.PingHandler;
import in.calvaza.signbridge.handlers.SignHandler;
import in.calvaza.signbridge.handlers.StampImageHandler;
import in.calvaza.signbridge.handlers.VerifyHandler;
import in.calvaza.signbridge.handlers.VerifyPinHandler;
import in.calvaza.signbridge.handlers.WatermarkHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SignBridge entry point — a thin JSON-RPC dispatcher over stdin/stdout.
 *
 * <p>Protocol: one JSON object per line on stdin, one JSON response per line
 * on stdout.
 *
 * <p>Request format:
 * <pre>{@code
 * {"command": "...", "params": {...}, "id": "uuid"}
 * }</pre>
 *
 * <p>Response format:
 * <pre>{@code
 * {"result": {...}, "ok": true, "id": "uuid"}
 * {"error": "message", "ok": false, "id": "uuid"}
 * }</pre>
 *
 * <p>To add a new command, implement {@link CommandHandler} in the
 * {@code in.calvaza.signbridge.handlers} package and register it in
 * {@link #HANDLERS}.
 */
public class Main {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, CommandHandler> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put("ping",               new PingHandler());
        HANDLERS.put("sign",               new SignHandler());
        HANDLERS.put("verify",             new VerifyHandler());
        HANDLERS.put("get_page_info",      new PageInfoHandler());
        HANDLERS.put("get_page_count",     new PageCountHandler());
        HANDLERS.put("watermark",          new WatermarkHandler());
        HANDLERS.put("form_read",          new FormReadHandler());
        HANDLERS.put("form_fill",          new FormFillHandler());
        HANDLERS.put("form_create_fields", new FormCreateFieldsHandler());
        HANDLERS.put("form_flatten",       new FormFlattenHandler());
        HANDLERS.put("load_certificate",   new LoadCertificateHandler());
        HANDLERS.put("embed_ltv",          new EmbedLtvHandler());
        HANDLERS.put("get_blank_fields",   new GetBlankFieldsHandler());
        HANDLERS.put("stamp_image",        new StampImageHandler());
        HANDLERS.put("list_certificates",  new ListCertificatesHandler());
        HANDLERS.put("verify_pin",         new VerifyPinHandler());
        HANDLERS.put("debug_certs",        new DebugCertHandler());
    }

    /**
     * Main loop: reads JSON requests from stdin, dispatches to handlers,
     * and writes JSON responses to stdout. Exits on EOF or "shutdown" command.
     */
    public static void main(String[] args) {
        Security.addProvider(new BouncyCastleProvider());
        ForegroundHelper.initialize();

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        PrintWriter writer = new PrintWriter(System.out, true, StandardCharsets.UTF_8);

        // Send ready signal
        writer.println(MAPPER.createObjectNode()
                .put("status", "ready")
                .put("version", "1.0.1")
                .toString());

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                String responseId = null;
                try {
                    JsonNode request = MAPPER.readTree(line);
                    responseId = request.has("id") ? request.get("id").asText() : null;
                    String command = request.has("command") ? request.get("command").asText() : "";
                    JsonNode params = request.has("params") ? request.get("params") : MAPPER.createObjectNode();

                    if ("shutdown".equals(command)) {
                        writer.println(successResponse(responseId, MAPPER.createObjectNode()
                                .put("message", "shutting down")));
                        return;
                    }

                    CommandHandler handler = HANDLERS.get(command);
                    if (handler != null) {
                        JsonNode result = handler.handle(params, MAPPER);
                        writer.println(successResponse(responseId, result));
                    } else {
                        writer.println(errorResponse(responseId, "Unknown command: " + command));
                    }
                } catch (Exception e) {
                    writer.println(errorResponse(responseId, e.getClass().getSimpleName() + ": " + e.getMessage()));
                }
            }
        } catch (Exception e) {
            // Fatal — stdin closed or broken
        }
    }

    /**
     * Builds a success response JSON string.
     *
     * @param id     request correlation ID (may be null)
     * @param result result payload
     * @return JSON response line
     */
    private static String successResponse(String id, JsonNode result) {
        ObjectNode resp = MAPPER.createObjectNode();
        if (id != null) resp.put("id", id);
        resp.put("ok", true);
        resp.set("result", result);
        return resp.toString();
    }

    /**
     * Builds an error response JSON string.
     *
     * @param id    request correlation ID (may be null)
     * @param error error message
     * @return JSON response line
     */
    private static String errorResponse(String id, String error) {
        ObjectNode resp = MAPPER.createObjectNode();
        if (id != null) resp.put("id", id);
        resp.put("ok", false);
        resp.put("error", error);
        return resp.toString();
    }
}
