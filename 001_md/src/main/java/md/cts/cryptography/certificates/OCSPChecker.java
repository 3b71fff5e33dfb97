/*
 * Looks up one certificate's revocation status by OCSP, at most once per instance. The constructor
 * takes the responder URL from the certificate. The first call to isRevoked or getOCSPResponse
 * runs query, which builds a request for the certificate's serial under its issuer and posts it.
 * It then checks the response status and issuer signature and keeps the single response that
 * matches the request. Both public methods read that cached result, and any failure leaves it
 * null.
 */
package md.cts.cryptography.certificates;

import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the OCSP responder named in the certificate's Authority Information Access extension for the
 * status of the certificate. Every failure (no responder, no issuer, network, bad signature, unknown
 * status) means no answer. The response must be signed by the issuer.
 */
public final class OCSPChecker {

    private static final Logger logger = LoggerFactory.getLogger(OCSPChecker.class);

    private final CertificateModel certificate;

    /**
     * Responder URL from the certificate, null if it names none.
     */
    private final String ocspUri;

    /**
     * The verified response and the single response for the certificate, set by the first query.
     */
    private OCSPResp response;
    private SingleResp singleResponse;
    /**
     * Set at the start of query, before any check, so a failed lookup is not repeated and later
     * calls see the same missing answer.
     */
    private boolean queried;

    public OCSPChecker(final CertificateModel certificate) {
        this.certificate = certificate;
        final AuthorityInfoAccess aia = GlobalCertificateProvider.get().getAuthorityInfoAccess(certificate.getCertificate());
        // A null AuthorityInfoAccess leaves ocspUri null, which query logs and treats as no
        // answer.
        ocspUri = (aia == null) ? null : aia.getOcspUri();
    }

    /**
     * Checks the certificate status at the given time.
     *
     * @param verificationTime a revocation at or after this time still counts as valid
     * @return true if revoked, false if valid, null if the responder gave no usable answer
     */
    public Boolean isRevoked(final Date verificationTime) {
        // The network query runs on the first call only; after that the cached singleResponse
        // decides.
        query();
        if (singleResponse == null) {
            return null;
        }
        final CertificateStatus status = singleResponse.getCertStatus();
        if (status == CertificateStatus.GOOD) {
            return Boolean.FALSE;
        }
        if (status instanceof RevokedStatus) {
            // Compares the revocation time to verificationTime. A certificate revoked at 10:00 and
            // checked for 11:00 gives true. Checked for 09:00 it gives false, because it was still
            // good then.
            return ((RevokedStatus) status).getRevocationTime().before(verificationTime);
        }
        logger.warn("OCSP status unknown for {}", certificate.getSubjectDN());
        return null;
    }

    /**
     * Returns the responder's answer, or null if there is none.
     */
    public OCSPResponse getOCSPResponse() {
        query();
        if (singleResponse == null) {
            return null;
        }
        try {
            // Re-encodes the kept BouncyCastle response and parses it into the IAIK type; a parse
            // failure is logged and gives null.
            return new OCSPResponse(response.getEncoded());
        } catch (IOException ex) {
            logger.error("", ex);
            return null;
        }
    }

    public String getOCSPUri() {
        return ocspUri;
    }

    private void query() {
        if (queried) {
            return;
        }
        queried = true;
        if (ocspUri == null) {
            logger.warn("No OCSP responder defined for {}", certificate.getSubjectDN());
            return;
        }
        // The issuer is needed twice: its name and key go into the CertificateID hashes, and its
        // public key verifies the response signature.
        final CertificateModel issuer = GlobalCertificateProvider.get().findIssuer(certificate);
        if (issuer == null) {
            logger.warn("No issuer found for OCSP request of {}", certificate.getSubjectDN());
            return;
        }
        try {
            final X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer.getCertificate());
            // The id hashes the issuer's name and key with SHA-1 and adds the serial number; this
            // same id object is later compared with each single response.
            final CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                    issuerHolder, certificate.getCertificate().getSerialNumber());
            final byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();

            final HttpURLConnection con = (HttpURLConnection) new URL(ocspUri).openConnection();
            // Bounds how long the first query blocks its caller: 5 s to connect, 10 s for reading.
            con.setConnectTimeout(5000);
            con.setReadTimeout(10000);
            // Enabling output makes HttpURLConnection send the DER request as a POST body.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            con.setRequestProperty("Accept", "application/ocsp-response");
            try (OutputStream out = con.getOutputStream()) {
                out.write(request);
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.warn("OCSP responder {} answered {}", ocspUri, con.getResponseCode());
                return;
            }
            final OCSPResp resp;
            try (InputStream in = con.getInputStream()) {
                resp = new OCSPResp(in.readAllBytes());
            }
            // A parsed response can still carry an error status; only SUCCESSFUL carries a basic
            // response.
            if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
                logger.warn("OCSP responder {} status {}", ocspUri, resp.getStatus());
                return;
            }
            final BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
            // Verifies with the issuer's own public key, so a response signed with any other key
            // is rejected and gives no answer.
            if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer.getCertificate().getPublicKey()))) {
                logger.warn("OCSP response from {} is not signed by the issuer", ocspUri);
                return;
            }
            // One response may cover several certificates. Only the entry whose CertificateID
            // equals the request's is kept, together with the whole response.
            for (SingleResp single : basic.getResponses()) {
                if (id.equals(single.getCertID())) {
                    response = resp;
                    singleResponse = single;
                    return;
                }
            }
            logger.warn("OCSP response from {} does not cover the certificate", ocspUri);
        } catch (Exception ex) {
            logger.warn("OCSP request to {} failed", ocspUri);
            logger.error("", ex);
        }
    }
}
