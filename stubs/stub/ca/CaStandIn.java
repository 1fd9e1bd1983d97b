/*
 * Stand-in for a certificate authority's online services: an RFC 3161 time-stamp authority,
 * an OCSP responder and a CRL download point. The machines SignBridge is built and tested on
 * cannot reach a real CA, so this small server plays one on the loopback address.
 * It is test support only and NOT part of SignBridge.
 *
 * On start it creates a throw-away CA, a signer certificate (stored with its key and chain in
 * signer.p12) whose AIA/CRL-DP point back at this server, and a TSA certificate. All answers are
 * really encoded and signed with BouncyCastle; nothing is canned.
 */
package stub.ca;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.*;

public final class CaStandIn {
    public static final String PASSWORD = "changeit";
    private static final long DAY = 86_400_000L;

    private final HttpServer server;
    private final Path signerPkcs12;
    private final Set<BigInteger> issued = ConcurrentHashMap.newKeySet();
    private final AtomicLong certSerial = new AtomicLong(System.currentTimeMillis());
    private final AtomicLong tsSerial = new AtomicLong();
    private final AtomicLong crlNumber = new AtomicLong();
    private final DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
    private final KeyPair caKeys = rsa();
    private final X509CertificateHolder caCert;
    private final TimeStampResponseGenerator tsaResponses;

    private CaStandIn(int port, Path folder) throws Exception {
        // The server binds only to the loopback address, so unlike a real CA's services it cannot
        // be reached from other machines. Port 0 takes a free port, and base reads it back through
        // port(), so the signer certificate's OCSP and CRL URLs carry the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://localhost:" + port() + "/";
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        X500Name caName = new X500Name("CN=Stand-in CA,O=SignBridge Test");
        caCert = issue(caName, caName, caKeys.getPublic(), caKeys.getPrivate(), 3650,
                Extension.create(Extension.basicConstraints, true, new BasicConstraints(true)),
                Extension.create(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)),
                Extension.create(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(caKeys.getPublic())));
        Extension aki = Extension.create(Extension.authorityKeyIdentifier, false,
                ext.createAuthorityKeyIdentifier(caKeys.getPublic()));

        KeyPair signerKeys = rsa();
        GeneralName ocspUrl = new GeneralName(GeneralName.uniformResourceIdentifier, base + "ocsp");
        GeneralName crlUrl = new GeneralName(GeneralName.uniformResourceIdentifier, base + "crl");
        X509CertificateHolder signer = issue(new X500Name("CN=Stand-in Signer,O=SignBridge Test"), caName,
                signerKeys.getPublic(), caKeys.getPrivate(), 730, aki,
                Extension.create(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation)),
                Extension.create(Extension.authorityInfoAccess, false,
                        new AuthorityInformationAccess(AccessDescription.id_ad_ocsp, ocspUrl)),
                Extension.create(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                        new DistributionPoint(new DistributionPointName(new GeneralNames(crlUrl)), null, null)})));
        Files.createDirectories(folder);
        signerPkcs12 = folder.resolve("signer.p12");
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("signer", signerKeys.getPrivate(), PASSWORD.toCharArray(),
                new Certificate[] {x509(signer), x509(caCert)});
        try (OutputStream out = Files.newOutputStream(signerPkcs12)) {
            p12.store(out, PASSWORD.toCharArray());
        }

        KeyPair tsaKeys = rsa();
        X509CertificateHolder tsa = issue(new X500Name("CN=Stand-in TSA,O=SignBridge Test"), caName,
                tsaKeys.getPublic(), caKeys.getPrivate(), 730, aki,
                Extension.create(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature)),
                Extension.create(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), x509(tsa)),
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.3161.1"));
        tokens.addCertificates(new JcaCertStore(List.of(x509(tsa))));
        tsaResponses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

        server.createContext("/", this::handle);
        server.start();
    }

    public static CaStandIn start(int port, Path folder) throws Exception {
        return new CaStandIn(port, folder);
    }

    public int port() { return server.getAddress().getPort(); }
    public Path signerPkcs12() { return signerPkcs12; }
    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        CaStandIn ca = start(Integer.parseInt(args[0]), Path.of(args[1]));
        String base = "http://localhost:" + ca.port();
        System.out.println("CA stand-in: PKCS12 " + ca.signerPkcs12().toAbsolutePath() + " (alias signer, password "
                + PASSWORD + "), TSA " + base + "/tsa, OCSP " + base + "/ocsp, CRL " + base + "/crl");
    }

    private synchronized void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            if (path.equals("/tsa") && method.equals("POST")) {
                reply(x, "application/timestamp-reply", timeStamp(x.getRequestBody().readAllBytes()));
            } else if (path.equals("/ocsp") && method.equals("POST")) {
                reply(x, "application/ocsp-response", ocsp(x.getRequestBody().readAllBytes()));
            } else if (path.equals("/crl") && method.equals("GET")) {
                reply(x, "application/pkix-crl", crl());
            } else {
                x.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            System.err.println("CA stand-in: " + x.getRequestURI() + ": " + e);
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    private static void reply(HttpExchange x, String type, byte[] body) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
    }

    private byte[] timeStamp(byte[] der) throws Exception {
        // generate() grants or rejects; the token honours the request's nonce and certReq.
        return tsaResponses.generate(new TimeStampRequest(der), BigInteger.valueOf(tsSerial.incrementAndGet()), new Date()).getEncoded();
    }

    private byte[] ocsp(byte[] der) throws Exception {
        OCSPReq req = new OCSPReq(der);
        BasicOCSPRespBuilder resp = new BasicOCSPRespBuilder(new RespID(caCert.getSubject()));
        Date now = new Date();
        for (Req r : req.getRequestList()) {
            CertificateID id = r.getCertID();
            // The answer is GOOD for any serial this instance issued under its CA and UNKNOWN
            // otherwise. No certificate is ever reported REVOKED, unlike a real OCSP responder.
            boolean ours = id.matchesIssuer(caCert, digests) && issued.contains(id.getSerialNumber());
            resp.addResponse(id, ours ? CertificateStatus.GOOD : new UnknownStatus(), now, new Date(now.getTime() + DAY));
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) resp.setResponseExtensions(new Extensions(nonce));
        BasicOCSPResp basic = resp.build(signer(caKeys.getPrivate()), new X509CertificateHolder[] {caCert}, now);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }

    private byte[] crl() throws Exception {
        Date now = new Date();
        // The CRL is built with no entries, so every certificate checked against it passes,
        // whereas a real CA's CRL lists the serials it has revoked.
        X509v2CRLBuilder b = new X509v2CRLBuilder(caCert.getSubject(), now);
        b.setNextUpdate(new Date(now.getTime() + DAY));
        b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(crlNumber.incrementAndGet())));
        b.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caKeys.getPublic()));
        return b.build(signer(caKeys.getPrivate())).getEncoded();
    }

    private X509CertificateHolder issue(X500Name subject, X500Name issuer, PublicKey key, PrivateKey signKey,
                                        int days, Extension... extensions) throws Exception {
        BigInteger serial = BigInteger.valueOf(certSerial.incrementAndGet());
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, serial,
                new Date(now - 3_600_000L), new Date(now + days * DAY), subject, key);
        for (Extension e : extensions) b.addExtension(e);
        issued.add(serial);
        return b.build(signer(signKey));
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private static X509Certificate x509(X509CertificateHolder h) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(h);
    }

    private static KeyPair rsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
