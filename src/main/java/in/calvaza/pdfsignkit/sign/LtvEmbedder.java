/*
 * Reads the signed PDF, walks each signed field's certificate chain and collects three sets of DER
 * bytes: the certificates, OCSP responses fetched through the OCSP client, and CRLs fetched by
 * download from the URLs that crlUrls picks. All network requests finish before the stamper opens.
 * streams then writes each set as compressed objects referenced from the new dictionary. Any
 * failure other than a SigningException is wrapped in one.
 */
package in.calvaza.pdfsignkit.sign;

import in.calvaza.pdfsignkit.exception.SigningException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.OcspClientBouncyCastle;
import org.openpdf.text.pdf.PdfArray;
import org.openpdf.text.pdf.PdfDictionary;
import org.openpdf.text.pdf.PdfName;
import org.openpdf.text.pdf.PdfPKCS7;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;
import org.openpdf.text.pdf.PdfStream;
import org.openpdf.text.pdf.PdfWriter;

/**
 * Embeds long-term validation data: a /DSS dictionary holding, for every
 * signature, the signer's chain and the revocation data (OCSP responses, CRLs)
 * that each certificate names. Added in an incremental update, so the
 * signatures stay valid.
 */
public class LtvEmbedder {

    private static final PdfName DSS = new PdfName("DSS");
    /**
     * Used as both the connect and the read timeout of each CRL download; OCSP requests made by
     * the client do not use it.
     */
    private static final int TIMEOUT_MILLIS = 30_000;

    /**
     * Adds a /DSS dictionary to a signed PDF.
     *
     * @param pdfBytes     the signed PDF
     * @param userPassword password of an encrypted PDF (null or blank: none)
     * @param proxy        proxy for the OCSP and CRL requests (null: none)
     * @return the PDF with the /DSS
     */
    public byte[] embedLtvData(byte[] pdfBytes, String userPassword, Proxy proxy) {
        // ByteBuffer compares by content, so a certificate or response reached from several
        // signatures is stored once, and LinkedHashSet keeps first-seen order for the arrays.
        Set<ByteBuffer> certs = new LinkedHashSet<>();
        Set<ByteBuffer> ocsps = new LinkedHashSet<>();
        Set<ByteBuffer> crls = new LinkedHashSet<>();
        try {
            // A blank password is treated as no password.
            PdfReader reader = userPassword == null || userPassword.isBlank()
                    ? new PdfReader(pdfBytes)
                    : new PdfReader(pdfBytes, userPassword.getBytes(StandardCharsets.UTF_8));
            AcroFields fields = reader.getAcroFields();
            for (String name : fields.getSignedFieldNames()) {
                Certificate[] chain = fields.verifySignature(name).getSignCertificateChain();
                for (int i = 0; i < chain.length; i++) {
                    X509Certificate cert = (X509Certificate) chain[i];
                    certs.add(ByteBuffer.wrap(cert.getEncoded()));
                    String ocspUrl = PdfPKCS7.getOCSPURL(cert);
                    // The next certificate in the chain is passed as the issuer, so the last
                    // certificate never gets an OCSP request even when it names a URL.
                    if (ocspUrl != null && i + 1 < chain.length) {
                        OcspClientBouncyCastle ocsp = new OcspClientBouncyCastle(
                                cert, (X509Certificate) chain[i + 1], ocspUrl);
                        if (proxy != null) {
                            ocsp.setProxy(proxy);
                        }
                        // A null result adds nothing; a non-null one is wrapped with SUCCESSFUL
                        // status into a full response before storing.
                        byte[] basic = ocsp.getEncoded();
                        if (basic != null) {
                            // the DSS holds whole OCSPResponses; the client returns the basic one
                            ocsps.add(ByteBuffer.wrap(new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                                    new BasicOCSPResp(BasicOCSPResponse.getInstance(basic))).getEncoded()));
                        }
                    }
                    // Runs for every certificate, the last one included; one failed download
                    // aborts the whole embedding through the catch below.
                    for (String crlUrl : crlUrls(cert)) {
                        crls.add(ByteBuffer.wrap(download(crlUrl, proxy)));
                    }
                }
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The final true opens the stamper in append mode, so the original bytes, signed
            // ranges included, stay untouched and the /DSS follows as an incremental update.
            PdfStamper stamper = new PdfStamper(reader, output, null, true);
            PdfWriter writer = stamper.getWriter();
            PdfDictionary dss = new PdfDictionary();
            dss.put(PdfName.CERTS, streams(writer, certs));
            dss.put(new PdfName("OCSPs"), streams(writer, ocsps));
            dss.put(new PdfName("CRLs"), streams(writer, crls));
            PdfDictionary catalog = reader.getCatalog();
            catalog.put(DSS, writer.addToBody(dss, false).getIndirectReference());
            // Without marking, the changed catalog would not be rewritten in the appended section
            // and the /DSS reference would be lost.
            stamper.markUsed(catalog);
            stamper.close();
            reader.close();
            return output.toByteArray();
        } catch (SigningException e) {
            // Rethrown as is so it is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new SigningException("Failed to embed LTV data: " + e.getMessage(), e);
        }
    }

    /**
     * Each item becomes its own flate-compressed stream object, and the array holds their indirect
     * references; an empty set yields an empty array.
     */
    private static PdfArray streams(PdfWriter writer, Set<ByteBuffer> items) throws Exception {
        PdfArray array = new PdfArray();
        for (ByteBuffer item : items) {
            // array() returns the whole backing array, which matches the item only because every
            // buffer here wraps a full byte array.
            PdfStream stream = new PdfStream(item.array());
            stream.flateCompress();
            array.add(writer.addToBody(stream, false).getIndirectReference());
        }
        return array;
    }

    /** The http(s) URLs of the certificate's CRL distribution points. */
    private static Set<String> crlUrls(X509Certificate cert) throws Exception {
        Set<String> urls = new LinkedHashSet<>();
        byte[] extension = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (extension == null) {
            return urls;
        }
        CRLDistPoint points = CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension));
        for (DistributionPoint point : points.getDistributionPoints()) {
            DistributionPointName pointName = point.getDistributionPoint();
            // Only distribution points given as a full name are used; points with a relative name
            // or none are skipped.
            if (pointName == null || pointName.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            for (GeneralName name : GeneralNames.getInstance(pointName.getName()).getNames()) {
                String url = name.getName().toString();
                if (name.getTagNo() == GeneralName.uniformResourceIdentifier && url.matches("(?i)https?://.+")) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    private static byte[] download(String url, Proxy proxy) throws Exception {
        URL location = URI.create(url).toURL();
        // With a null proxy the connection uses the default settings.
        URLConnection connection = proxy == null ? location.openConnection() : location.openConnection(proxy);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
