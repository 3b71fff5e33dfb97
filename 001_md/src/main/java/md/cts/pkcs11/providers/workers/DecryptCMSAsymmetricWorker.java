/*
 * Decrypts a CMS enveloped-data file with the private key that matches a chosen certificate, and
 * writes the plain content to a destination path. call() first installs the CMS security provider
 * globally and checks the certificate. For a PKCS#11 provider it then registers a login manager
 * that carries the pin and this worker's session id, before the private key is fetched by the
 * certificate label. The input is parsed as a stream, and the recipient entry made for the
 * certificate is located; its index drives cipher setup before the content is copied to the output
 * file. Once the file is open, an outer finally closes the input and, for PKCS#11, clears the
 * token session pool.
 */
package md.cts.pkcs11.providers.workers;

import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.utils.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypt "application/pkcs7-mime" file.
 *
 */
public final class DecryptCMSAsymmetricWorker extends AbstractWork<EncryptDecryptFileResponseModel> {

    /**
     * The logger to use for outputs to consoles.
     */
    private final static Logger logger = LoggerFactory.getLogger(DecryptCMSAsymmetricWorker.class);
    private final String fileToDecrypt;
    private final String destinationFile;
    private final CertificateModel certificate;
    /**
     * Pin handed to the PKCS#11 login manager; it is only used when the provider is an IAIKPkcs11
     * instance.
     */
    private final char[] pin;

    private final SecurityOperationProvider secProvider;

    /**
     * Create worker to decrypt "application/pkcs7-mime" file.
     *
     * @param secProvider security provider to use for decryption process
     * @param fileToDecrypt file path for file that need to be decrypted
     * @param destinationFile destination path where decrypted file will be saved
     */
    public DecryptCMSAsymmetricWorker(SecurityOperationProvider secProvider, String fileToDecrypt, String destinationFile, CertificateModel certificate, char[] pin) {
        this.secProvider = secProvider;
        this.fileToDecrypt = fileToDecrypt;
        this.destinationFile = destinationFile;
        this.certificate = certificate;
        this.pin = pin;
    }

    @Override
    public EncryptDecryptFileResponseModel call() throws OperationFailedException, InvalidPinException {
        Provider provider = secProvider.getProvider();
        // set the CMS security provider, since this works on the cms file type.
        SecurityProvider cmsSecurityProvider = secProvider.getSecurityProvider();
        // The CMS security provider is a static setting, so it is set on each call to match this
        // worker's provider before any CMS parsing or cipher setup below.
        SecurityProvider.setSecurityProvider(cmsSecurityProvider);

        // check certificate validity
        GlobalCertificateProvider.get().validateCertificate(certificate, 2);
        if (provider instanceof IAIKPkcs11) {

            // set here the login manager that supplies the pin to tokens.
            PKCS11PinProvider loginManager = new PKCS11PinProvider(pin, new EnterPinDialog(null), getSessionId());

            ((IAIKPkcs11) provider).setLoginManager(loginManager);
        }

        // The key is looked up by the certificate's label, so that label has to name the key pair
        // of the certificate validated above.
        PrivateKey key = secProvider.getPrivateKey(certificate.getLabel());

        FileInputStream dataInputStream;
        try {
            dataInputStream = new FileInputStream(fileToDecrypt);
            logger.info("Reading the file that should be decrypted...");
        } catch (FileNotFoundException ex) {
            logger.error("call", ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }

        try {
            EnvelopedDataStream envelopedData = null;
            try {
                // Parsing failures are split: I/O errors and a malformed CMS structure each map to
                // their own message key.
                envelopedData = new EnvelopedDataStream(dataInputStream);
            } catch (IOException ex) {
                logger.error("call", ex);
                throw new OperationFailedException("exception.general.io_exception", ex);
            } catch (CMSParsingException ex) {
                logger.error("call", ex);
                throw new OperationFailedException("exception.decryption.invalid_file_format", ex);
            }

            // check if this file was encrypted with the selected certificate -
            // we select here one level only. 
            RecipientInfo[] infos = envelopedData.getRecipientInfos();
            // -1 marks no match. The loop keeps the first recipient whose info matches the
            // certificate; for example, with three recipients where the second matches,
            // recipientIndex becomes 1 and that entry is used for cipher setup.
            int recipientIndex = -1;

            // for each info
            for (int i = 0; i < infos.length; i++) {
                RecipientInfo recipientInfo = infos[i];
                if (recipientInfo.isRecipientInfoFor(certificate.getCertificate()) != null) {
                    // we found required recipient info
                    recipientIndex = i;
                    break;
                }
            }

            // now check if all was ok, if not then throw an exception with wrong certificate. 
            if (recipientIndex == -1) {
                // Reported as a wrong-certificate error, because no recipient entry in the file
                // was made for this certificate.
                throw new OperationFailedException("exception.decryption.wrong_certificate",
                        new Exception("The selected certificate was not used for encrypting of this file"));
            }

            InputStream decrypted = null;
            FileOutputStream decryptedFileStream = null;
            try {
                // start decrypting file
                logger.info("Starting to decrypt the file ...");
                // setupCipher unwraps the content-encryption key of the chosen recipient with the
                // private key. The returned stream yields plain bytes as it is read, so the bulk
                // decryption happens inside copyStream.
                envelopedData.setupCipher(key, recipientIndex);
                decrypted = envelopedData.getInputStream();
                decryptedFileStream = new FileOutputStream(destinationFile);
                Util.copyStream(decrypted, decryptedFileStream, null);

            } catch (IOException ex) {
                logger.error("call", ex);
                throw new OperationFailedException("exception.general.io_exception", ex);
            } catch (InvalidKeyException ex) {
                logger.error("call", ex);
                throw new OperationFailedException("exception.decryption.invalid_key", ex);
            } catch (NoSuchAlgorithmException ex) {
                logger.error("call", ex);
                throw new OperationFailedException("exception.general.no_such_algorithm", ex);
            } catch (CMSException ex) {
                logger.error("call", ex);
                throw new OperationFailedException("exception.decryption.invalid_file_format", ex);
            } finally {
                if (decryptedFileStream != null) {
                    try {
                        decryptedFileStream.close();
                        logger.info("File successfully decrypted.");
                    } catch (IOException ex) {
                        logger.error("call", ex);
                    }
                }

            }
        } finally {
            try {
                dataInputStream.close();
            } catch (IOException ex) {
                logger.error("call", ex);
            }
            if (provider instanceof IAIKPkcs11) {
                // now clear pool, on every path.
                ((IAIKPkcs11) provider).getTokenManager().clearSessionPool(true);
            }
        }
        // The response carries only the destination path; the decrypted content is already written
        // there.
        return new EncryptDecryptFileResponseModel(destinationFile);
    }
}
