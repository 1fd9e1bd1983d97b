/*
 * Runs the program's Main inside the test JVM by swapping System.in and System.out. Each call
 * starts Main, feeds it newline-separated JSON requests and parses every output line as JSON. The
 * class also builds the fixtures: A4 PDFs with known text on each page, self-signed RSA
 * certificates that may name CRL URLs, and PKCS12 files holding any number of key entries.
 */
package in.calvaza.signbridge;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.openpdf.text.Document;
import org.openpdf.text.PageSize;
import org.openpdf.text.Paragraph;
import org.openpdf.text.pdf.PdfWriter;

/** Runs Main in-process and makes the keys and PDFs the tests use. */
final class TestSupport {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private TestSupport() {
    }

    /** Feeds request lines to Main; returns the response lines after the ready line. */
    static List<JsonNode> run(String... requests) throws Exception {
        // The real streams are saved first and put back in the finally block, so a failure inside
        // Main cannot leave later tests on the swapped streams.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            // One request per line; after the last line the input ends.
            System.setIn(new ByteArrayInputStream(String.join("\n", requests).getBytes(StandardCharsets.UTF_8)));
            // Auto-flushing and UTF-8, the same charset the buffer is decoded with below.
            System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
            Main.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        List<JsonNode> responses = new ArrayList<>();
        // String.split drops trailing empty strings, so a final newline adds no empty line; every
        // remaining line must be valid JSON or readTree throws.
        for (String line : captured.toString(StandardCharsets.UTF_8).split("\n")) {
            responses.add(MAPPER.readTree(line));
        }
        // The first output line is the ready line, so responses start at index 1.
        return responses.subList(1, responses.size());
    }

    /** Runs one command and returns its response. */
    static JsonNode call(String command, Object params) throws Exception {
        // One run per call, so each command gets a fresh Main.
        return run(MAPPER.createObjectNode().put("command", command)
                .set("params", MAPPER.valueToTree(params)).toString()).getFirst();
    }

    /** A PDF of {@code pages} A4 pages, each saying "Page N" and "Signature:". */
    static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, out);
        document.open();
        for (int i = 1; i <= pages; i++) {
            // A new page before every page but the first, so the page count equals the argument.
            if (i > 1) document.newPage();
            document.add(new Paragraph("Page " + i));
            document.add(new Paragraph("Signature:"));
        }
        document.close();
        return out.toByteArray();
    }

    /** A self-signed certificate for {@code cn} with its RSA key. */
    static KeyStore.PrivateKeyEntry selfSigned(String cn, String... crlUrls) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + cn);
        // The serial is taken from System.nanoTime; validity runs from one minute ago to one day
        // ahead (86,400,000 ms), so the certificate is already valid when used at once.
        var builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000L),
                name, pair.getPublic());
        // Only when URLs are given: each becomes a URI general name in one distribution point, and
        // the extension is non-critical.
        if (crlUrls.length > 0) {
            GeneralName[] names = Arrays.stream(crlUrls)
                    .map(url -> new GeneralName(GeneralName.uniformResourceIdentifier, url)).toArray(GeneralName[]::new);
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    new DistributionPoint(new DistributionPointName(new GeneralNames(names)), null, null)}));
        }
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {cert});
    }

    /** Writes the entries into a PKCS12 file, aliases "key1", "key2", ... */
    static Path pkcs12(Path dir, String password, KeyStore.PrivateKeyEntry... entries) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        for (int i = 0; i < entries.length; i++) {
            // Aliases start at key1, and each entry is protected by the same password as the file.
            store.setKeyEntry("key" + (i + 1), entries[i].getPrivateKey(), password.toCharArray(),
                    entries[i].getCertificateChain());
        }
        // createTempFile gives each call a new file name, so several stores can share one
        // directory.
        Path file = Files.createTempFile(dir, "keys", ".p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        return file;
    }
}
