/*
 * Signs a byte stream with a token key and returns the raw SHA-1 with RSA signature together with
 * the signer certificate. call() validates the certificate, creates the JCA Signature on the
 * provider and installs a PIN login manager for IAIK PKCS#11 providers. It then feeds the whole
 * stream into the signature, signs, and clears the PKCS#11 session pool whatever the outcome. The
 * stream is read to its end but not closed here.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.workers.results.SignatureResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignatureWorker extends AbstractWork<SignatureResult> {

	private static final Logger logger = LoggerFactory.getLogger(SignatureWorker.class);
	private final char[] pin;
	private final InputStream is;
	private final CertificateModel certificate;
	private final SecurityOperationProvider secProvider;

	public SignatureWorker(final SecurityOperationProvider secProvider, final InputStream is, final CertificateModel certificate, final char[] pin) {
		this.secProvider = secProvider;
		this.is = is;
		this.certificate = certificate;
		this.pin = pin;
	}

	@Override
	public SignatureResult call() throws OperationFailedException, InvalidPinException {

		final Provider provider = secProvider.getProvider();

		logger.info("Validation of certificate started.");
		GlobalCertificateProvider.get().validateCertificate(certificate, 1);
		logger.info("Certificate validated.");

		String algorithm = "SHA1WithRSA";

		// IAIK PKCS#11 providers are asked for the algorithm name with an "External" prefix; other
		// providers get the plain name.
		if (provider instanceof IAIKPkcs11) {
			algorithm = "External" + algorithm;
		}

		try {
			logger.info("Started signing data");
			// The stream is consumed in chunks of at most 256 bytes.
			byte[] data = new byte[256];

			final Signature signature = Signature.getInstance(algorithm, provider);
			final Provider p = secProvider.getProvider();
			if (p instanceof IAIKPkcs11) {
				final PKCS11PinProvider loginManager = new PKCS11PinProvider(pin, new EnterPinDialog(null), getSessionId());
				((IAIKPkcs11) p).setLoginManager(loginManager);
			}

			final PrivateKey key = secProvider.getPrivateKey(certificate.getLabel());
			signature.initSign(key);

			// read returns -1 at end of stream, ending the loop; each update passes only the bytes
			// actually read, so a short final chunk adds no stale buffer bytes.
			int bytesread = is.read(data);
			while (bytesread > 0) {
				signature.update(data, 0, bytesread);
				bytesread = is.read(data);
			}
			byte[] signatureResult = signature.sign();
			logger.info("Ended signing data");

			return new SignatureResult(signatureResult, certificate.getCertificate());
		} catch (IOException ex) {
			logger.warn("Signing failed", ex);
			throw new OperationFailedException("exception.general.io_exception", ex);
		} catch (SignatureException ex) {
			logger.warn("Signing failed", ex);
			throw new OperationFailedException("exception.signatures.signature_exception", ex);
		} catch (InvalidKeyException ex) {
			// An InvalidKeyException, for instance from initSign, is reported as a wrong PIN and
			// is not logged.
			throw new InvalidPinException();
		} catch (NoSuchAlgorithmException ex) {
			logger.warn("Signing failed", ex);
			throw new OperationFailedException("exception.general.no_such_algorithm", ex);
		} catch (Throwable ex) {
			logger.warn("Signing failed", ex);
			// The catch-all wraps the cause without a message key, unlike the specific cases
			// above.
			throw new OperationFailedException(ex);
		} finally {
			if (provider instanceof IAIKPkcs11) {
				((IAIKPkcs11) provider).getTokenManager().clearSessionPool(true);
			}
		}
	}

}
