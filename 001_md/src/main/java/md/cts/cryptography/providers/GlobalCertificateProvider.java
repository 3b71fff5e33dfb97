package md.cts.cryptography.providers;

import iaik.asn1.structures.DistributionPoint;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import md.cts.cryptography.certificates.OCSPChecker;
import md.cts.cryptography.certificates.OidsXml;
import md.cts.cryptography.certificates.wrappers.CRLWrapper;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class keeps the registered certificate providers and allows searching for certificates
 * in them. Also it allows to verify a certificate and retrieve it's certificate chain.
 */
public final class GlobalCertificateProvider {

    /**
     * Logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(GlobalCertificateProvider.class);

    /**
     * Instance to this class.
     */
    private static GlobalCertificateProvider instance;

    /**
     * This map will store the registered CertificateProviders.
     */
    private final Map<String, CertificateProvider> providers;

    /**
     * This map will store the trusted CertificateProviders.
     */
    private final Map<String, CertificateProvider> trustedProviders;

    /**
     * The cache CertificateProvider.
     */
    private JKSCacheCertificateProvider cacheProvider;

    /**
     * Private constructor for GlobalCertificateProvider.
     */
    private GlobalCertificateProvider() {
        // Both maps are synchronized wrappers, but iterating their key sets or values elsewhere
        // still needs the map lock, which this class never takes.
        providers = Collections.synchronizedMap(new HashMap<String, CertificateProvider>());
        trustedProviders = Collections.synchronizedMap(new HashMap<String, CertificateProvider>());
    }

    /**
     * Static accessor for the global certificate provider object.
     *
     * @return GlobalCertificateProvider object
     */
    public static GlobalCertificateProvider get() {
        // The instance is created lazily without locking, so two threads calling this at once for
        // the first time can each build their own object.
        if (instance == null) {
            instance = new GlobalCertificateProvider();
        }
        return instance;
    }

    /**
     * This method will iterate through all the registered providers and refresh their certificates.
     */
    public void refreshProviderCertificates() {
        // A provider that fails to refresh is logged and skipped, so one bad provider does not
        // stop the others from refreshing.
        for (String providerId : providers.keySet()) {
            try {
                providers.get(providerId).refreshCertificates();
            } catch (OperationFailedException ex) {
                logger.warn("The certificates from certificate provider with name {} could not be refreshed", providerId);
                logger.error("", ex);
            }
        }
    }

    /**
     * This method return the certificates hold by the given provider.
     *
     * @param onlyCertsWithPrivateKeys filter to return only certs with private key that means full certificates.
     * @param providerId returned certificates from this providerId
     * @return collection of certificates, empty if the provider is not registered
     */
    public Collection<CertificateModel> getCertificateModels(final boolean onlyCertsWithPrivateKeys, final String providerId) {
        logger.info("getCertificateModels(providerId:{})", providerId);

        final CertificateProvider provider = providers.get(providerId);
        if (provider == null) {
            logger.info("provider == null");
            // An unknown provider id yields a new empty set rather than null, so callers can
            // iterate the result directly.
            return new HashSet<CertificateModel>();
        }
        return provider.getCertificates(onlyCertsWithPrivateKeys);
    }

    /**
     * Get Certificate By Id.
     *
     * @param providerId provider ID
     * @param certificateId certificate ID
     * @return certificate or null
     */
    public CertificateModel getCertificate(final String providerId, final String certificateId) {
        // Unlike getCertificateModels, there is no null check here, so an unregistered providerId
        // fails with a NullPointerException.
        final CertificateProvider provider = providers.get(providerId);
        for (CertificateModel cert : provider.getCertificates(false)) {
            // The comparison is called on certificateId, so a null certificateId throws instead of
            // matching nothing.
            if (certificateId.equals(cert.getCertificateId())) {
                return cert;
            }
        }
        return null;
    }

    /**
     * This method will check for the cdp extension and return the loaded CRL wrapper if it exists.
     *
     * @param certificate certificate wrapper
     * @return the certificate CRL wrapper
     */
    public CRLWrapper getCRLInfo(final CertificateModel certificate) {
        CRLDistributionPoints distributions;
        try {
            // A failure to parse the extension is treated the same as having no CRL, and null is
            // returned without logging.
            distributions = (CRLDistributionPoints) certificate.getCertificate().getExtension(CRLDistributionPoints.oid);
        } catch (X509ExtensionInitException ex) {
            return null;
        }
        if (distributions != null) {
            @SuppressWarnings("unchecked")
            final Enumeration<DistributionPoint> edp = (Enumeration<DistributionPoint>) distributions.getDistributionPoints();
            while (edp.hasMoreElements()) {
                DistributionPoint dp = edp.nextElement();
                // Only distribution points named by a URI are tried, and the first one that loads
                // and has at least one URI wins.
                if (dp.containsUriDpName()) {
                    try {
                        final X509CRL crl = dp.loadCrl();
                        // The CRL counts only when the certificate's issuer signed it and its next
                        // update is not past, else the point is treated as one that cannot load.
                        final CertificateModel issuer = findIssuer(certificate);
                        if (issuer == null) {
                            throw new CRLException("CRL issuer not found");
                        }
                        crl.verify(issuer.getCertificate().getPublicKey());
                        if ((crl.getNextUpdate() != null) && crl.getNextUpdate().before(new Date())) {
                            throw new CRLException("CRL is out of date");
                        }
                        final String[] uris = dp.getDistributionPointNameURIs();
                        if ((uris != null) && (uris.length > 0)) {
                            // The CRL comes from loadCrl, while the stored endpoint is always the
                            // first URI of that same point.
                            return new CRLWrapper(crl, uris[0]);
                        }
                    } catch (IOException | GeneralSecurityException ex) {
                        logger.warn("Cannot get CRL for entry: {}", dp);
                        logger.error("", ex);
                    }
                }
                // This warning is logged after every distribution point that does not return, not
                // only when the list is empty.
                logger.warn("CRL distribution points list is empty");
            }
        } else {
            logger.warn("No CRL distribution points defined for this certificate");
        }
        return null;
    }

    /**
     * Check if the policy oid of this certificate is a known one.
     *
     * @param certificate certificate wrapper
     * @return true if valid otherwise false
     */
    public boolean isCertificateValidForOID(final CertificateModel certificate) {
        String policyId = certificate.getPolicyOid();
        logger.info("isCertificateValidForOID() policyId={}", policyId);
        // A null policy oid is passed straight to the lookup, and any element found counts as
        // known.
        return OidsXml.get().findOidElement(policyId) != null;
    }

    /**
     * This method will verify the certificate status.
     *
     * @param certificate the certificate that we want to verify
     * @param verificationTime date used for the normal process of validation described in
     * {@link java.security.cert.X509Certificate#checkValidity(java.util.Date)}.
     * @return 0 if valid, 1 if outside its validity period, 2 if revoked,
     * 3 if verification cannot be completed.
     */
    private int verifyCertificate(final CertificateModel certificate, final Date verificationTime) {
        // The default of 3, meaning unknown, is returned when neither OCSP nor CRL gives an
        // answer; in that case setVerified is not called.
        int result = 3;
        try {
            certificate.getCertificate().checkValidity(verificationTime);
        } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
            result = 1;
            certificate.setVerified(result);
            return result;
        }
        //Check OCSP
        final OCSPChecker ocsp = new OCSPChecker(certificate);
        // The OCSP answer takes precedence, and CRL is consulted only when OCSP returns null,
        // meaning no answer.
        final Boolean ocspRevoked = ocsp.isRevoked(verificationTime);
        if (ocspRevoked != null) {
            result = ocspRevoked ? 2 : 0;
            certificate.setVerified(result);
            return result;
        }
        //Check CRL
        final CRLWrapper crl = getCRLInfo(certificate);
        if (crl != null) {
            result = 0;
            boolean revoked = crl.getCrl().isRevoked(certificate.getCertificate());
            if (revoked) {
                if (crl.getCrl().getRevokedCertificate(certificate.getCertificate()) != null) {
                    Date revocationDate = crl.getCrl().getRevokedCertificate(certificate.getCertificate()).getRevocationDate();
                    // A revocation dated at or after the verification time still counts as valid.
                    // For example, a certificate revoked today and checked against yesterday's
                    // signing time yields 0.
                    if ((revocationDate != null) && revocationDate.before(verificationTime)) {
                        result = 2;
                    }
                } else {
                    // When isRevoked is true but no revoked entry can be fetched, the certificate
                    // is treated as revoked.
                    result = 2;
                }
            }
            certificate.setVerified(result);
            return result;
        }
        //Verification unknown. Provider is not responding to any OCSP / CRL requests
        return result;
    }

    /**
     * Validates the certificate for the given operation at the current time.
     *
     * @param certificate the certificate to validate
     * @param operation the operation the certificate is used for
     * @throws OperationFailedException if the certificate is not valid
     */
    public void validateCertificate(final CertificateModel certificate, final int operation) throws OperationFailedException {
        validateCertificate(certificate, new Date(), operation);
    }

    /**
     * Validates the certificate for the given operation: its policy oid, its chain and its status.
     *
     * @param certificate the certificate to validate
     * @param signingTime the signing time to be used to verify certificate, reference to {@link #verifyCertificate(md.cts.moldsign.transferobjects.models.CertificateModel, java.util.Date) verifyCertificate}
     * @param operation the operation the certificate is used for
     * @throws OperationFailedException if the certificate is not valid
     */
    public void validateCertificate(final CertificateModel certificate, final Date signingTime, final int operation) throws OperationFailedException {
        //Check if certificate is valid
        if (operation != 3) {
            if (!OidsXml.get().isOidValidForOperation(certificate.getPolicyOid(), operation)) {
                throw new OperationFailedException("exception.certificate.not_valid_for_operation",
                        new Exception("Certificate is not valid"));
            }
        }
        //Verify certificate chain
        if (!validateCertificateChain(certificate)) {
            throw new OperationFailedException("exception.certificate.not_trusted",
                    new Exception("Certificate is not valid"));
        }
        //Verify certificate
        final int certificateStatus = verifyCertificate(certificate, signingTime);
        if (certificateStatus == 1) {
            throw new OperationFailedException("exception.certificate.not_valid",
                    new Exception("Certificate is not valid"));
        } else if (certificateStatus == 2) {
            throw new OperationFailedException("exception.certificate.revoked",
                    new Exception("Certificate is not valid"));
        } else if (certificateStatus == 3) {
            throw new OperationFailedException("exception.certificate.status_unavailable",
                    new Exception("Certificate is not valid"));
        }
    }

    /**
     * This method will return the certificate chain and validate it using the trust certificates.
     *
     * @param certificate the certificate that need to be verified
     * @return true if valid or false otherwise
     */
    public boolean validateCertificateChain(final CertificateModel certificate) {
        boolean trusted = false;
        final List<CertificateModel> certificateChain = getCertificateChain(certificate);
        for (CertificateModel chainCert : certificateChain) {
            if (chainCert.isTrusted()) {
                trusted = true;
                break;
            }
        }
        if (!trusted) {
            // Status 4 marks an untrusted chain. It is distinct from the 0 to 3 codes returned by
            // verifyCertificate.
            certificate.setVerified(4);
        }
        return trusted;
    }

    /**
     * Return the certificate chain.
     *
     * @param certificate certificate wrapper
     * @return certificate chain list
     */
    public List<CertificateModel> getCertificateChain(final CertificateModel certificate) {
        final List<CertificateModel> chain = new LinkedList<CertificateModel>();
        CertificateModel issuer = findIssuer(certificate);
        // The chain always starts with the certificate itself, so it is never empty.
        chain.add(certificate);
        //Get the chain
        while ((issuer != null) && (!checkIfIssuer(issuer.getCertificate(), issuer.getCertificate()))) {
            try {
                issuer.getCertificate().checkValidity();
            } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
                // An issuer outside its validity period is only flagged with status 1; it is still
                // added and the walk continues.
                issuer.setVerified(1);
            }
            chain.add(issuer);
            issuer = findIssuer(issuer);
        }
        //Add the self-signed issuer if exists and if it is not the certificate itself
        if ((issuer != null) && (!issuer.equals(certificate))) {
            chain.add(issuer);
        }
        return chain;
    }

    ///// METHODS DEALING WITH CERTIFICATE STORES/////
    /**
     * This method adds a new certificate provider, from the ones we have, to the list of trusted providers or normal providers.
     *
     * @param provider certificate provider
     * @param trusted true for adding it to the trusted providers
     */
    public synchronized void registerProvider(final CertificateProvider provider, final boolean trusted) {
        if (provider == null) {
            logger.error("registerProvider(null)");
            return;
        }
        final String providerId = provider.getId();
        logger.info("registerProvider(providerId:{} trusted:{})", providerId, trusted);
        try {
            // A refresh failure is logged but the provider is still registered, possibly with an
            // empty or partial certificate list.
            provider.refreshCertificates();
        } catch (OperationFailedException ex) {
            logger.error("", ex);
        }
        if (trusted) {
            // A provider is placed in exactly one map, and registering the same id again replaces
            // the earlier entry.
            trustedProviders.put(providerId, provider);
        } else {
            providers.put(providerId, provider);
        }
    }

    /**
     * Returns the cache store provider.
     *
     * @return cache store provider
     */
    public JKSCacheCertificateProvider getCacheProvider() {
        return cacheProvider;
    }

    /**
     * Sets the cache store provider.
     *
     * @param cacheProvider cache store provider
     */
    public void setCacheProvider(final JKSCacheCertificateProvider cacheProvider) {
        this.cacheProvider = cacheProvider;
    }

    /**
     * This method removes the provider from both the normal list and trusted list using the given id.
     *
     * @param providerId providerId
     */
    public synchronized void removeProvider(final String providerId) {
        providers.remove(providerId);
        trustedProviders.remove(providerId);
        logger.info("removeProvider(providerId:{})  {} {}", providerId, providers.size(), trustedProviders.size());
    }

    //Find the issuer of the certificate, looking first in the trusted providers
    public CertificateModel findIssuer(final CertificateModel certificate) {
        final X509Certificate searchingCertificate = certificate.getCertificate();
        //Check in the trusted providers for the issuer
        for (CertificateProvider provider : trustedProviders.values()) {
            for (CertificateModel cert : provider.getCertificates(false)) {
                if (checkIfIssuer(searchingCertificate, cert.getCertificate())) {
                    // Trust is set as a side effect on the cached model, so the flag persists for
                    // later chain checks.
                    cert.setTrusted(true);
                    return cert;
                }
            }
        }
        //Check providers for the issuer
        for (CertificateProvider provider : providers.values()) {
            for (CertificateModel cert : provider.getCertificates(false)) {
                if (checkIfIssuer(searchingCertificate, cert.getCertificate())) {
                    return cert;
                }
            }
        }
        //Issuer not found
        return null;
    }

    /**
     * A certificate counts as the issuer only when the issuer DN matches the subject DN and the
     * signature verifies with its public key. A DN match whose signature fails is logged and
     * returns false.
     */
    private boolean checkIfIssuer(final X509Certificate cert, final X509Certificate father) {
        //check if subject of father is issuer for cert
        if (cert.getIssuerDN().equals(father.getSubjectDN())) {
            try {
                //check if cert is signed by father
                cert.verify(father.getPublicKey());
                return true;
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
        return false;
    }

    /**
     * This method retrieves all certificates and return them as a certificate list.
     *
     * @param onlyCertsWithPrivateKeys filter to return only certs with private key that means full certificates.
     * @return certificate list
     */
    public Collection<CertificateModel> getCertificates(final boolean onlyCertsWithPrivateKeys) {
        final Collection<CertificateModel> certificates = new HashSet<>();
        logger.info("providers.size() = {}", providers.size());
        // Only the normal providers are listed, never the trusted ones. The HashSet removes
        // duplicates according to CertificateModel equality.
        for (String providerId : providers.keySet()) {
            logger.info("providerId = {}", providerId);
            certificates.addAll(getCertificatesForProvider(providerId, onlyCertsWithPrivateKeys));
        }
        return certificates;
    }

    /**
     * Returns the certificates for the specific provider.
     *
     * @param providerId providerId
     * @param onlyCertsWithPrivateKeys filter to return only certs with private key that means full certificates.
     * @return certificate collection
     */
    public Collection<CertificateModel> getCertificatesForProvider(final String providerId, final boolean onlyCertsWithPrivateKeys) {
        final Collection<CertificateModel> resultCerts = new HashSet<>();
        final Collection<CertificateModel> certs = getCertificateModels(onlyCertsWithPrivateKeys, providerId);
        logger.info("CertificateModel.size={}", certs.size());
        for (CertificateModel cm : certs) {
            logger.info("cm {}, {}", cm.getProviderId(), cm.getCertificateId());
            if (isCertificateValidForOID(cm)) {
                logger.info("isCertificateValidForOID=true {}", cm.getSubjectDN());
                // Certificates already flagged as trusted skip the chain walk and the status check
                // entirely.
                if (cm.isTrusted()) {
                    logger.info("cm.isTrusted()=true {}", cm.getSubjectDN());
                    resultCerts.add(cm);
                } else {
                    logger.info("cm.isTrusted()=false {}", cm.getSubjectDN());
                    final List<CertificateModel> chain = getCertificateChain(cm);
                    logger.info("getCertificateChain.size={}", chain.size());
                    for (CertificateModel model : chain) {
                        if (model.isTrusted()) {
                            logger.info("model.isTrusted()=true {}", model.getSubjectDN());
                            // The status result is only stored on the model, not acted on, so
                            // revoked or expired certificates are still returned here.
                            verifyCertificate(cm, new Date());
                            cm.setTrusted(true);
                            // The certificate is added once for every trusted chain member it has;
                            // the set absorbs the repeats.
                            resultCerts.add(cm);
                        } else {
                            logger.info("model.isTrusted()=false {}", model.getSubjectDN());
                        }
                    }
                }
            } else {
                logger.info("isCertificateValidForOID=false {}", cm.getSubjectDN());
            }
        }
        return resultCerts;
    }

    /**
     * Return the Authority Info.
     *
     * @param certificate X509Certificate
     * @return the AuthorityInfoAccess
     */
    public AuthorityInfoAccess getAuthorityInfoAccess(final X509Certificate certificate) {
        try {
            // A certificate without the extension gives null, as does one whose extension cannot
            // be parsed.
            return (AuthorityInfoAccess) certificate.getExtension(AuthorityInfoAccess.oid);
        } catch (X509ExtensionInitException ex) {
            logger.error("", ex);
        }
        return null;
    }
}
