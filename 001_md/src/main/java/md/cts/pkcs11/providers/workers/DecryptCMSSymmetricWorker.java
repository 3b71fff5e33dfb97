/*
 * Decrypts a password-protected file in one of two formats and writes the plain bytes to a derived
 * destination path. call() first resolves the output name, then tries to read the input as CMS
 * encrypted data keyed by the password. If the input is not DER at all, call() closes what it
 * opened and hands over to customBCDecipher, which reads a raw header of salt, IV and key-size
 * digest and decrypts the rest with AES-CBC through Bouncy Castle. Both paths return a response
 * holding the final destination path, which call() may have changed from the one given.
 */
package md.cts.pkcs11.providers.workers;

import iaik.asn1.DerInputException;
import iaik.cms.CMSParsingException;
import iaik.cms.EncryptedDataStream;
import iaik.utils.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypt symmetric "application/pkcs7-mime" file.
 *
 */
public final class DecryptCMSSymmetricWorker extends AbstractWork<EncryptDecryptFileResponseModel> {

    /**
     * The logger to use for outputs to consoles.
     */
    private final static Logger logger = LoggerFactory.getLogger(DecryptCMSSymmetricWorker.class);
    private final String fileToDecrypt;
    /**
     * Password used both for CMS cipher setup and as the PBE password in the fallback path.
     */
    private final char[] password;
    /**
     * Not final because call() rewrites it from the input path and the suffix rules before
     * anything is written.
     */
    private String decryptedFile;

    /**
     * File to decrypt and file where to store decrypted file.
     *
     * @param fileName file to be decrypted.
     * @param destinationFile file path, where decrypted file will be saved.
     * @param password password to decrypt
     */
    public DecryptCMSSymmetricWorker(String fileName, String destinationFile, char[] password) {
        this.fileToDecrypt = fileName;
        this.password = password;
        this.decryptedFile = destinationFile;
    }

    /**
     * Builds the fallback decryptor: the derived AES key and the 16-byte IV from the file header
     * feed a CBC cipher whose PKCS7 padding is removed on doFinal.
     */
    private static PaddedBufferedBlockCipher getPaddedBufferedBlockCipher(SecretKeySpec secretKey, byte[] ivBytes) {
        KeyParameter keyParam = new KeyParameter(secretKey.getEncoded());
        ParametersWithIV keyParamwithIV = new ParametersWithIV(keyParam, ivBytes);

        // AES/CBC with PKCS7 padding, initialized for decryption
        PaddedBufferedBlockCipher pbbcb;
        PKCS7Padding padding = new PKCS7Padding();
        pbbcb = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), padding);
        pbbcb.reset();
        // init with false selects decryption mode, using the key and IV together.
        pbbcb.init(false, keyParamwithIV);
        return pbbcb;
    }

    /**
     * Decrypts the input file with the password.
     *
     */
    @Override
    public EncryptDecryptFileResponseModel call() throws OperationFailedException, InvalidPinException {
        // With no destination, the output path is taken from the input path, with the suffix
        // stripped below, or with ".decrypted" added when it has none.
        if (decryptedFile == null) {
            decryptedFile = fileToDecrypt;
        }
        // remove symmetric keyword from file
        if (decryptedFile.endsWith(".symmetric.p7m")) {
            // Examples: input report.pdf.symmetric.p7m with no destination gives report.pdf, and
            // input data.bin with no destination gives data.bin.decrypted. A given destination
            // that ends in .symmetric.p7m is stripped as well, and lastIndexOf removes only the
            // final occurrence.
            decryptedFile = decryptedFile.substring(0, decryptedFile.lastIndexOf(".symmetric.p7m"));
        } else if (decryptedFile.equals(fileToDecrypt)) {
            // the input must not be written over while it is read
            decryptedFile = fileToDecrypt + ".decrypted";
        }

        FileInputStream dataInputStream;
        try {
            dataInputStream = new FileInputStream(fileToDecrypt);
            logger.info("Reading the file encrypted with password...");

        } catch (FileNotFoundException ex) {
            logger.warn("", ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }

        EncryptedDataStream encryptedData = null;
        try {
            logger.info("Starting to decrypt the file...");
            // The EncryptedDataStream constructor parses the CMS header from the input;
            // setupCipher then derives the content key from the password, using the parameters
            // stored in the file.
            encryptedData = new EncryptedDataStream(dataInputStream);
            encryptedData.setupCipher(this.password);

        } catch (InvalidParameterSpecException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.decryption.invalid_parameters", ex);
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (CMSParsingException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.decryption.invalid_file_format", ex);
        } catch (DerInputException derException) {
            // not a CMS structure, fall back to bouncycastle.
            try {
                // close past streams
                if (encryptedData != null) {
                    encryptedData.getInputStream().close();
                }
            } catch (IOException ioe) {
                logger.error("", ioe);
            }
            // The file input is closed here because customBCDecipher opens the file again and
            // reads its header from the first byte.
            try {
                dataInputStream.close();
            } catch (IOException ex) {
                logger.error("", ex);
            }

            // use bouncycastle
            customBCDecipher();
            logger.info("File successfully decrypted.");
            return new EncryptDecryptFileResponseModel(decryptedFile);
        } catch (IOException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (InvalidKeyException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.decryption.invalid_key", ex);
        }

        // now try to decrypt input stream.
        InputStream decrypted = encryptedData.getInputStream();

        // decrypted file path should not contain .symmetric abbr.
        FileOutputStream decryptedFileStream = null;
        try {
            // Bytes are decrypted as copyStream pulls them from the CMS stream, so decryption
            // failures surface during this copy.
            decryptedFileStream = new FileOutputStream(decryptedFile);
            Util.copyStream(decrypted, decryptedFileStream, null);
            logger.info("Destination file successfully created.");

        } catch (IOException ex) {

            if (decryptedFileStream != null) {
                try {
                    decryptedFileStream.close();
                } catch (IOException ioex) {
                    logger.error("", ex);
                }
            }

            // On a write failure the partly written output is removed, so no truncated file stays
            // at the destination.
            File f = new File(decryptedFile);
            if (f.exists()) {
                f.delete();
            }

            logger.warn("", ex);
            throw new OperationFailedException("exception.general.io_exception_write", ex);

        } catch (Throwable ex) {
            // Any other failure during the copy, of any throwable type, is reported as
            // InvalidPinException without being logged.
            throw new InvalidPinException();
        } finally {

            // Runs on every outcome of the copy, closing the output and the original input stream.
            if (decryptedFileStream != null) {
                try {
                    decryptedFileStream.close();
                } catch (IOException ioex) {
                    logger.error("", ioex);
                }
            }

            try {
                dataInputStream.close();
            } catch (IOException ex) {
                logger.error("", ex);
            }
        }
        return new EncryptDecryptFileResponseModel(decryptedFile);
    }

    /**
     * Reads the fallback layout: 16 bytes of salt, 16 bytes of IV and a 64-byte SHA-512 digest of
     * the key size, so the ciphertext starts at offset 96. For example, a 144-byte file leaves 48
     * bytes, which is three AES blocks, and the last block carries the padding.
     */
    private void customBCDecipher() throws OperationFailedException {
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        try {
            is = new BufferedInputStream(new FileInputStream(fileToDecrypt));
            os = new BufferedOutputStream(new FileOutputStream(decryptedFile));

            byte[] passwordSalt = new byte[16];
            is.read(passwordSalt);

            int bits;
            byte[] ivBytes = new byte[16];
            is.read(ivBytes);

            // SHA-512 digest of the AES key size
            byte[] keySizeDigest = new byte[64];
            is.read(keySizeDigest);

            // check which aes type was used .
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            String algType;
            // The key size is not stored as plain text. The header digest is compared with SHA-512
            // of the strings 128 and 192, and any other value, including an unknown one, selects
            // 256 bits. digest() resets the MessageDigest, so one instance serves both
            // comparisons.
            if (Arrays.equals(digest.digest("128".getBytes()), keySizeDigest)) {
                bits = 128;
                algType = "PBEWITHSHA256AND128BITAES-CBC-BC";
            } else if (Arrays.equals(digest.digest("192".getBytes()), keySizeDigest)) {
                bits = 192;
                algType = "PBEWITHSHA256AND192BITAES-CBC-BC";

            } else {
                bits = 256;
                algType = "PBEWithSHA256And256BitAES-CBC-BC";
            }

            // After the first call, Security.addProvider returns -1 and changes nothing, because a
            // provider of that name is already installed; the factory lookup below asks for the BC
            // provider by name.
            Security.addProvider(new BouncyCastleProvider());

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algType, "BC");
            // The PBE key is derived from the password and the header salt with 65537 iterations
            // and the bit length chosen above. It is then rewrapped as a plain AES key spec for
            // the lightweight cipher.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password, passwordSalt, 65537, bits);

            SecretKeySpec secretKey = new SecretKeySpec(keyFactory.generateSecret(pbeKeySpec).getEncoded(), "AES");

            PaddedBufferedBlockCipher pbbcb = getPaddedBufferedBlockCipher(secretKey, ivBytes);

            // load file
            byte[] buf = new byte[16]; // AES block size
            byte[] obuf = new byte[512];
            int noBytesRead = 0;
            int noBytesProcessed = 0;

            // The input is fed 16 bytes at a time. The padded cipher holds back the last block, so
            // the output of each call fits in obuf, and doFinal then emits that block with its
            // PKCS7 padding removed. For example, 48 ciphertext bytes that end in 4 bytes of
            // padding give 44 plain bytes written in total.
            while ((noBytesRead = is.read(buf)) >= 0) {
                noBytesProcessed = pbbcb.processBytes(buf, 0, noBytesRead, obuf, 0);
                os.write(obuf, 0, noBytesProcessed);
            }
            noBytesProcessed = pbbcb.doFinal(obuf, 0);
            os.write(obuf, 0, noBytesProcessed);
            os.flush();

        } catch (FileNotFoundException ex) {
            logger.warn("", ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        } catch (IOException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (NoSuchProviderException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.no_such_provider", ex);
        } catch (InvalidKeySpecException | DataLengthException | IllegalStateException | InvalidCipherTextException ex) {
            logger.error("", ex);
            throw new OperationFailedException(ex);
        } finally {
            // Output is closed before input, and each close failure is only logged, so the other
            // stream still gets closed.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    logger.error("", ex);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    logger.error("", ex);
                }
            }
        }
    }
}
