/*
 * Reads a signature file and returns the information of each of its top-level signatures, in the
 * order SignatureFile lists them. When a signed object id is found, the container also carries
 * that object's encoded data. No key or PIN is involved, and the security provider is used only to
 * configure XSec.
 */
package md.cts.pkcs11.providers.workers;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XAdESSignatureInfoWorker extends AbstractWork<XadesSignatureModelContainer> {

	private static final Logger logger = LoggerFactory.getLogger(XAdESSignatureInfoWorker.class);
	
	private final String signatureFile;

	private final SecurityOperationProvider secProvider;

	public XAdESSignatureInfoWorker(final SecurityOperationProvider secProvider, final String signatureFile) {
		this.secProvider = secProvider;
		this.signatureFile = signatureFile;
	}

	@Override
	public XadesSignatureModelContainer call() throws OperationFailedException, InvalidPinException {
		logger.info("Get file info operation started.");
		final XSecProvider xSecProvider = secProvider.configureXsecProvider();

		SignatureFile sf = new SignatureFile(new File(signatureFile));
		// An empty list still gives a container, holding no signature models and no encoded data.
		List<SignatureInstance> signatureInstances = sf.getTopLevelSignatures(xSecProvider);

		List<XAdESSignatureModel> signatureInfos = new ArrayList<>(signatureInstances.size());

		// The object id comes from the first signature that reports one; the rest only add their
		// information.
		String fileObjectId = null;
		for (SignatureInstance sigInstance : signatureInstances) {
			signatureInfos.add(sigInstance.getSignatureInformation());
			if (fileObjectId == null) {
				fileObjectId = sigInstance.getObjectIDFromSignedFile();
			}
		}
		XadesSignatureModelContainer xsmc = new XadesSignatureModelContainer(signatureInfos);

		// The encoded data stays unset when no signature names an object.
		if (fileObjectId != null) {
			xsmc.setEncodedData(sf.getDataForId(fileObjectId));
		}

		logger.info("Getting file info operation finished.");
		return xsmc;
	}

}
