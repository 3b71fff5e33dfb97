/*
 * Checks one XAdES signature, chosen by id within a signature file, against digests of the given
 * files. The digest algorithm recorded in the signature sets the provider's algorithm and the RSA
 * delegation provider before any file is hashed, so the file digests match what the signature
 * expects. An invalid signature yields a false result instead of an exception.
 */
package md.cts.pkcs11.providers.workers;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerifySignedFileWorker extends AbstractWork<VerifySignedFileResponseModel> {

	private static final Logger logger = LoggerFactory.getLogger(VerifySignedFileWorker.class);

	private final String signatureFile;
	private final List<String> files;
	private final String signatureId;

	private final SecurityOperationProvider secProvider;

	public VerifySignedFileWorker(final SecurityOperationProvider secProvider, final String signatureFile, final List<String> files, final String signatureId) {
		this.secProvider = secProvider;
		this.signatureFile = signatureFile;
		this.files = files;
		this.signatureId = signatureId;
	}

	@Override
	public VerifySignedFileResponseModel call() throws OperationFailedException, InvalidPinException {
		final XSecProvider xSecProvider = secProvider.configureXsecProvider();
		final Map<String, byte[]> hashes = new HashMap<>();

		logger.info("Verify file operation");
		final SignatureFile sf = new SignatureFile(new File(signatureFile));
		final SignatureInstance signature = sf.getSignatureByID(xSecProvider, signatureId);

		// An unknown id is an error, not a negative result.
		if (signature == null) {
			throw new OperationFailedException("signature not found", null);
		}

		String algorithm = signature.getDigestAlgorithmFromFile();
		// Only SHA-256, by name or XML Encryption URI, selects SHA-256; every other value is
		// handled as SHA-1.
		if (algorithm.equalsIgnoreCase("SHA-256") || algorithm.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#sha256")) {
			secProvider.setAlgorithm("SHA-256");
			signature.setSignAlgorithmName("SHA-256");
			XSecProvider.setDelegationProvider("Signature.SHA256withRSA", secProvider.getProvider().getName());
		} else {
			signature.setSignAlgorithmName("SHA-1");
			secProvider.setAlgorithm("SHA-1");
			XSecProvider.setDelegationProvider("Signature.SHA1withRSA", secProvider.getProvider().getName());
		}

		// With a null list, validate gets an empty map; keys are the file paths exactly as passed
		// in.
		if (files != null) {
			for (String file : files) {
				hashes.put(file, secProvider.calculateDigest(file));
			}
		}

		logger.info("Attempting to validate the signed file...");
		// Validation runs against the digests computed with the algorithm chosen above, keyed by
		// path.
		boolean valid = signature.validate(hashes);

		logger.info("Verify signed file operation finished successfully");
		return new VerifySignedFileResponseModel(valid);
	}

}
