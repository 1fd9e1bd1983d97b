/*
 * Signs PDF bytes with a detached PKCS#7 signature using OpenPDF and Bouncy Castle, and returns
 * the signed bytes in a SignatureResult. Each public entry point first validates its input. It
 * then encrypts the PDF with the user password if one is set and the PDF is still plain, and
 * dispatches on the placement type. The coordinate, text and position-list routines turn their
 * input into top-left boxes. A single box goes to signInternal; several boxes go to
 * signInternalMultiWidget, which first adds one signature field with a widget per box and then
 * signs that field once. Both engines reserve a fixed Contents placeholder, hash the byte ranges
 * around it, build the PKCS#7 with an optional TSA token, and zero-pad it into the placeholder.
 * signWithLtv passes a TSA client through the same path and then hands the result to LtvEmbedder.
 */
package in.calvaza.pdfsignkit.sign;

import in.calvaza.pdfsignkit.exception.SigningException;
import in.calvaza.pdfsignkit.model.DigestAlgorithm;
import in.calvaza.pdfsignkit.model.RenderMode;
import in.calvaza.pdfsignkit.model.SignatureAppearance;
import in.calvaza.pdfsignkit.model.SignaturePlacement;
import in.calvaza.pdfsignkit.model.SignatureResult;
import in.calvaza.pdfsignkit.model.SignerNameDisplay;
import in.calvaza.pdfsignkit.model.SigningParameters;
import in.calvaza.pdfsignkit.model.TextLocation;
import in.calvaza.pdfsignkit.model.TextSearchPosition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.openpdf.text.DocumentException;
import org.openpdf.text.Element;
import org.openpdf.text.Font;
import org.openpdf.text.Image;
import org.openpdf.text.Phrase;
import org.openpdf.text.Rectangle;
import org.openpdf.text.exceptions.BadPasswordException;
import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.BaseFont;
import org.openpdf.text.pdf.ColumnText;
import org.openpdf.text.pdf.PdfAnnotation;
import org.openpdf.text.pdf.PdfDate;
import org.openpdf.text.pdf.PdfDictionary;
import org.openpdf.text.pdf.PdfFormField;
import org.openpdf.text.pdf.PdfName;
import org.openpdf.text.pdf.PdfPKCS7;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfSignature;
import org.openpdf.text.pdf.PdfSignatureAppearance;
import org.openpdf.text.pdf.PdfStamper;
import org.openpdf.text.pdf.PdfString;
import org.openpdf.text.pdf.PdfTemplate;
import org.openpdf.text.pdf.PdfWriter;
import org.openpdf.text.pdf.TSAClient;
import org.openpdf.text.pdf.TSAClientBouncyCastle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Digitally signs PDF documents.
 */
public class PdfSigner {

    private static final Logger LOG = LoggerFactory.getLogger(PdfSigner.class);

    /**
     * Number of raw bytes reserved for the encoded PKCS#7. The Contents entry holds it as hex, so
     * the placeholder reserved in preClose is 15000 * 2 + 2 = 30002 characters: two hex digits per
     * byte plus the two string delimiters.
     */
    private static final int SIGNATURE_CONTENT_SIZE = 15000;

    static {
        // Registers Bouncy Castle only when no provider named "BC" is present, so loading this
        // class again, or after other code has registered it, does not add a second copy.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    // ---- Public API ----

    /**
     * Signs a PDF document with the specified parameters, appearance, and placement.
     *
     * @param pdfBytes   the input PDF document bytes
     * @param params     the signing parameters (key, certificate chain, etc.)
     * @param appearance the visual appearance of the signature
     * @param placement  how to position the signature on the document
     * @return the signing result containing the signed PDF
     */
    public SignatureResult sign(byte[] pdfBytes, SigningParameters params,
                                SignatureAppearance appearance, SignaturePlacement placement) {
        // A null TSA client means no timestamp token is requested, so the PKCS#7 carries only the
        // local signing time.
        return signWithOptionalTsa(pdfBytes, params, appearance, placement, null);
    }

    private SignatureResult signWithOptionalTsa(byte[] pdfBytes, SigningParameters params,
                                                SignatureAppearance appearance, SignaturePlacement placement,
                                                TSAClient tsaClient) {
        // These argument checks throw IllegalArgumentException outside the try below, so callers
        // see them unwrapped. A null appearance is replaced by the default, while a null placement
        // is rejected.
        validateInputs(pdfBytes, params);

        if (appearance == null) {
            appearance = SignatureAppearance.defaultAppearance();
        }

        if (placement == null) {
            throw new IllegalArgumentException("Signature placement must not be null");
        }

        // Runs before dispatch so every routine below reads bytes that are already encrypted when
        // a user password is set. Each of them opens the PDF through openReaderForSigning with
        // that same password.
        pdfBytes = ensurePasswordProtectionBeforeSigning(pdfBytes, params);

        try {
            // The switch expression has no default branch, so the compiler accepts it only because
            // these four record patterns cover every permitted SignaturePlacement subtype. Adding
            // a new subtype makes this line fail to compile until a case is added here.
            return switch (placement) {
                case SignaturePlacement.CoordinatePlacement cp -> signAtCoordinates(pdfBytes, params, appearance, cp, tsaClient);
                case SignaturePlacement.TextPlacement tp -> signAtText(pdfBytes, params, appearance, tp, tsaClient);
                case SignaturePlacement.FieldPlacement fp -> signFieldInternal(pdfBytes, params, appearance, fp.fieldName(), tsaClient);
                case SignaturePlacement.PositionListPlacement plp -> signAtPositionList(pdfBytes, params, appearance, plp, tsaClient);
            };
        } catch (SigningException e) {
            // A SigningException is rethrown as is, so specific messages such as "Text not found"
            // reach the caller. Any other exception is wrapped once with a generic message.
            throw e;
        } catch (Exception e) {
            throw new SigningException("Failed to sign PDF document", e);
        }
    }

    /**
     * Signs a PDF with a timestamp from the given TSA and then embeds LTV data.
     * <p>
     * When {@code userPassword} is set in {@link SigningParameters}, the password is
     * forwarded to {@link LtvEmbedder} so that encrypted PDFs can be opened.
     *
     * @param pdfBytes   the input PDF document bytes
     * @param params     the signing parameters
     * @param appearance the visual appearance of the signature
     * @param placement  how to position the signature on the document
     * @param tsaUrl     the Time Stamp Authority URL (required for LTV)
     * @return the signing result containing the signed PDF with LTV data
     */
    public SignatureResult signWithLtv(byte[] pdfBytes, SigningParameters params,
                                       SignatureAppearance appearance, SignaturePlacement placement,
                                       String tsaUrl) {
        validateInputs(pdfBytes, params);

        if (tsaUrl == null || tsaUrl.isBlank()) {
            throw new IllegalArgumentException("TSA URL must not be null or blank");
        }

        // The TSA client hashes with the same algorithm as the signature digest, and passing it in
        // makes getEncodedPKCS7 embed a timestamp token.
        TSAClientBouncyCastle tsaClient = createTsaClient(tsaUrl, params.digestAlgorithm());
        SignatureResult signed = signWithOptionalTsa(pdfBytes, params, appearance, placement, tsaClient);
        // LTV data is added to the already signed output, and the user password is passed along so
        // an encrypted result can be reopened. The signature count of the first result is carried
        // over unchanged.
        byte[] ltvPdf = new LtvEmbedder().embedLtvData(signed.pdfBytes(), params.userPassword(), null);
        return SignatureResult.success(ltvPdf, signed.signatureCount());
    }

    /**
     * Signs an existing blank signature field in the PDF.
     *
     * @param pdfBytes   the input PDF document bytes
     * @param params     the signing parameters
     * @param appearance the visual appearance
     * @param fieldName  the name of the existing signature field
     * @return the signing result
     */
    public SignatureResult signField(byte[] pdfBytes, SigningParameters params,
                                     SignatureAppearance appearance, String fieldName) {
        // signField duplicates the checks that signFieldInternal repeats. The inner copies matter
        // on the FieldPlacement path, where the field name arrives unchecked. This path never
        // requests a timestamp.
        validateInputs(pdfBytes, params);

        if (fieldName == null || fieldName.isBlank()) {
            throw new IllegalArgumentException("Field name must not be null or blank");
        }

        if (appearance == null) {
            appearance = SignatureAppearance.defaultAppearance();
        }

        pdfBytes = ensurePasswordProtectionBeforeSigning(pdfBytes, params);
        return signFieldInternal(pdfBytes, params, appearance, fieldName, null);
    }

    private SignatureResult signFieldInternal(byte[] pdfBytes, SigningParameters params,
                                              SignatureAppearance appearance, String fieldName,
                                              TSAClient tsaClient) {
        validateInputs(pdfBytes, params);

        if (fieldName == null || fieldName.isBlank()) {
            throw new IllegalArgumentException("Field name must not be null or blank");
        }

        if (appearance == null) {
            appearance = SignatureAppearance.defaultAppearance();
        }

        try {
            // A null position with a field name makes signInternal take its existing-field branch.
            // That branch signs only a blank field and rejects unknown or already signed names.
            byte[] signed = signInternal(pdfBytes, params, appearance, null, fieldName, tsaClient);
            return SignatureResult.success(signed, 1);
        } catch (SigningException e) {
            throw e;
        } catch (Exception e) {
            throw new SigningException("Failed to sign field: " + fieldName, e);
        }
    }

    /**
     * Gets the list of blank signature fields in the PDF.
     *
     * @param pdfBytes the input PDF document bytes
     * @return list of blank signature field names
     */
    public List<String> getBlankSignatureFields(byte[] pdfBytes) {
        if (pdfBytes == null || pdfBytes.length == 0) {
            throw new IllegalArgumentException("PDF bytes must not be null or empty");
        }

        try {
            // The reader is opened without a password, and only field names are read.
            PdfReader reader = new PdfReader(pdfBytes);
            List<String> names = reader.getAcroFields().getFieldNamesWithBlankSignatures();
            reader.close();
            // A null result from OpenPDF becomes an empty list. Otherwise List.copyOf gives the
            // caller an unmodifiable snapshot.
            return names == null ? List.of() : List.copyOf(names);
        } catch (IOException e) {
            throw new SigningException("Failed to read PDF signature fields", e);
        }
    }

    // ---- Position list signing ----

    private SignatureResult signAtPositionList(byte[] pdfBytes, SigningParameters params,
                                               SignatureAppearance appearance,
                                               SignaturePlacement.PositionListPlacement plp,
                                               TSAClient tsaClient) {
        // An empty list fails with SigningException rather than IllegalArgumentException, because
        // this runs inside the dispatch and is passed through unwrapped.
        if (plp.positions().isEmpty()) {
            throw new SigningException("Position list must not be empty");
        }

        if (plp.positions().size() == 1) {
            // Single position — delegate to coordinate-based signing
            var pos = plp.positions().getFirst();
            try {
                // Here every exception is caught, including SigningException from signInternal, so
                // even a size-overflow failure surfaces wrapped as "Failed to sign on page N".
                byte[] signed = signInternal(pdfBytes, params, appearance,
                        new VisiblePosition(pos.page(), pos.x(), pos.y(), pos.width(), pos.height()),
                        null, tsaClient);
                return SignatureResult.success(signed, 1);
            } catch (Exception e) {
                throw new SigningException("Failed to sign on page " + pos.page(), e);
            }
        }

        // Multiple positions — batch sign all at once
        try {
            // Converts the caller's entries into the internal top-left VisiblePosition records,
            // each keeping its own page and box size.
            var positions = new ArrayList<VisiblePosition>(plp.positions().size());
            for (var pos : plp.positions()) {
                positions.add(new VisiblePosition(pos.page(), pos.x(), pos.y(),
                        pos.width(), pos.height()));
            }
            byte[] signed = signInternalMultiWidget(pdfBytes, params, appearance, positions, tsaClient);
            // The count is 1 even with many widgets, because all of them belong to one field and
            // one cryptographic signature.
            return SignatureResult.success(signed, 1);
        } catch (SigningException e) {
            throw e;
        } catch (Exception e) {
            throw new SigningException("Failed to sign with position list", e);
        }
    }

    // ---- Coordinate placement ----

    private SignatureResult signAtCoordinates(byte[] pdfBytes, SigningParameters params,
                                              SignatureAppearance appearance,
                                              SignaturePlacement.CoordinatePlacement cp,
                                              TSAClient tsaClient) {
        List<Integer> pages = cp.pages();
        // An empty page list means every page. For example, a 3-page document yields [1, 2, 3].
        // The reader uses the password because the bytes may have just been encrypted.
        if (pages.isEmpty()) {
            // Default: all pages
            try {
                PdfReader reader = openReaderForSigning(pdfBytes, params);
                int numPages = reader.getNumberOfPages();
                reader.close();
                pages = IntStream.rangeClosed(1, numPages).boxed().toList();
            } catch (IOException e) {
                throw new SigningException("Failed to read PDF page count", e);
            }
        }

        // The same x, y, width and height are reused on each page, so the box appears at the same
        // top-left offset on pages of any size.
        if (pages.size() == 1) {
            try {
                byte[] signed = signInternal(pdfBytes, params, appearance,
                        new VisiblePosition(pages.getFirst(), cp.x(), cp.y(), cp.width(), cp.height()),
                        null, tsaClient);
                return SignatureResult.success(signed, 1);
            } catch (Exception e) {
                throw new SigningException("Failed to sign on page " + pages.getFirst(), e);
            }
        }

        // Multiple pages — sign on all pages in a single batch
        try {
            var positions = new ArrayList<VisiblePosition>(pages.size());
            for (int page : pages) {
                positions.add(new VisiblePosition(page, cp.x(), cp.y(), cp.width(), cp.height()));
            }
            byte[] signed = signInternalMultiWidget(pdfBytes, params, appearance, positions, tsaClient);
            return SignatureResult.success(signed, 1);
        } catch (SigningException e) {
            throw e;
        } catch (Exception e) {
            throw new SigningException("Failed to sign on multiple pages", e);
        }
    }

    // ---- Text placement ----

    private SignatureResult signAtText(byte[] pdfBytes, SigningParameters params,
                                       SignatureAppearance appearance,
                                       SignaturePlacement.TextPlacement tp,
                                       TSAClient tsaClient) {
        try {
            // This reader serves only text search and the page count. It is closed before signing,
            // and the signing code reopens the bytes itself.
            PdfReader reader = openReaderForSigning(pdfBytes, params);
            List<Integer> pages = tp.pages().isEmpty()
                    ? IntStream.rangeClosed(1, reader.getNumberOfPages()).boxed().toList()
                    : tp.pages();

            var positions = new ArrayList<VisiblePosition>();
            for (int page : pages) {
                // Find the text position (bottom-most if multiple matches)
                List<TextLocation> locations = TextLocator.findText(reader, tp.searchText(), page);
                if (locations.isEmpty()) continue;

                // The match with the largest y is taken. The code treats that y as top-left, like
                // VisiblePosition, so this is the lowest occurrence on the page.
                TextLocation loc = locations.stream()
                        .max(Comparator.comparing(TextLocation::y))
                        .orElse(null);
                if (loc == null) continue;

                // For a match at (100, 500) with gap 5 and height 40, ABOVE gives sigY = 500 - 5 -
                // 40 = 455, so the box spans 455 to 495 and ends 5 units above the text. Any other
                // position gives sigY = 505, so the box starts 5 units below it. The x offset is
                // added in both cases.
                float sigX = loc.x() + tp.offsetX();
                float sigY;
                if (tp.position() == TextSearchPosition.ABOVE) {
                    sigY = loc.y() - tp.gap() - tp.height();
                } else {
                    sigY = loc.y() + tp.gap();
                }

                positions.add(new VisiblePosition(page, sigX, sigY, tp.width(), tp.height()));
            }
            reader.close();

            if (positions.isEmpty()) {
                throw new SigningException("Text not found on any of the specified pages: " + tp.searchText());
            }

            // One found page signs a single widget directly, and several pages share one
            // multi-widget signature, matching the coordinate routine.
            if (positions.size() == 1) {
                byte[] signed = signInternal(pdfBytes, params, appearance, positions.getFirst(), null, tsaClient);
                return SignatureResult.success(signed, 1);
            }

            // Multiple pages — sign on all pages in a single batch
            byte[] signed = signInternalMultiWidget(pdfBytes, params, appearance, positions, tsaClient);
            return SignatureResult.success(signed, 1);

        } catch (SigningException e) {
            throw e;
        } catch (Exception e) {
            throw new SigningException("Failed to sign at text location", e);
        }
    }

    // ---- Core signing engine ----

    private byte[] signInternal(byte[] pdfBytes, SigningParameters params,
                                SignatureAppearance appearance, VisiblePosition position,
                                String fieldName, TSAClient tsaClient) throws Exception {

        // Opened with the user password when one is set, since the input may have been encrypted
        // earlier in the call.
        PdfReader reader = openReaderForSigning(pdfBytes, params);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The final true asks for append mode, so the signature is written as an incremental
        // update after the existing bytes instead of rewriting the file.
        PdfStamper stamper = PdfStamper.createSignature(reader, output, null, null, true);

        PdfSignatureAppearance sigApp = stamper.getSignatureAppearance();

        // Set signing parameters
        Calendar signingTime = Calendar.getInstance();
        sigApp.setSignDate(signingTime);

        // The chain must be non-empty with an X.509 signer certificate first. chain[0] is cast and
        // read below, and a different type fails with ClassCastException that the callers wrap.
        Certificate[] chain = params.certificateChain();
        sigApp.setCrypto(params.privateKey(), chain, null, PdfName.ADOBE_PPKLITE);

        if (params.reason() != null) {
            sigApp.setReason(params.reason());
        }
        if (params.location() != null) {
            sigApp.setLocation(params.location());
        }

        // Build display text
        String displayText = buildDisplayText(params, appearance, chain, signingTime);

        // Build the signature dictionary manually
        PdfSignature sigDic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        sigDic.setDate(new PdfDate(signingTime));
        String signerCn = CertificateUtils.extractCommonName((X509Certificate) chain[0]);
        sigDic.setName(signerCn);
        if (params.location() != null) {
            sigDic.setLocation(params.location());
        }
        sigApp.setCryptoDictionary(sigDic);

        // Configure appearance layers
        sigApp.setAcro6Layers(!appearance.showValidityIcon());

        // The font is null only when both the bundled font and Helvetica fail, and then OpenPDF
        // keeps its own default layer-2 font.
        BaseFont font = loadSignatureFont();
        if (font != null) {
            sigApp.setLayer2Font(createSignatureFont(font, appearance.layer2FontSize()));
        }

        sigApp.setLayer2Text(displayText);

        // lockAfterSigning makes this a certification signature that allows no later changes,
        // rather than an approval signature.
        if (params.lockAfterSigning()) {
            sigApp.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
        }

        // Set up field or position
        if (fieldName != null) {
            AcroFields acroFields = reader.getAcroFields();
            List<String> blankFields = acroFields.getFieldNamesWithBlankSignatures();
            // Only a blank field can be signed. A name that is already signed gets its own message
            // so it is not reported as missing.
            if (blankFields != null && blankFields.contains(fieldName)) {
                sigApp.setVisibleSignature(fieldName);
            } else {
                List<String> signedFields = acroFields.getSignedFieldNames();
                if (signedFields != null && signedFields.contains(fieldName)) {
                    throw new SigningException("Signature field is already signed: " + fieldName);
                }
                throw new SigningException("Signature field not found: " + fieldName);
            }
        } else if (position != null) {
            // Convert from top-left coordinates (our API) to PDF bottom-left coordinates (OpenPDF)
            Rectangle pageSize = reader.getPageSize(position.page());
            int rotation = reader.getPageRotation(position.page());

            float pageHeight;
            if (rotation == 90 || rotation == 270) {
                pageHeight = pageSize.getWidth();
            } else {
                pageHeight = pageSize.getHeight();
            }

            // Convert: PDF y = pageHeight - our_y - our_height
            float pdfY = pageHeight - position.y();
            float llx = position.x();
            float lly = pdfY - position.height();
            float urx = position.x() + position.width();
            float ury = pdfY;

            var rect = new Rectangle(llx, lly, urx, ury);

            sigApp.setVisibleSignature(rect, position.page(), null);
        }
        // Must follow setVisibleSignature, because drawImageAndDescription reads sigApp.getRect(),
        // which holds the box or field rectangle only once one is set.
        configureAppearanceMode(sigApp, appearance);

        // Pre-close to prepare the hash
        Map<PdfName, Integer> exc = new HashMap<>();
        // Reserves the Contents placeholder as hex characters, 30002 for 15000 bytes. preClose
        // writes the file with this gap and fixes the byte ranges that exclude it.
        exc.put(PdfName.CONTENTS, SIGNATURE_CONTENT_SIZE * 2 + 2);
        sigApp.preClose(exc);

        // Compute PDF document digest (covers signed byte ranges)
        String digestAlg = params.digestAlgorithm().algorithmName();
        // The range stream yields every byte of the output except the Contents placeholder, so the
        // hash covers exactly what the signature must protect.
        MessageDigest md = MessageDigest.getInstance(digestAlg);
        try (InputStream rangeStream = sigApp.getRangeStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = rangeStream.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        byte[] hash = md.digest();

        // Generate PKCS7 directly
        // Provider null: the served PdfPKCS7 would also ask the key's provider (e.g. SunMSCAPI,
        // which has none) for the MessageDigest; the JCA still signs with the provider that holds the key.
        PdfPKCS7 pk7 = new PdfPKCS7(params.privateKey(), chain, null, digestAlg, null, false);
        // The authenticated attributes bind the document hash and signing time. Feeding them to
        // update makes the private key sign those attributes rather than the raw document bytes.
        byte[] authAttributes = pk7.getAuthenticatedAttributeBytes(hash, signingTime, null);
        pk7.update(authAttributes, 0, authAttributes.length);
        // When a TSA client is given, a timestamp token is fetched and embedded here, which
        // enlarges the encoding and counts toward the size limit below.
        byte[] encodedSig = pk7.getEncodedPKCS7(hash, signingTime, tsaClient, null);

        // An encoding above 15000 bytes cannot fit the reserved gap, for example with a long chain
        // or a large timestamp token. The method fails instead of writing a truncated signature.
        if (encodedSig.length > SIGNATURE_CONTENT_SIZE) {
            throw new SigningException("Signature size (" + encodedSig.length
                    + " bytes) exceeds reserved space (" + SIGNATURE_CONTENT_SIZE + " bytes)");
        }

        // Pad to reserved size
        byte[] paddedSig = new byte[SIGNATURE_CONTENT_SIZE];
        // Copying into a zero-filled array of exactly the reserved length makes the hex string
        // 30000 digits plus delimiters, matching the placeholder reserved at preClose. The
        // trailing zeros follow the DER data, so the signature parses correctly.
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

        // Close the stamper with the signature dictionary
        PdfDictionary dic2 = new PdfDictionary();
        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
        // Writes the padded signature into the placeholder and finishes the output stream. The
        // byte ranges hashed above are not changed.
        sigApp.close(dic2);

        return output.toByteArray();
    }

    /**
     * Signs with multiple visible signature widgets (one per position)
     * sharing a single cryptographic signature. A first incremental pass adds
     * a blank signature field with one widget per position; that field is then
     * signed, each widget showing the signature's appearance.
     */
    private byte[] signInternalMultiWidget(byte[] pdfBytes, SigningParameters params,
                                           SignatureAppearance appearance,
                                           List<VisiblePosition> positions,
                                           TSAClient tsaClient) throws Exception {

        // First pass: an incremental update that adds only the blank signature field. The crypto
        // pass below runs on its output.
        PdfReader fieldReader = openReaderForSigning(pdfBytes, params);
        // The name is chosen from the field names in the input, so the new field never takes over
        // an existing one.
        String fieldName = newSignatureFieldName(fieldReader.getAcroFields());
        ByteArrayOutputStream withField = new ByteArrayOutputStream();
        // The true flag keeps this pass in append mode, so earlier revisions and signatures stay
        // byte-for-byte intact.
        PdfStamper fieldStamper = new PdfStamper(fieldReader, withField, null, true);
        // A parent signature field whose kid widgets each carry one box. This lets a single
        // signature value cover several visible rectangles.
        PdfFormField sigField = PdfFormField.createSignature(fieldStamper.getWriter());
        sigField.setFieldName(fieldName);
        // The same top-left to bottom-left conversion as in signInternal, done per widget against
        // that widget's own page size and rotation.
        for (VisiblePosition pos : positions) {
            Rectangle pageSize = fieldReader.getPageSize(pos.page());
            int rotation = fieldReader.getPageRotation(pos.page());

            float pageHeight;
            if (rotation == 90 || rotation == 270) {
                pageHeight = pageSize.getWidth();
            } else {
                pageHeight = pageSize.getHeight();
            }

            float pdfY = pageHeight - pos.y();
            float llx = pos.x();
            float lly = pdfY - pos.height();
            float urx = pos.x() + pos.width();
            float ury = pdfY;

            PdfFormField widget = PdfFormField.createEmpty(fieldStamper.getWriter());
            widget.setWidget(new Rectangle(llx, lly, urx, ury), null);
            // FLAGS_PRINT makes each box appear when printing, and setPlaceInPage ties each kid
            // widget to its own page.
            widget.setFlags(PdfAnnotation.FLAGS_PRINT);
            widget.setPlaceInPage(pos.page());
            sigField.addKid(widget);
        }
        // The parent field is registered through the first position's page, and each kid widget
        // keeps the page set on it in the loop.
        fieldStamper.addAnnotation(sigField, positions.getFirst().page());
        fieldStamper.close();
        fieldReader.close();

        // Second pass: the output of the first pass is reopened, with the password when one is
        // set, and signed in append mode.
        PdfReader reader = openReaderForSigning(withField.toByteArray(), params);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PdfStamper stamper = PdfStamper.createSignature(reader, output, null, null, true);

        PdfSignatureAppearance sigApp = stamper.getSignatureAppearance();

        Calendar signingTime = Calendar.getInstance();
        sigApp.setSignDate(signingTime);

        Certificate[] chain = params.certificateChain();
        sigApp.setCrypto(params.privateKey(), chain, null, PdfName.ADOBE_PPKLITE);

        if (params.reason() != null) {
            sigApp.setReason(params.reason());
        }
        if (params.location() != null) {
            sigApp.setLocation(params.location());
        }

        String displayText = buildDisplayText(params, appearance, chain, signingTime);

        PdfSignature sigDic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        sigDic.setDate(new PdfDate(signingTime));
        String signerCn = CertificateUtils.extractCommonName((X509Certificate) chain[0]);
        sigDic.setName(signerCn);
        if (params.location() != null) {
            sigDic.setLocation(params.location());
        }
        sigApp.setCryptoDictionary(sigDic);

        sigApp.setAcro6Layers(!appearance.showValidityIcon());

        BaseFont font = loadSignatureFont();
        if (font != null) {
            sigApp.setLayer2Font(createSignatureFont(font, appearance.layer2FontSize()));
        }

        sigApp.setLayer2Text(displayText);

        if (params.lockAfterSigning()) {
            sigApp.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
        }

        // OpenPDF gives the field's first widget the appearance; the others get it here
        sigApp.setVisibleSignature(fieldName);
        // Runs before getAppearance below, so the shared template is built with the chosen render
        // mode and image.
        configureAppearanceMode(sigApp, appearance);
        // The field item lists the widgets in the order the kids were added, and widget 0 already
        // receives its appearance from OpenPDF.
        AcroFields.Item item = stamper.getAcroFields().getFieldItem(fieldName);
        PdfDictionary widgetAppearance = new PdfDictionary();
        // Every extra widget's normal appearance points to the same indirect template, so all
        // boxes show an identical drawing without copying the stream.
        widgetAppearance.put(PdfName.N, sigApp.getAppearance().getIndirectReference());
        for (int i = 1; i < item.size(); i++) {
            // markUsed is needed in append mode so the changed widget dictionaries are written
            // into this update. Without it the added AP entries would not reach the output.
            stamper.markUsed(item.getWidget(i));
            item.getWidget(i).put(PdfName.AP, widgetAppearance);
        }

        // Pre-close
        Map<PdfName, Integer> exc = new HashMap<>();
        // The same placeholder size, hashing and padding as in signInternal. The signature is
        // computed once and covers all widgets together.
        exc.put(PdfName.CONTENTS, SIGNATURE_CONTENT_SIZE * 2 + 2);
        sigApp.preClose(exc);

        String digestAlg = params.digestAlgorithm().algorithmName();
        MessageDigest md = MessageDigest.getInstance(digestAlg);
        try (InputStream rangeStream = sigApp.getRangeStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = rangeStream.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        byte[] hash = md.digest();

        // Provider null: the served PdfPKCS7 would also ask the key's provider (e.g. SunMSCAPI,
        // which has none) for the MessageDigest; the JCA still signs with the provider that holds the key.
        PdfPKCS7 pk7 = new PdfPKCS7(params.privateKey(), chain, null, digestAlg, null, false);
        byte[] authAttributes = pk7.getAuthenticatedAttributeBytes(hash, signingTime, null);
        pk7.update(authAttributes, 0, authAttributes.length);
        byte[] encodedSig = pk7.getEncodedPKCS7(hash, signingTime, tsaClient, null);

        if (encodedSig.length > SIGNATURE_CONTENT_SIZE) {
            throw new SigningException("Signature size (" + encodedSig.length
                    + " bytes) exceeds reserved space (" + SIGNATURE_CONTENT_SIZE + " bytes)");
        }

        byte[] paddedSig = new byte[SIGNATURE_CONTENT_SIZE];
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

        PdfDictionary dic2 = new PdfDictionary();
        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
        sigApp.close(dic2);

        return output.toByteArray();
    }

    private static String newSignatureFieldName(AcroFields fields) {
        // Probes Signature1, Signature2 and so on, and returns the first unused name. Existing
        // Signature1 and Signature2 give Signature3, and a lone Signature2 gives Signature1.
        int n = 1;
        while (fields.getFieldItem("Signature" + n) != null) {
            n++;
        }
        return "Signature" + n;
    }

    // ---- Appearance helpers ----

    /**
     * Draws layer 2 for IMAGE_AND_DESCRIPTION: the image in the left {@code ratio}
     * of the box, the description text in the rest.
     */
    private void drawImageAndDescription(PdfSignatureAppearance sigApp, Image image, float ratio)
            throws DocumentException {
        // The rectangle is the signature box, and the layer-2 drawing uses its own local origin at
        // (0, 0).
        Rectangle rect = sigApp.getRect();
        float margin = 2f;
        // For a box 200 wide with ratio 0.4, the image area is 80 wide. The image is scaled to fit
        // 76 by height minus 4 and centered in that area, and the text runs from x = 82 to 198.
        float imageWidth = rect.getWidth() * ratio;
        PdfTemplate layer = sigApp.getLayer(2);
        image.scaleToFit(imageWidth - 2 * margin, rect.getHeight() - 2 * margin);
        // The transform places the scaled image with its lower-left corner offset so it sits
        // centered both across the image area and up the box.
        layer.addImage(image, image.getScaledWidth(), 0, 0, image.getScaledHeight(),
                (imageWidth - image.getScaledWidth()) / 2, (rect.getHeight() - image.getScaledHeight()) / 2);
        Font font = sigApp.getLayer2Font() != null ? new Font(sigApp.getLayer2Font()) : new Font();
        Rectangle textRect = new Rectangle(imageWidth + margin, margin, rect.getWidth() - margin, rect.getHeight() - margin);
        // A font with a positive size keeps it. Otherwise fitText picks the largest size up to 12
        // that fits the text area.
        float size = font.getSize() > 0 ? font.getSize()
                : PdfSignatureAppearance.fitText(font, sigApp.getLayer2Text(),
                new Rectangle(textRect.getWidth(), textRect.getHeight()), 12, sigApp.getRunDirection());
        ColumnText text = new ColumnText(layer);
        text.setSimpleColumn(new Phrase(sigApp.getLayer2Text(), font), textRect.getLeft(), textRect.getBottom(),
                textRect.getRight(), textRect.getTop(), size, Element.ALIGN_LEFT);
        text.go();
    }

    private void configureAppearanceMode(PdfSignatureAppearance sigApp, SignatureAppearance appearance) {
        // A null image in IMAGE or IMAGE_AND_DESCRIPTION mode sets nothing, leaving OpenPDF's
        // default rendering.
        RenderMode mode = appearance.renderMode();
        byte[] imageBytes = appearance.imageBytes();
        try {
            switch (mode) {
                case DESCRIPTION -> sigApp.setRender(PdfSignatureAppearance.SignatureRenderDescription);
                case IMAGE -> {
                    if (imageBytes != null) {
                        sigApp.setRender(PdfSignatureAppearance.SignatureRenderGraphic);
                        // Graphic-only rendering forces Acrobat 6 layering on, which overrides the
                        // showValidityIcon choice made earlier.
                        sigApp.setSignatureGraphic(Image.getInstance(imageBytes));
                        sigApp.setAcro6Layers(true);
                    }
                }
                case IMAGE_AND_DESCRIPTION -> {
                    if (imageBytes != null) {
                        sigApp.setRender(PdfSignatureAppearance.SignatureRenderGraphicAndDescription);
                        sigApp.setSignatureGraphic(Image.getInstance(imageBytes));
                        // A second Image instance is decoded for the manual drawing, so the
                        // scaling in drawImageAndDescription does not change the graphic object
                        // set just above.
                        drawImageAndDescription(sigApp, Image.getInstance(imageBytes), appearance.imageToTextRatio());
                    }
                }
                case BACKGROUND_IMAGE_AND_DESCRIPTION -> {
                    sigApp.setRender(PdfSignatureAppearance.SignatureRenderDescription);
                    if (imageBytes != null) {
                        // The image becomes the background of a text-only appearance, drawn behind
                        // the description rather than beside it.
                        sigApp.setImage(Image.getInstance(imageBytes));
                        sigApp.setImageScale(-1);
                    }
                }
                case NAME_AND_DESCRIPTION -> sigApp.setRender(PdfSignatureAppearance.SignatureRenderNameAndDescription);
            }
        } catch (Exception e) {
            // Any failure here, such as unreadable image bytes, falls back to text-only rendering
            // instead of failing the signature.
            LOG.warn("Failed to configure signature image, using text-only: {}", e.getMessage());
            sigApp.setRender(PdfSignatureAppearance.SignatureRenderDescription);
        }
    }

    private String buildDisplayText(SigningParameters params, SignatureAppearance appearance,
                                    Certificate[] chain, Calendar signingTime) {
        StringBuilder sb = new StringBuilder();

        // A blank display name falls back to the signer certificate's CN, the same value written
        // into the dictionary's Name entry.
        String signerName = appearance.signerName();
        if (signerName == null || signerName.isBlank()) {
            signerName = CertificateUtils.extractCommonName((X509Certificate) chain[0]);
        }

        SignerNameDisplay nameDisplay = appearance.signerNameDisplay();
        // An enum constant not listed here appends no name line, and the text then starts with the
        // next present item.
        switch (nameDisplay) {
            case NAME_ONLY -> sb.append(signerName);
            case SIGNED_BY_WITH_NAME -> sb.append("Signed by: ").append(signerName);
            case SIGNED_BY_NAME -> sb.append("Signed by ").append(signerName);
        }

        if (appearance.showTimestamp() && signingTime != null) {
            // A newline is added only when text already precedes, so a missing name leaves no
            // blank first line. A typical result is "Signed by: <name>", then "Date: ..." and
            // "Reason: ..." on separate lines.
            if (!sb.isEmpty()) sb.append('\n');
            // Formatted in the JVM's default time zone and locale, and a new formatter is made per
            // call.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
            sb.append("Date: ").append(sdf.format(signingTime.getTime()));
        }

        if (params.reason() != null && !params.reason().isBlank()) {
            if (!sb.isEmpty()) sb.append('\n');
            sb.append("Reason: ").append(params.reason());
        }
        if (params.location() != null && !params.location().isBlank()) {
            if (!sb.isEmpty()) sb.append('\n');
            sb.append("Location: ").append(params.location());
        }
        if (appearance.additionalText() != null && !appearance.additionalText().isBlank()) {
            if (!sb.isEmpty()) sb.append('\n');
            sb.append(appearance.additionalText());
        }

        return sb.toString();
    }

    // ---- Font and crypto helpers ----

    private BaseFont loadSignatureFont() {
        try {
            // Try to load Noto Sans from classpath resources first
            InputStream fontStream = getClass().getClassLoader().getResourceAsStream("fonts/NotoSans-Regular.ttf");
            if (fontStream != null) {
                byte[] fontBytes = fontStream.readAllBytes();
                fontStream.close();
                // Write to temp file since OpenPDF needs a file path
                String tempPath = System.getProperty("java.io.tmpdir") + "/pdfsignkit-noto-sans.ttf";
                File tempFile = new File(tempPath);
                // The temp file is written only when absent, so later calls and other processes
                // reuse whatever file exists under this fixed name.
                if (!tempFile.exists()) {
                    Files.write(tempFile.toPath(), fontBytes);
                }
                // Identity-H with embedding gives Unicode text support. Subsetting embeds only the
                // glyphs used in the signature text.
                BaseFont bf = BaseFont.createFont(tempPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                bf.setSubset(true);
                return bf;
            }
        } catch (Exception e) {
            LOG.debug("Custom font not available, falling back to Helvetica: {}", e.getMessage());
        }
        // Fall back to built-in Helvetica
        try {
            // The fallback is the non-embedded standard Helvetica with CP1252 encoding, so
            // characters outside that code page cannot be shown.
            return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
        } catch (Exception e) {
            LOG.warn("Failed to load Helvetica font: {}", e.getMessage());
            return null;
        }
    }

    private Font createSignatureFont(BaseFont baseFont, float fontSize) {
        // A size of zero or less keeps the font's default size, and drawImageAndDescription then
        // sizes the text itself by fitting only when that default is not positive.
        if (fontSize > 0f) {
            return new Font(baseFont, fontSize);
        }
        // No explicit size: use the font's default size
        return new Font(baseFont);
    }

    private TSAClientBouncyCastle createTsaClient(String tsaUrl, DigestAlgorithm digestAlgorithm) {
        TSAClientBouncyCastle tsaClient = new TSAClientBouncyCastle(tsaUrl);
        tsaClient.setDigestName(digestAlgorithm.algorithmName());
        return tsaClient;
    }

    private byte[] ensurePasswordProtectionBeforeSigning(byte[] pdfBytes, SigningParameters params) {
        String userPassword = params.userPassword();
        // A null or blank password leaves the bytes as they are, the same test
        // openReaderForSigning uses to decide whether to pass a password.
        if (userPassword == null || userPassword.isBlank()) {
            return pdfBytes;
        }

        byte[] passwordBytes = userPassword.getBytes(StandardCharsets.UTF_8);
        try {
            // Opening with the password tells three cases apart: an encrypted file that accepts it
            // is returned unchanged, a different password fails, and a plain file goes on to be
            // encrypted.
            PdfReader checkReader = new PdfReader(pdfBytes, passwordBytes);
            try {
                if (checkReader.isEncrypted()) {
                    return pdfBytes;
                }
            } finally {
                checkReader.close();
            }
        } catch (BadPasswordException e) {
            throw new SigningException("Input PDF is encrypted with a different password", e);
        } catch (IOException e) {
            throw new SigningException("Failed to inspect input PDF encryption", e);
        }

        try {
            PdfReader reader = new PdfReader(pdfBytes);
            ByteArrayOutputStream encryptedOutput = new ByteArrayOutputStream();
            // This stamper is not in append mode, so the whole file is rewritten as a new
            // encrypted document.
            PdfStamper stamper = new PdfStamper(reader, encryptedOutput);
            // AES-256 with the same string as user and owner password, and printing as the only
            // permission granted.
            stamper.setEncryption(PdfWriter.ENCRYPTION_AES_256_V3, userPassword, userPassword, PdfWriter.ALLOW_PRINTING);
            stamper.close();
            reader.close();
            return encryptedOutput.toByteArray();
        } catch (Exception e) {
            throw new SigningException("Failed to apply password protection before signing", e);
        }
    }

    private PdfReader openReaderForSigning(byte[] pdfBytes, SigningParameters params) throws IOException {
        String userPassword = params.userPassword();
        if (userPassword != null && !userPassword.isBlank()) {
            // The password is sent as UTF-8 bytes, as in ensurePasswordProtectionBeforeSigning, so
            // both open the file the same way.
            return new PdfReader(pdfBytes, userPassword.getBytes(StandardCharsets.UTF_8));
        }
        return new PdfReader(pdfBytes);
    }

    // ---- Validation ----

    private static void validateInputs(byte[] pdfBytes, SigningParameters params) {
        // These throw IllegalArgumentException, which every caller raises before its try block, so
        // they are never wrapped in SigningException.
        if (pdfBytes == null || pdfBytes.length == 0) {
            throw new IllegalArgumentException("PDF bytes must not be null or empty");
        }
        if (params == null) {
            throw new IllegalArgumentException("Signing parameters must not be null");
        }
    }

    // ---- Internal ----

    /**
     * Requested signature position in top-left coordinates (page number is 1-based).
     */
    private record VisiblePosition(int page, float x, float y, float width, float height) {}
}
