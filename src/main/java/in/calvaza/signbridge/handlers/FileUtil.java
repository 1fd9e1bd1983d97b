package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Reads and writes the PDFs and files that requests name.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Reads the input PDF from {@code pdfBase64} or {@code pdfPath}.
     *
     * @throws IllegalArgumentException when neither is given
     */
    public static byte[] readPdfBytes(JsonNode params) throws IOException {
        if (params.hasNonNull("pdfBase64") && !params.get("pdfBase64").asText().isBlank()) {
            return Base64.getDecoder().decode(params.get("pdfBase64").asText());
        }
        if (params.hasNonNull("pdfPath") && !params.get("pdfPath").asText().isBlank()) {
            return readFileBytes(params.get("pdfPath").asText());
        }
        throw new IllegalArgumentException("Either pdfBase64 or pdfPath must be provided");
    }

    /**
     * Writes the output PDF to {@code outputPath} when given and returns that path;
     * otherwise returns the PDF as base64.
     */
    public static String writePdfBytes(byte[] pdfBytes, JsonNode params) throws IOException {
        if (params.has("outputPath")) {
            Path out = Path.of(params.get("outputPath").asText());
            Files.write(out, pdfBytes);
            return out.toString();
        }
        return Base64.getEncoder().encodeToString(pdfBytes);
    }

    /** Reads a whole file. */
    public static byte[] readFileBytes(String path) throws IOException {
        return Files.readAllBytes(Path.of(path));
    }
}
