/*
 * Encrypts a file for a single certificate holder as CMS enveloped data and writes it to a
 * destination path. After the certificate check, the input stream is wrapped in an
 * EnvelopedDataStream with AES-128-CBC content encryption, and one RSA key-transport recipient is
 * built from the certificate. writeTo then streams the encrypted result out. Once the input has
 * been opened, an outer finally closes it and an inner finally closes the output.
 */
package md.cts.pkcs11.providers.workers;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.x509.X509ExtensionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypt "application/pkcs7-mime" file.
 *
 */
public final class EncryptCMSAsymmetricWorker extends AbstractWork<EncryptDecryptFileResponseModel> {

    /**
     * The logger to use for outputs to consoles.
     */
    private final static Logger logger = LoggerFactory.getLogger(EncryptCMSAsymmetricWorker.class);

    private final String fileToEncrypt;
    private final String destinationFile;
    /**
     * The recipient certificate: its public key wraps the content key, so only the matching
     * private key, as used by the asymmetric decrypt worker, can open the result.
     */
    private final CertificateModel certificate;

    /**
     * File name to encrypt and destination file where to write encrypted output.
     *
     * @param fileToEncrypt file name
     * @param destinationFile destination file output
     * @param certificate certificate that will be used to encrypt file.
     */
    public EncryptCMSAsymmetricWorker(String fileToEncrypt, String destinationFile, CertificateModel certificate) {
        this.fileToEncrypt = fileToEncrypt;
        this.destinationFile = destinationFile;
        this.certificate = certificate;
    }

    @Override
    public EncryptDecryptFileResponseModel call() throws OperationFailedException, InvalidPinException {

        // check certificate validity
        GlobalCertificateProvider.get().validateCertificate(certificate, 2);

        FileInputStream dataInputStream;
        try {
            dataInputStream = new FileInputStream(fileToEncrypt);
            logger.info("Reading the file that needs to be encrypted with certificate");
        } catch (FileNotFoundException ex) {
            logger.warn("call", ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }

        try {
            EnvelopedDataStream envelopedData;
            try {
                // The shared AlgorithmID constant is cloned so the stream gets its own instance
                // instead of the static one.
                envelopedData = new EnvelopedDataStream(dataInputStream, (AlgorithmID) AlgorithmID.aes128_CBC.clone());
            } catch (NoSuchAlgorithmException ex) {
                logger.error("call", ex);
                throw new OperationFailedException("exception.general.no_such_algorithm", ex);
            }

            // Here we are using RSA as key encryption algorithm.
            KeyTransRecipientInfo keyTransRecipientInfo;
            try {
                // With RSA key transport, the certificate's public key encrypts the content key
                // generated for this stream; an extension error while reading the certificate maps
                // to the certificate message key.
                keyTransRecipientInfo = new KeyTransRecipientInfo(certificate.getCertificate(), 0, AlgorithmID.rsaEncryption);
            } catch (X509ExtensionException ex) {
                logger.warn("call", ex);
                throw new OperationFailedException("exception.general.certificate_exception", ex);
            }

            // add recipient info to EnvelopedDataStream
            envelopedData.setRecipientInfos(new RecipientInfo[]{keyTransRecipientInfo});

            FileOutputStream envelopedDataOutputStream = null;
            try {
                envelopedDataOutputStream = new FileOutputStream(destinationFile);
                // writeTo reads the whole input through the stream, encrypts it and writes the DER
                // output in one pass, so the encryption work and any read or write I/O error
                // happen in this call.
                envelopedData.writeTo(envelopedDataOutputStream);
                logger.info("Encryption of the file started...");
            } catch (IOException ex) {
                logger.warn("call", ex);
                throw new OperationFailedException("exception.general.io_exception_write", ex);
            } finally {
                if (envelopedDataOutputStream != null) {
                    try {
                        envelopedDataOutputStream.close();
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
        }
        logger.info("Encryption of the file with a certificate finished.");
        // The response carries the destination path that the encrypted data was written to.
        return new EncryptDecryptFileResponseModel(destinationFile);
    }
}
