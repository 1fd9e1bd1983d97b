/*
 * Signs a PDF for the "sign" command: the PDF bytes come in through FileUtil, and the key and
 * certificate chain come from either the Windows store (by thumbprint) or a PKCS#12 file.
 * buildSigningParameters then overlays the JSON options on those credentials. buildAppearance and
 * buildPlacement parse their nested objects, PdfSigner produces the signed bytes, and FileUtil
 * returns them as a path or as base64, alongside the signature count and warnings. Credentials
 * must be loaded first, because the overlay copies from them. Every exception propagates, so
 * Main's dispatch loop turns it into an error response.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.model.DigestAlgorithm;
import in.calvaza.pdfsignkit.model.RenderMode;
import in.calvaza.pdfsignkit.model.SignatureAppearance;
import in.calvaza.pdfsignkit.model.SignaturePlacement;
import in.calvaza.pdfsignkit.model.SignatureResult;
import in.calvaza.pdfsignkit.model.SignerNameDisplay;
import in.calvaza.pdfsignkit.model.SigningParameters;
import in.calvaza.pdfsignkit.model.TextSearchPosition;
import in.calvaza.pdfsignkit.sign.CertificateUtils;
import in.calvaza.pdfsignkit.sign.PdfSigner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Handles the "sign" command.
 *
 * <p>Expected params:
 * <pre>{@code
 * {
 *   "pdfBase64": "base64-encoded PDF",
 *   "certPath": "/path/to/cert.p12",
 *   "certPassword": "password",
 *   "reason": "Approval",
 *   "location": "Mumbai",
 *   "lockAfterSigning": true,
 *   "appearance": {
 *     "renderMode": "DESCRIPTION",
 *     "signerName": "Test User",
 *     "showTimestamp": true,
 *     "imageBase64": "optional PNG base64"
 *   },
 *   "placement": {
 *     "type": "coordinates",
 *     "pages": [1],
 *     "x": 50, "y": 700, "width": 200, "height": 60
 *   }
 * }
 * }</pre>
 */
public class SignHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        // 1. Read PDF bytes (base64 or file path)
        byte[] pdfBytes = FileUtil.readPdfBytes(params);

        // 2. Load signing parameters
        SigningParameters baseParams;
        // A thumbprint wins when both sources are present; an empty thumbprint string counts as
        // absent and falls through to certPath.
        if (params.has("certificateThumbprint")
                && !params.get("certificateThumbprint").asText().isEmpty()) {
            // Thumbprint given: load from the Windows Certificate Store
            String thumbprint = params.get("certificateThumbprint").asText();
            baseParams = loadFromWindowsStore(thumbprint);
        } else if (params.has("certPath")) {
            String certPath = params.get("certPath").asText();
            // A missing password becomes an empty char array rather than null.
            String certPass = params.has("certPassword") ? params.get("certPassword").asText() : "";
            baseParams = CertificateUtils.loadFromPkcs12(Path.of(certPath), certPass.toCharArray());
        } else {
            throw new IllegalArgumentException("Either certificateThumbprint or certPath must be provided");
        }

        // Rebuild the loaded credentials into a fresh SigningParameters,
        // overlaying the JSON-level options.
        SigningParameters signingParams = buildSigningParameters(params, baseParams);

        // 3. Build appearance
        SignatureAppearance appearance = buildAppearance(params.get("appearance"));

        // Diagnostics go to stderr because stdout carries the line-per-response JSON protocol that
        // Main writes, and extra text there would break the client's parsing.
        System.err.println("[SignHandler] Signing with provider=" + signingParams.providerName()
                + " keyType=" + (signingParams.privateKey() != null ? signingParams.privateKey().getClass().getName() : "null")
                + " chainLength=" + (signingParams.certificateChain() != null ? signingParams.certificateChain().length : 0));
        ForegroundHelper.bringToForeground();
        // 4. Sign
        PdfSigner signer = new PdfSigner();
        // These are declared outside the try so they stay in scope after it; the catch always
        // rethrows, so the compiler treats both as assigned.
        SignaturePlacement placement;
        SignatureResult result;
        try {
            // Placement parsing sits inside the try, so a bad placement object is logged with its
            // causes just like a signing failure.
            placement = buildPlacement(params.get("placement"));
            result    = signer.sign(pdfBytes, signingParams, appearance, placement);
        } catch (Exception e) {
            System.err.println("[SignHandler] PdfSigner.sign() FAILED: " + e.getClass().getName() + ": " + e.getMessage());
            // Walks the whole cause chain because wrapped library exceptions often carry the
            // useful message only on an inner cause.
            Throwable cause = e.getCause();
            while (cause != null) {
                System.err.println("[SignHandler]   caused by: " + cause.getClass().getName() + ": " + cause.getMessage());
                cause = cause.getCause();
            }
            // Rethrows the original exception, so Main still reports its simple class name and
            // message to the client.
            throw e;
        }

        // 5. Build response
        ObjectNode resp = mapper.createObjectNode();
        // The same returned string is stored under outputPath when the request named one and under
        // pdfBase64 otherwise, so the key follows that parameter.
        String outputPathResult = FileUtil.writePdfBytes(result.pdfBytes(), params);
        if (params.has("outputPath")) {
            resp.put("outputPath", outputPathResult);
        } else {
            resp.put("pdfBase64", outputPathResult);
        }
        resp.put("signatureCount", result.signatureCount());
        // The warnings array is always present in the response and is empty when the signer
        // reported no warnings.
        ArrayNode warnings = mapper.createArrayNode();
        for (String w : result.warnings()) warnings.add(w);
        resp.set("warnings", warnings);
        return resp;
    }

    /**
     * Builds a fresh {@link SigningParameters} from the loaded base credentials,
     * overlaying any JSON-level options (reason, location, digest algorithm, etc.).
     */
    private SigningParameters buildSigningParameters(JsonNode params, SigningParameters base) {
        // Only the key and chain are copied unconditionally; every other base value is copied only
        // when set, so builder defaults apply otherwise.
        SigningParameters.Builder builder = SigningParameters.builder()
                .privateKey(base.privateKey())
                .certificateChain(base.certificateChain());

        if (base.providerName() != null && !base.providerName().isBlank()) {
            builder.providerName(base.providerName());
        }
        if (base.reason() != null && !base.reason().isBlank()) {
            builder.reason(base.reason());
        }
        if (base.location() != null && !base.location().isBlank()) {
            builder.location(base.location());
        }
        if (base.contactInfo() != null && !base.contactInfo().isBlank()) {
            builder.contactInfo(base.contactInfo());
        }
        // This flag can only be switched on: a base value of true survives a JSON value of false,
        // because neither branch ever sets false.
        if (base.lockAfterSigning()) {
            builder.lockAfterSigning(true);
        }
        if (base.userPassword() != null && !base.userPassword().isBlank()) {
            builder.userPassword(base.userPassword());
        }
        if (base.digestAlgorithm() != null) {
            builder.digestAlgorithm(base.digestAlgorithm());
        }

        // JSON-level overrides (take precedence over base values)
        if (params.has("digestAlgorithm") && !params.get("digestAlgorithm").asText().isBlank()) {
            // Normalises the name before the enum lookup, e.g. "sha-256" becomes "SHA_256". A name
            // with no matching constant makes valueOf throw IllegalArgumentException.
            builder.digestAlgorithm(
                    DigestAlgorithm.valueOf(params.get("digestAlgorithm").asText()
                            .replace("-", "_").toUpperCase()));
        }
        // Any reason or location key present in JSON replaces the base value, even an empty
        // string.
        if (params.has("reason")) {
            builder.reason(params.get("reason").asText());
        }
        if (params.has("location")) {
            builder.location(params.get("location").asText());
        }
        if (params.has("lockAfterSigning") && params.get("lockAfterSigning").asBoolean()) {
            builder.lockAfterSigning(true);
        }
        // A user password is applied only when usePassword is true and a non-empty password is
        // supplied; either one alone has no effect.
        if (params.has("usePassword") && params.get("usePassword").asBoolean()
                && params.has("password") && !params.get("password").asText().isEmpty()) {
            builder.userPassword(params.get("password").asText());
        }

        return builder.build();
    }

    /**
     * Builds a {@link SignatureAppearance} from JSON params, or returns null
     * when no appearance is given.
     */
    private SignatureAppearance buildAppearance(JsonNode params) throws Exception {
        // With no appearance object, null is returned and passed unchanged to PdfSigner.
        if (params == null || params.isNull()) return null;

        SignatureAppearance.Builder builder = SignatureAppearance.builder();
        // A blank mode keeps the builder default DESCRIPTION. Hyphens map to underscores, so
        // "name-and-description" becomes NAME_AND_DESCRIPTION.
        if (params.has("renderMode") && !params.get("renderMode").asText().isBlank()) {
            builder.renderMode(RenderMode.valueOf(
                    params.get("renderMode").asText().replace('-', '_').toUpperCase()));
        }
        if (params.has("signerName")) {
            builder.signerName(params.get("signerName").asText());
        }
        if (params.has("signerNameDisplay") && !params.get("signerNameDisplay").asText().isBlank()) {
            builder.signerNameDisplay(SignerNameDisplay.valueOf(
                    params.get("signerNameDisplay").asText().replace('-', '_').toUpperCase()));
        }
        if (params.has("showTimestamp")) {
            builder.showTimestamp(params.get("showTimestamp").asBoolean());
        }
        if (params.has("showValidityIcon")) {
            builder.showValidityIcon(params.get("showValidityIcon").asBoolean());
        }
        if (params.has("additionalText")) {
            builder.additionalText(params.get("additionalText").asText());
        }
        if (params.has("imageBase64") && !params.get("imageBase64").asText().isBlank()) {
            builder.imageBytes(Base64.getDecoder().decode(params.get("imageBase64").asText()));
        }
        // When both image sources are given, imagePath is applied second, so the file bytes
        // replace the decoded base64 bytes.
        if (params.has("imagePath") && !params.get("imagePath").asText().isBlank()) {
            builder.imageBytes(FileUtil.readFileBytes(params.get("imagePath").asText()));
        }
        if (params.has("imageToTextRatio")) {
            builder.imageToTextRatio((float) params.get("imageToTextRatio").asDouble());
        }
        // build() rejects a null render mode and a negative font size; layer2FontSize is never set
        // here, so it stays at its default of 0.
        return builder.build();
    }

    /**
     * Builds a {@link SignaturePlacement} from JSON params.
     */
    private SignaturePlacement buildPlacement(JsonNode params) {
        if (params == null || params.isNull()) {
            throw new IllegalArgumentException("placement is required");
        }

        String type = params.get("type").asText();
        return switch (type) {
            case "coordinates" -> {
                // Multi-position mode: "positions" array [{page, x, y, width, height}, ...]
                // Takes priority over the single-position "pages"/"x"/"y" form.
                if (params.has("positions") && params.get("positions").isArray()
                        && !params.get("positions").isEmpty()) {
                    // Uses path() so a missing key yields its default: page 1, x 50, y 700, width
                    // 200, height 60. For example, {"page":2} alone gives a 200x60 box at (50,700)
                    // on page 2.
                    List<SignaturePlacement.PositionListPlacement.Position> positions = new ArrayList<>();
                    for (JsonNode pos : params.get("positions")) {
                        positions.add(new SignaturePlacement.PositionListPlacement.Position(
                                pos.path("page").asInt(1),
                                (float) pos.path("x").asDouble(50),
                                (float) pos.path("y").asDouble(700),
                                (float) pos.path("width").asDouble(200),
                                (float) pos.path("height").asDouble(60)));
                    }
                    // Goes to stderr, like the other diagnostics, to keep stdout clean for the
                    // JSON responses.
                    System.err.println("[SignHandler] Custom positions: " + positions.size() + " widget(s)");
                    yield new SignaturePlacement.PositionListPlacement(positions);
                }
                // Single-box form: one rectangle applied to every page that readPages returns.
                yield new SignaturePlacement.CoordinatePlacement(
                        readPages(params),
                        (float) params.get("x").asDouble(),
                        (float) params.get("y").asDouble(),
                        (float) params.get("width").asDouble(),
                        (float) params.get("height").asDouble());
            }
            case "text" -> {
                // Defaults when a key is absent: position BELOW, gap 5, offsetX 0, width 200,
                // height 60. The position name is normalised like the other enums, so "top-left"
                // would be looked up as "TOP_LEFT".
                yield new SignaturePlacement.TextPlacement(
                        params.get("searchText").asText(),
                        readPages(params),
                        params.has("position")
                                ? TextSearchPosition.valueOf(
                                params.get("position").asText().replace('-', '_').toUpperCase())
                                : TextSearchPosition.BELOW,
                        params.has("gap") ? (float) params.get("gap").asDouble() : 5f,
                        params.has("offsetX") ? (float) params.get("offsetX").asDouble() : 0f,
                        params.has("width") ? (float) params.get("width").asDouble() : 200f,
                        params.has("height") ? (float) params.get("height").asDouble() : 60f);
            }
            case "field" -> {
                // The widget goes into an existing field identified only by its name.
                yield new SignaturePlacement.FieldPlacement(
                        params.get("fieldName").asText());
            }
            // Type matching is exact and case-sensitive, so "Text" lands here and throws.
            default -> throw new IllegalArgumentException("Unknown placement type: " + type);
        };
    }

    /** Reads page list from JSON: "pages" array or "page" integer. */
    private List<Integer> readPages(JsonNode params) {
        // A "pages" array takes precedence over a single "page"; with neither, page 1 is used. For
        // example, {"page":3} yields [3], and {"pages":[1,4],"page":3} yields [1,4].
        List<Integer> pages = new ArrayList<>();
        if (params.has("pages")) {
            for (JsonNode p : params.get("pages")) {
                pages.add(p.asInt());
            }
        } else if (params.has("page")) {
            pages.add(params.get("page").asInt());
        } else {
            pages.add(1);
        }
        return pages;
    }

    /**
     * Loads credentials from the Windows Certificate Store using the thumbprint
     * via {@link WindowsMyHelper}, for signing with the SunMSCAPI provider.
     */
    private SigningParameters loadFromWindowsStore(String thumbprint) throws Exception {
        // Only the key, the chain and the provider name are set here. Reason, location and the
        // other options are added afterwards by buildSigningParameters from the JSON.
        WindowsMyHelper.WindowsCredentials creds = WindowsMyHelper.getCredentials(thumbprint);
        System.err.println("[SignHandler] Key obtained via SunMSCAPI, key type=" + creds.privateKey().getClass().getName());
        // The provider name SunMSCAPI is carried into the final parameters because
        // buildSigningParameters copies any non-blank provider name.
        return SigningParameters.builder()
                .privateKey(creds.privateKey())
                .certificateChain(creds.chain())
                .providerName("SunMSCAPI")
                .build();
    }
}
