/*
 * Encrypts one file under a password and writes the result to a second file. The choice between
 * two paths comes from the algorithm string given at construction. call runs
 * encryptWithSelectedAlgorithm, which maps that string to one of two paths. One is an IAIK CMS
 * password-based scheme written out by EncryptedDataStream. The other is a Bouncy Castle AES-CBC
 * path that writes its own header of salt, IV and key-size digest ahead of the ciphertext. Both
 * paths read the source path, destination path and password from final fields, wrap failures in
 * OperationFailedException and close the streams they opened, with unmatched algorithm strings
 * falling back to triple-DES.
 */
package md.cts.pkcs11.providers.workers;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EncryptedDataStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker for symmetric encrypting a file with password.
 * <p>
 * The encryption algorithm is specified by parameter; the AES variants use a custom defined
 * file format.</p>
 */
public final class EncryptCMSSymmetricWorker extends AbstractWork<EncryptDecryptFileResponseModel> {
    private final static Logger logger = LoggerFactory.getLogger(EncryptCMSSymmetricWorker.class);
    /**
     * Source path, opened for reading by whichever encryption path is chosen.
     */
    private final String fileToEncrypt;
    /**
     * Destination path, created or overwritten through FileOutputStream and also handed back to
     * the caller inside the response model.
     */
    private final String encryptedFile;
    /**
     * Selector matched against fixed names in encryptWithSelectedAlgorithm; any unmatched value,
     * including null, ends in the triple-DES default branch.
     */
    private final String algorithm;
    /**
     * The array is stored by reference, not copied, so it is read only when one of the encryption
     * paths runs.
     */
    private final char[] password;

    /**
     * Creates a new worker.
     *
     * @param fileName the full path of the file that needs to be encrypted
     * @param destinationFile the full path of the destination encrypted file
     * @param algorithm full name of the algorithm
     * @param password the password used to encrypt
     */
    public EncryptCMSSymmetricWorker(final String fileName, final String destinationFile,
                                     final String algorithm, final char[] password) {
        fileToEncrypt = fileName;
        this.password = password;
        encryptedFile = destinationFile;
        this.algorithm = algorithm;
    }

    /**
     * The response model is built only after encryption returns normally; any failure surfaces as
     * OperationFailedException and no model is returned.
     */
    @Override
    public EncryptDecryptFileResponseModel call()
            throws OperationFailedException, InvalidPinException {
        encryptWithSelectedAlgorithm();
        return new EncryptDecryptFileResponseModel(encryptedFile);
    }

    /**
     * Invokes one of the methods to perform symmetric encryption: defaultPBEEncryption (predefined) or
     * customBCEncryption (custom).
     */
    private void encryptWithSelectedAlgorithm()
            throws OperationFailedException {

        // Only this first name is compared ignoring case; the others must match exactly, so
        // "des_cbc" falls through to the triple-DES default.
        if ("3_KeyTripleDES_CBC".equalsIgnoreCase(algorithm)) {
            // The AlgorithmID constants are static and shared, so each branch passes a clone
            // rather than the constant itself.
            defaultPBEEncryption((AlgorithmID) AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC
                    .clone());
        } else if ("DES_CBC".equals(algorithm)) {
            defaultPBEEncryption((AlgorithmID) AlgorithmID.pbeWithMD5AndDES_CBC.clone());
        } else if ("RC2_CBC".equals(algorithm)) {
            defaultPBEEncryption((AlgorithmID) AlgorithmID.pbeWithSHAAnd40BitRC2_CBC.
                    clone());
        } else if ("128bit_AES".equals(algorithm)) {
            // The argument is the AES key length in bits; it also selects the key factory name and
            // is hashed into the file header.
            customBCEncryption(128);
        } else if ("192bit_AES".equals(algorithm)) {
            customBCEncryption(192);
        } else if ("256bit_AES".equals(algorithm)) {
            customBCEncryption(256);
        } else {
            //default algorithm
            defaultPBEEncryption((AlgorithmID) AlgorithmID
                    .pbeWithSHAAnd3_KeyTripleDES_CBC.clone());
        }
    }

    /**
     * Custom algorithm used for BCE encryption. The key length can be 128, 192 or 256,
     * the symmetric encryption is done with AES.
     * <p>
     * The resulted file will have the following form:
     * - first 16 bytes represents the salt
     * - next 16 bytes represents the initial vector
     * - then 64 bytes containing the hash of specific key length in bits.
     *</p>
     * @param keyBits the size of key (128, 192 or 256)
     */
    private void customBCEncryption(final Integer keyBits)
            throws OperationFailedException {
        // Starts as null so the catch below can tell whether the input was opened before the
        // failure.
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(fileToEncrypt));
            // If this open fails the input stream is already open, which is why the catch closes
            // it before rethrowing.
            outputStream = new BufferedOutputStream(new FileOutputStream(encryptedFile));
            logger.info("Reading the file that needs to be encrypted with password..");
        } catch (FileNotFoundException ex) {
            logger.warn("customBCEncryption", ex);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioex) {
                    logger.error("customBCEncryption", ioex);
                }
            }
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }
        try {
            // Salt and IV are fresh random values for each file and are stored unencrypted at the
            // start of the output, since decryption needs both to rebuild the key and start CBC.
            SecureRandom random = new SecureRandom();
            //selecting a salt
            byte[] passwordSalt = new byte[16];
            random.nextBytes(passwordSalt);
            //writing salt
            outputStream.write(passwordSalt);
            //selecting initial vector (IV)
            byte[] ivBytes = new byte[16];
            random.nextBytes(ivBytes);
            //writing the initial vector
            outputStream.write(ivBytes);
            //get sha-512 hash of current algorithm
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
            // Example: for 128 the digest covers the bytes of the text "128", giving 64 bytes of
            // SHA-512, so the header is 16 + 16 + 64 = 96 bytes before any ciphertext; a reader
            // can compare this digest to learn which key size was used.
            messageDigest.update(keyBits.toString().getBytes());
            byte[] keySizeDigest = messageDigest.digest();
            outputStream.write(keySizeDigest);
            logger.debug("encryptedAESType.length: {}", keySizeDigest.length);
            //generate the password key using salt
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password, passwordSalt, 65537, keyBits);
            // Security.addProvider returns -1 and changes nothing when a provider with the same
            // name is already installed, so repeated runs don't stack providers.
            Security.addProvider(new BouncyCastleProvider());
            String algorithmName;
            // Any value other than 128 or 192 gets the 256-bit name; the selector only ever passes
            // 128, 192 or 256.
            if (keyBits == 128) {
                algorithmName = "PBEWITHSHA256AND128BITAES-CBC-BC";
            } else if (keyBits == 192) {
                algorithmName = "PBEWITHSHA256AND192BITAES-CBC-BC";
            } else {
                algorithmName = "PBEWithSHA256And256BitAES-CBC-BC";
            }
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithmName, "BC");
            SecretKeySpec secretKey = new SecretKeySpec(keyFactory.generateSecret(pbeKeySpec).
                    getEncoded(), "AES");
            // The derived key bytes feed a low-level Bouncy Castle cipher directly, and the IV
            // paired with them is the same array already written to the header.
            KeyParameter keyParam = new KeyParameter(secretKey.getEncoded());
            CipherParameters params = new ParametersWithIV(keyParam, ivBytes);
            //encrypt using padding
            BlockCipherPadding padding = new PKCS7Padding();
            // PKCS7 always pads: a 20-byte file gives 32 bytes of ciphertext, while an exact
            // 32-byte file gives 48 because a whole block of padding is added.
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
                    new AESEngine()), padding);
            cipher.reset();
            cipher.init(true, params);
            //reading per 16 bytes of data
            byte[] buf = new byte[16];
            //at most 512 bytes encoded data flush into output
            byte[] obuf = new byte[512];
            int noBytesRead = 0;
            //number of encrypted bytes produced
            int noBytesProcessed = 0;
            logger.info("Encrypting the data...");

            // read returns -1 at end of file, ending the loop, and a short final read passes only
            // noBytesRead bytes on. The padded cipher can hold input back in its buffer, so a call
            // may emit fewer bytes than it was given, even none.
            while ((noBytesRead = inputStream.read(buf)) >= 0) {
                noBytesProcessed = cipher.processBytes(buf, 0, noBytesRead, obuf, 0);
                outputStream.write(obuf, 0, noBytesProcessed);
            }

            // doFinal emits the buffered remainder plus padding and must follow the loop; skipping
            // it would lose the last block.
            noBytesProcessed = cipher.doFinal(obuf, 0);
            logger.info ("Saving the encrypted data in the destination file");
            outputStream.write(obuf, 0, noBytesProcessed);
            outputStream.flush();
        } catch (IOException ex) {
            logger.error("customBCEncryption", ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.error("customBCEncryption", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (NoSuchProviderException ex) {
            logger.error("customBCEncryption", ex);
            throw new OperationFailedException("exception.general.no_such_provider", ex);
        } catch (InvalidKeySpecException | IllegalStateException | InvalidCipherTextException |
                DataLengthException ex) {
            logger.error("customBCEncryption", ex);
            throw new OperationFailedException(ex);
        } finally {
            // Reached only after both streams opened, because the earlier catch rethrows; separate
            // try blocks let the output close even if closing the input fails.
            try {
                inputStream.close();
            } catch (IOException ex) {
                logger.error("customBCEncryption", ex);
            }
            try {
                outputStream.close();
            } catch (IOException ex) {
                logger.error("customBCEncryption", ex);
            }
        }
        logger.info("BCE Encryption operation finished successfully");
    }

    /**
     * Encryption of the file based on default algorithms: 3_KeyTripleDES_CBC, DES_CBC or RC2_CBC.
     */
    private void defaultPBEEncryption(final AlgorithmID algorithm)
            throws OperationFailedException {
        FileInputStream dataInputStream;
        try {
            dataInputStream = new FileInputStream(fileToEncrypt);
            logger.info("Reading the file that needs to be encrypted..");
        } catch (FileNotFoundException ex) {
            logger.warn("defaultPBEEncryption", ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }
        try {
            // The stream wraps the already opened input; no output file exists yet at this point.
            EncryptedDataStream encryptedData = new EncryptedDataStream(dataInputStream, 128);
            FileOutputStream encryptedFileStream;
            try {
                // Key or algorithm failures in setupCipher stop the method here, before the
                // destination file is created.
                encryptedData.setupCipher(algorithm, password);
                logger.info("Encrypting the data...");
                // Assigned null so the finally below compiles and can skip closing when the
                // FileOutputStream constructor itself throws.
                encryptedFileStream = null;
            } catch (InvalidKeyException ex) {
                logger.error("defaultPBEEncryption", ex);
                throw new OperationFailedException(ex);
            } catch (NoSuchAlgorithmException ex) {
                logger.error("defaultPBEEncryption", ex);
                throw new OperationFailedException("exception.general.no_such_algorithm", ex);
            }

            try {
                encryptedFileStream = new FileOutputStream(encryptedFile);
                logger.info("Saving the encrypted data in the destination file");
                // writeTo encodes the CMS EncryptedData into the destination; a write failure
                // leaves a partial file and is reported as an io_exception_write failure.
                encryptedData.writeTo(encryptedFileStream);
            } catch (IOException ex) {
                logger.warn("defaultPBEEncryption", ex);
                throw new OperationFailedException("exception.general.io_exception_write", ex);
            } finally {
                if (encryptedFileStream != null) {
                    try {
                        encryptedFileStream.close();
                    } catch (IOException ex) {
                        logger.error("defaultPBEEncryption", ex);
                    }
                }
            }
        } finally {
            // Closes the source in every outcome once it was opened, including after a wrapped
            // failure from either inner block.
            try {
                dataInputStream.close();
            } catch (IOException ex) {
                logger.error("defaultPBEEncryption", ex);
            }
        }
        // Logged only when no exception escaped the blocks above.
        logger.info("PBE Encryption operation finished successfully");
    }

}
