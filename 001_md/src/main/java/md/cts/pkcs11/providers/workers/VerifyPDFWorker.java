package md.cts.pkcs11.providers.workers;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.cms.SignerId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.x509.X509Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerifyPDFWorker extends AbstractWork<VerifyPdfResponseModel> {

	private static final Logger logger = LoggerFactory.getLogger(VerifyPDFWorker.class);

	private final VerifyPdfInputModel input;
	private final SecurityOperationProvider secProvider = SecurityOperationsProviderManager.getDefault();

	public VerifyPDFWorker(final VerifyPdfInputModel input) {
		this.input = input;
	}

	@Override
	public VerifyPdfResponseModel call() throws OperationFailedException, InvalidPinException {
		if (input.getSignedFile() != null && !input.getSignedFile().trim().isEmpty()) {

			final Provider p = secProvider.getProvider();
			PdfReader reader = null;
			try {
				try {
					reader = new PdfReader(input.getSignedFile());
				} catch (IOException ex) {
					logger.error("", ex);
					throw new OperationFailedException(ex);
				}
				AcroFields af = reader.getAcroFields();
				ArrayList<String> signatureNames = af.getSignatureNames();
				if (signatureNames == null || signatureNames.isEmpty()) {
					throw new OperationFailedException("exception.signatures.verification.not_signed", new Exception("The signature file doesn't contain any sognature"));
				} else {
					for (String signatureName : signatureNames) {

						Security.addProvider(new BouncyCastleProvider());
						PdfPKCS7 pk = af.verifySignature(signatureName, "BC");

						boolean res = pk.verify();

						if (!res) {
							throw new OperationFailedException("exception.signatures.verification.invalid_signature", new Exception("Signature is invalid, probably the document has been changed"));
						}

						Calendar cal = pk.getSignDate();
						GlobalCertificateProvider.get().validateCertificate(new CertificateModel(pk.getSigningCertificate()), cal.getTime(), 1);

						final TimeStampToken timeStampToken = pk.getTimeStampToken();
						if (!pk.isTsp() && timeStampToken != null) {
							cal = pk.getTimeStampDate();
							if (!pk.verifyTimestampImprint()) {
								throw new OperationFailedException("exception.signatures.timestamp_not_valid", new Exception("The timestamp is not valid"));
							}
							if (timeStampToken.getCertificates() instanceof X509Store) {
								final X509Store store = (X509Store) timeStampToken.getCertificates();
								final SignerId siD = timeStampToken.getSID();
								final Collection<?> matches = store.getMatches(siD);
								for (Object m : matches) {
									if (m instanceof X509Certificate) {
										final X509Certificate cert = (X509Certificate) m;
										GlobalCertificateProvider.get().validateCertificate(new CertificateModel(cert), cal.getTime(), 3);
									}
								}
							}
						}

					}
				}

			} catch (Throwable ex) {
				logger.warn("Operation failed", ex);
				throw new OperationFailedException("exception.general.unknown_problem", ex);
			} finally {
				if (reader != null) {
					reader.close();
				}

				try {
					Security.removeProvider("BC");
				} catch (SecurityException ex) {
					logger.warn("VerifyPDFWorker", ex);
				}

				try {
					if (p instanceof IAIKPkcs11) {
						final IAIKPkcs11 prov = (IAIKPkcs11) p;
						prov.getTokenManager().clearSessionPool(true);
					}
				} catch (Throwable ex) {
					logger.warn("VerifyPDFWorker", ex);
				}

			}

			return new VerifyPdfResponseModel(true);
		} else {
			throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
		}
	}

}
