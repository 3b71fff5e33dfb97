/*
 * Removes one signature from a signed XML file, saves the result to a destination path and reports
 * the signatures left. The XSec provider is configured first and is reused when listing the
 * top-level signatures. That list is read from the same SignatureFile object after the deletion,
 * so it reflects the content that was written.
 */
package md.cts.pkcs11.providers.workers;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker for removing signature from signed file.
 *
 */
public final class DeleteSignatureWorker extends AbstractWork<XadesSignatureModelContainer> {

    /**
     * The logger to use for outputs to consoles.
     */
    private final static Logger logger = LoggerFactory.getLogger(DeleteSignatureWorker.class);

    private final DeleteSignatureInputModel input;
    private final SecurityOperationProvider secProvider;

    public DeleteSignatureWorker(SecurityOperationProvider secProvider, DeleteSignatureInputModel input) {
        this.secProvider = secProvider;
        this.input = input;
    }

    @Override
    public XadesSignatureModelContainer call() throws OperationFailedException, InvalidPinException {

        // configure XSecProvider before do anything.
        XSecProvider xSecProvider = secProvider.configureXsecProvider();

        logger.info("Procedure for deleting the selected signature started");

        SignatureFile sf = new SignatureFile(new File(input.getSignatureFile()));
        // The signature to remove is chosen by the reference in the input model, and the result is
        // saved to the destination path given in the input.
        sf.deleteSignature(input.getSignatureReference());

        logger.info("Signature deleted.");
        sf.writeToFile(new File(input.getDestinationFile()));

        // collect the remaining signature models for refresh.
        List<SignatureInstance> sigInstances = sf.getTopLevelSignatures(xSecProvider);
        // One model is added for each top-level signature, in the order returned, and the list is
        // presized to that count.
        List<XAdESSignatureModel> sigModels = new ArrayList<>(sigInstances.size());

        for (SignatureInstance sigInstance : sigInstances) {
            sigModels.add(sigInstance.getSignatureInformation());
        }
        logger.info("Changes saved.");
        // The container holds the models of the signatures still present after the deletion.
        return new XadesSignatureModelContainer(sigModels);
    }

}
