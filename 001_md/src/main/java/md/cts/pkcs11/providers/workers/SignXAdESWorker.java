/*
 * Creates an XAdES signature with the key of the provider picked by the certificate's provider id
 * and writes it into an XML signature file. The signature is either a new one over files or a
 * counter-signature of an existing signature. call() validates the certificate, installs a PIN
 * login manager for IAIK PKCS#11 providers and opens or creates the signature file. It then builds
 * SignedInfo, key info and qualifying properties on a new SignatureInstance, signs, optionally
 * adds a time-stamp and complete references, and saves. It returns models of the saved file's
 * top-level signatures and clears the PKCS#11 session pool on every exit.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.QualifyingProperties;

import java.io.File;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignXAdESWorker extends AbstractWork<XadesSignatureModelContainer> {

	private static final Logger logger = LoggerFactory.getLogger(SignXAdESWorker.class);

	private final SignFileInputModel input;
	private final SecurityOperationProvider secProvider;

	public SignXAdESWorker(final SignFileInputModel input) {
		// The provider is resolved once, at construction, so key lookup, digests and signing in
		// call() all go through the same provider instance.
		this.secProvider = SecurityOperationsProviderManager.getProvider(input.getCertificate().getProviderId());
		this.input = input;
	}

	@Override
	public XadesSignatureModelContainer call() throws OperationFailedException, InvalidPinException {
		logger.info("Signing file  operation started...");
		// Done before the login manager is installed and before any key is requested from the
		// token.
		GlobalCertificateProvider.get().validateCertificate(input.getCertificate(), 1);
		logger.info("Certificate validated.");

		// pin stays null when the input carries none; it is handed as is to the PKCS#11 login
		// manager below, together with a PIN dialog for the requester.
		char[] pin = null;
		if (input.getPin() != null) {
			pin = input.getPin().toCharArray();
		}

		final Provider p = secProvider.getProvider();
		// Only IAIK PKCS#11 providers get a login manager; any other provider is used without one.
		if (p instanceof IAIKPkcs11) {
			final PKCS11PinProvider loginManager = new PKCS11PinProvider(pin, new EnterPinDialog(input.getRequester()), getSessionId());
			((IAIKPkcs11) p).setLoginManager(loginManager);
		}

		try {
			final PrivateKey key = secProvider.getPrivateKey(input.getCertificate().getLabel());
			final X509Certificate x509Certificate = input.getCertificate().getCertificate();

			// The requested algorithm is set before the XSec provider is configured; for a
			// counter-signature it is replaced further down by the digest algorithm of the
			// original signature.
			secProvider.setAlgorithm(input.getSignAlgorithm());
			final XSecProvider xsecProvider = secProvider.configureXsecProvider();

			if (xsecProvider == null) {
				throw new OperationFailedException("exception.general.provider_initialization_exception", new Exception("Cannot initialize provider"));
			}

			SignatureFile sf;
			File sigFile = null;
			// new File(null) throws NullPointerException; it is swallowed so that a missing path,
			// like a path to a file that does not exist, leads to a fresh empty SignatureFile
			// instead of an error.
			try {
				sigFile = new File(input.getSignatureFile());
			} catch (Throwable ex) {
				//do nothing with ex in this case.
			}
			if (sigFile != null && sigFile.exists()) {
				sf = new SignatureFile(sigFile);
			} else {
				sf = new SignatureFile();
			}

			// Read before the new signature is created, so the list holds only signatures already
			// in the file; its emptiness selects the re-signing branch below.
			final List<SignatureInstance> signatureInstances = sf.getTopLevelSignatures(xsecProvider);
			final SignatureInstance signature = sf.createNewSignature(xsecProvider);
			signature.setSignAlgorithmName(input.getSignAlgorithm());
			final List<XMLStructure> xmlObjects = new ArrayList<>();
			SignatureInstance originalSignature = null;
			final List<DataObjectFormat> dataObjectFormats = new ArrayList<>();

			final SignedInfo si;
			// Three cases: a non-blank signature reference makes a counter-signature; otherwise,
			// when the file already has signatures and the only file to sign is the signature file
			// itself, its embedded data is signed again; otherwise the listed files are digested
			// and signed.
			if (input.getSignatureReference() != null && !input.getSignatureReference().trim().isEmpty()) {
				originalSignature = sf.getSignatureByID(xsecProvider, input.getSignatureReference());

				if (originalSignature == null) {
					throw new OperationFailedException("exception.signatures.not_valid", new Exception("Original signature could not be found"));
				}

				// Only SHA-256, given by name or by the XML Encryption URI, selects SHA-256; any
				// other value falls back to SHA-1. The RSA signature algorithm is delegated to the
				// token provider's name so XSec signs with it.
				final String digestAlgorithm = originalSignature.getDigestAlgorithmFromFile();
				if ("SHA-256".equalsIgnoreCase(digestAlgorithm) || "http://www.w3.org/2001/04/xmlenc#sha256".equalsIgnoreCase(digestAlgorithm)) {
					secProvider.setAlgorithm("SHA-256");
					signature.setSignAlgorithmName("SHA-256");
					XSecProvider.setDelegationProvider("Signature.SHA256withRSA", secProvider.getProvider().getName());
				} else {
					signature.setSignAlgorithmName("SHA-1");
					secProvider.setAlgorithm("SHA-1");
					XSecProvider.setDelegationProvider("Signature.SHA1withRSA", secProvider.getProvider().getName());
				}

				// SignedInfo refers to the original signature, with the digest computed over the
				// bytes of its SignatureValue.
				si = signature.prepareSignInfo(originalSignature.getSignature(), secProvider.calculateDigest(originalSignature.getSignature().getSignatureValue().getValue()));
			} else if (!signatureInstances.isEmpty() && input.getFilesToSign().size() == 1 && input.getFilesToSign().contains(input.getSignatureFile())) {
				String encodedData = null;
				String fileObjectId = null;
				// The loop always stops after the first top-level signature, so only that one is
				// asked for the object id, even if it returns null.
				for (SignatureInstance sigInstance : signatureInstances) {
					if (fileObjectId == null) {
						fileObjectId = sigInstance.getObjectIDFromSignedFile();
						break;
					}
				}
				if (fileObjectId != null) {
					encodedData = sf.getDataForId(fileObjectId);
				}
				if (encodedData == null) {
					throw new OperationFailedException("exception.certificate.zerosizefile", new Exception("File with null data"));
				}

				// Here the map values are the decoded Base64 bytes of the embedded object, whereas
				// the last branch stores digests of the files.
				final Map<File, byte[]> filesAndHashes = new HashMap<>(input.getFilesToSign().size());
				for (String fileName : input.getFilesToSign()) {
					if (fileName == null) {
						throw new OperationFailedException("exception.certificate.nonamefile", new Exception("File with null name"));
					}
					filesAndHashes.put(new File(fileName), DatatypeConverter.parseBase64Binary(encodedData));
				}
				si = signature.prepareSignInfoEnveloping(filesAndHashes);

				for (File file : filesAndHashes.keySet()) {
					// Each file's bytes are embedded as a data object of the enveloping signature.
					xmlObjects.add(signature.addDataObject(sf, file, filesAndHashes.get(file)));
				}

				for (String fileName : input.getFilesToSign()) {
					dataObjectFormats.add(signature.prepareDataObjectProperties(fileName));
				}
			} else {
				// Each file is digested with the provider's current algorithm; a null name aborts
				// the whole operation before anything is signed.
				final Map<File, byte[]> filesAndHashes = new HashMap<>(input.getFilesToSign().size());
				for (String fileName : input.getFilesToSign()) {
					if (fileName == null) {
						throw new OperationFailedException("exception.certificate.nonamefile", new Exception("File with null name"));
					}
					filesAndHashes.put(new File(fileName), secProvider.calculateDigest(fileName));
				}

				// A null type or "Detached" in any case gives a detached signature over the
				// digests; any other type gives an enveloping one, with each file added as an
				// object.
				if (input.getType() == null || "Detached".equalsIgnoreCase(input.getType().toLowerCase())) {
					si = signature.prepareSignInfo(filesAndHashes);
				} else {
					si = signature.prepareSignInfoEnveloping(filesAndHashes);
					for (File file : filesAndHashes.keySet()) {
						xmlObjects.add(signature.addFileObject(sf, file));
					}
				}

				for (String fileName : input.getFilesToSign()) {
					dataObjectFormats.add(signature.prepareDataObjectProperties(fileName));
				}
			}

			// Key info and qualifying properties both carry the signer certificate; the qualifying
			// properties also get one data object format per file to sign.
			final KeyInfo ki = signature.prepareKeyInfo(x509Certificate);
			final QualifyingProperties qp = signature.prepareQualifyingProperties(x509Certificate, dataObjectFormats);

			signature.prepareSignature(qp, xmlObjects, si, ki);

			logger.info("Signing the data");
			DOMSignContext signatureContext;
			// A counter-signature is attached under the node that holds the referenced signature,
			// a new signature under the file's container node; either way the returned DOM context
			// is what the time-stamp and reference steps work on.
			if (input.getSignatureReference() != null && !input.getSignatureReference().trim().isEmpty()) {
				if (originalSignature == null) {
					throw new Exception("originalSignature is null");
				}
				signatureContext = originalSignature.addCounterSignature(key, signature.getSignature(), sf.getSignatureContainingNode(input.getSignatureReference()));
			} else {
				signatureContext = signature.sign(key, sf.getContainerNode());
			}
			logger.info("Data succesfully signed");

			// XAdES-T and XAdES-C both get a time-stamp, and XAdES-C then also gets complete
			// references; any other format, including null, skips both.
			if ("XAdES-T".equals(input.getSignFormat()) || "XAdES-C".equals(input.getSignFormat())) {
				logger.info("Attemting to contact time-stamp server");
				signature.addTimeStamp(signatureContext, x509Certificate);
				logger.info("Time-stamp added to signature.");
			}
			if ("XAdES-C".equals(input.getSignFormat())) {
				signature.addCompleteReferences(signatureContext, input.getCertificate());
				logger.info("Added complete references to signature.(XAdES-C)");
			}

			logger.info("Saving the file to the destination file");
			final File output;
			// With no destination the signature file path is used, so the source file is rewritten
			// in place.
			if (input.getDestinationFile() == null) {
				output = new File(input.getSignatureFile());
			} else {
				output = new File(input.getDestinationFile());
			}
			sf.writeToFile(output);
			logger.info("Destination file successfully saved");

			// Signatures are read again after writing, so the result describes the document as
			// saved, along with the output path.
			List<SignatureInstance> sigInstances = sf.getTopLevelSignatures(xsecProvider);
			final List<XAdESSignatureModel> sigModels = new ArrayList<>(sigInstances.size());
			for (SignatureInstance sigInstance : sigInstances) {
				sigModels.add(sigInstance.getSignatureInformation());
			}
			XadesSignatureModelContainer mc = new XadesSignatureModelContainer(sigModels);
			mc.setFileLocation(output.getPath());
			return mc;
		} catch (OperationFailedException ofex) {
			throw ofex;
		} catch (Throwable ex) {
			throw new OperationFailedException("exception.general.unknown_problem", ex);
		} finally {
			// The cleanup has its own try, so a failure there is only logged and cannot replace
			// the result or the exception of the signing.
			try {
				if (p instanceof IAIKPkcs11) {
					((IAIKPkcs11) p).getTokenManager().clearSessionPool(true);
				}
			} catch (Throwable ex) {
				logger.warn("call", ex);
			}

			logger.info("Signing operation finished.");
		}

	}

}
