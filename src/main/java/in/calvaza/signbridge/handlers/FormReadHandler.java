/*
 * Opens the request's PDF read-only and lists every AcroForm field by name, with its type code
 * mapped to a short word and its current value from getField. The reader is closed by
 * try-with-resources after the response is built.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.PdfReader;

/**
 * Handles the "form_read" command.
 *
 * <p>Expected params:
 * <pre>{@code
 * {
 *   "pdfBase64": "base64-encoded PDF"
 * }
 * }</pre>
 *
 * <p>Result: {@code fields}: [{@code name}, {@code type} (text, checkbox, radio,
 * list, combo, signature, button), {@code value}].
 */
public class FormReadHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        try (PdfReader reader = new PdfReader(FileUtil.readPdfBytes(params))) {
            AcroFields form = reader.getAcroFields();
            ObjectNode resp = mapper.createObjectNode();
            ArrayNode fields = resp.putArray("fields");
            for (String name : form.getAllFields().keySet()) {
                // Any other type code maps to null, and put with a null String writes a JSON null,
                // so every entry still has a type key.
                String type = switch (form.getFieldType(name)) {
                    case AcroFields.FIELD_TYPE_TEXT -> "text";
                    case AcroFields.FIELD_TYPE_CHECKBOX -> "checkbox";
                    case AcroFields.FIELD_TYPE_RADIOBUTTON -> "radio";
                    case AcroFields.FIELD_TYPE_LIST -> "list";
                    case AcroFields.FIELD_TYPE_COMBO -> "combo";
                    case AcroFields.FIELD_TYPE_SIGNATURE -> "signature";
                    case AcroFields.FIELD_TYPE_PUSHBUTTON -> "button";
                    default -> null;
                };
                fields.addObject().put("name", name).put("type", type).put("value", form.getField(name));
            }
            // The response holds only copied strings, so it stays valid after the reader closes on
            // return.
            return resp;
        }
    }
}
