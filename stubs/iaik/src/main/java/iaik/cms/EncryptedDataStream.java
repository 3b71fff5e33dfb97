// Stand-in for IAIK-CMS iaik.cms.EncryptedDataStream: a password-encrypted (PBE) CMS EncryptedData
// message written or read as a stream. The BER is written and parsed with BouncyCastle; the PBE
// ciphers are the JDK's (PKCS#12 3DES and RC2-40, PKCS#5 MD5/DES).
package iaik.cms;

import iaik.asn1.DerInputException;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class EncryptedDataStream {

    private static final int ITERATIONS = 2000;
    private static final AlgorithmID[] PBE_ALGORITHMS = {AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC,
        AlgorithmID.pbeWithMD5AndDES_CBC, AlgorithmID.pbeWithSHAAnd40BitRC2_CBC};

    private InputStream content;
    private int blockSize;
    private AlgorithmIdentifier algorithm;
    private Cipher cipher;

    /** Prepares to encrypt the content; blockSize is the length of the BER octet string chunks. */
    public EncryptedDataStream(InputStream content, int blockSize) {
        this.content = content;
        this.blockSize = blockSize;
    }

    /**
     * Reads the header of an EncryptedData message up to its encrypted content. Input that is not
     * BER at all raises DerInputException; BER of another type raises CMSParsingException.
     */
    public EncryptedDataStream(InputStream in) throws IOException, CMSParsingException {
        ContentInfoParser contentInfo;
        try {
            contentInfo = new ContentInfoParser((ASN1SequenceParser) new ASN1StreamParser(in).readObject());
        } catch (IOException | RuntimeException ex) {
            throw new DerInputException("not DER encoded: " + ex.getMessage());
        }
        if (!CMSObjectIdentifiers.encryptedData.equals(contentInfo.getContentType())) {
            throw new CMSParsingException("not a CMS EncryptedData: " + contentInfo.getContentType());
        }
        try {
            ASN1SequenceParser encryptedData = (ASN1SequenceParser) contentInfo.getContent(BERTags.SEQUENCE);
            encryptedData.readObject(); // version
            EncryptedContentInfoParser info = new EncryptedContentInfoParser((ASN1SequenceParser) encryptedData.readObject());
            algorithm = info.getContentEncryptionAlgorithm();
            content = ((ASN1OctetStringParser) info.getEncryptedContent(BERTags.OCTET_STRING)).getOctetStream();
        } catch (IOException | RuntimeException ex) {
            throw new CMSParsingException("damaged CMS EncryptedData: " + ex.getMessage(), ex);
        }
    }

    /** Sets up encryption with the password, a random salt and the PBE algorithm given. */
    public void setupCipher(AlgorithmID pbeAlgorithm, char[] password)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        algorithm = new AlgorithmIdentifier(pbeAlgorithm.getAlgorithm().toASN1ObjectIdentifier(),
                new PKCS12PBEParams(salt, ITERATIONS));
        try {
            cipher = pbeCipher(Cipher.ENCRYPT_MODE, pbeAlgorithm.getName(), password, salt, ITERATIONS);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new InvalidKeyException(ex.getMessage(), ex);
        }
    }

    /** Sets up decryption with the password and the PBE parameters stored in the message. */
    public void setupCipher(char[] password) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidParameterSpecException {
        String name = null;
        for (AlgorithmID pbe : PBE_ALGORITHMS) {
            if (pbe.getAlgorithm().toASN1ObjectIdentifier().equals(algorithm.getAlgorithm())) {
                name = pbe.getName();
            }
        }
        if (name == null) {
            throw new NoSuchAlgorithmException("unsupported content encryption " + algorithm.getAlgorithm());
        }
        PKCS12PBEParams params;
        try {
            params = PKCS12PBEParams.getInstance(algorithm.getParameters());
        } catch (RuntimeException ex) {
            throw new InvalidParameterSpecException("bad PBE parameters: " + ex.getMessage());
        }
        cipher = pbeCipher(Cipher.DECRYPT_MODE, name, password, params.getIV(), params.getIterations().intValue());
    }

    private static Cipher pbeCipher(int mode, String name, char[] password, byte[] salt, int iterations)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            SecretKey key = SecretKeyFactory.getInstance(name).generateSecret(new PBEKeySpec(password));
            Cipher c = Cipher.getInstance(name);
            c.init(mode, key, new PBEParameterSpec(salt, iterations));
            return c;
        } catch (InvalidKeySpecException ex) {
            throw new InvalidKeyException(ex.getMessage(), ex);
        } catch (NoSuchPaddingException ex) {
            throw new NoSuchAlgorithmException(ex.getMessage(), ex);
        }
    }

    /** Writes ContentInfo(EncryptedData) as BER, encrypting the content while it is read. */
    public void writeTo(OutputStream out) throws IOException {
        BERSequenceGenerator contentInfo = new BERSequenceGenerator(out);
        contentInfo.addObject(CMSObjectIdentifiers.encryptedData);
        BERSequenceGenerator encryptedData = new BERSequenceGenerator(contentInfo.getRawOutputStream(), 0, true);
        encryptedData.addObject(new ASN1Integer(0));
        BERSequenceGenerator info = new BERSequenceGenerator(encryptedData.getRawOutputStream());
        info.addObject(CMSObjectIdentifiers.data);
        info.addObject(algorithm);
        BEROctetStringGenerator octets = new BEROctetStringGenerator(info.getRawOutputStream(), 0, false);
        try (OutputStream encrypting = new CipherOutputStream(octets.getOctetOutputStream(new byte[blockSize]), cipher)) {
            Util.copyStream(content, encrypting, null);
        }
        info.close();
        encryptedData.close();
        contentInfo.close();
    }

    /**
     * The decrypted content once setupCipher has run, otherwise the encrypted one. A wrong password
     * shows at the end of the content as an IllegalStateException, not as an IOException.
     */
    public InputStream getInputStream() {
        if (cipher == null) {
            return content;
        }
        return new FilterInputStream(content) {
            private byte[] buffer = new byte[0];
            private int position;
            private boolean finished;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (position == buffer.length) {
                    if (finished) {
                        return -1;
                    }
                    byte[] chunk = new byte[4096];
                    int n = in.read(chunk);
                    try {
                        if (n == -1) {
                            finished = true;
                            buffer = cipher.doFinal();
                        } else {
                            buffer = cipher.update(chunk, 0, n);
                        }
                    } catch (GeneralSecurityException ex) {
                        throw new IllegalStateException("wrong password or damaged content", ex);
                    }
                    buffer = buffer == null ? new byte[0] : buffer;
                    position = 0;
                }
                int count = Math.min(len, buffer.length - position);
                System.arraycopy(buffer, position, b, off, count);
                position += count;
                return count;
            }
        };
    }
}
