// Stand-in for IAIK-CMS iaik.cms.EnvelopedDataStream: a CMS EnvelopedData message written or read as
// a stream, handed on to BouncyCastle CMS. The recipient's private key works through the provider of
// the current iaik.cms.SecurityProvider.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

public class EnvelopedDataStream {

    private InputStream content;
    private AlgorithmID contentEncryptionAlgorithm;
    private RecipientInfo[] recipientInfos = new RecipientInfo[0];
    private CMSEnvelopedDataParser parser;
    private InputStream decrypted;

    /** Prepares to envelope the content, encrypted with the given algorithm. */
    public EnvelopedDataStream(InputStream content, AlgorithmID contentEncryptionAlgorithm)
            throws NoSuchAlgorithmException {
        // This stub accepts only AES-128-CBC, whereas IAIK-CMS also takes other content-encryption
        // algorithms.
        if (!AlgorithmID.aes128_CBC.equals(contentEncryptionAlgorithm)) {
            throw new NoSuchAlgorithmException(contentEncryptionAlgorithm.getName());
        }
        this.content = content;
        this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
    }

    /** Reads the header of an enveloped message up to its encrypted content. */
    public EnvelopedDataStream(InputStream in) throws IOException, CMSParsingException {
        try {
            parser = new CMSEnvelopedDataParser(in);
        } catch (org.bouncycastle.cms.CMSException | RuntimeException ex) {
            throw new CMSParsingException("not a CMS EnvelopedData: " + ex.getMessage(), ex);
        }
        List<RecipientInfo> infos = new ArrayList<>();
        for (RecipientInformation information : parser.getRecipientInfos().getRecipients()) {
            if (information instanceof KeyTransRecipientInformation) {
                infos.add(new KeyTransRecipientInfo((KeyTransRecipientInformation) information));
            }
        }
        recipientInfos = infos.toArray(new RecipientInfo[0]);
    }

    public void setRecipientInfos(RecipientInfo[] recipientInfos) {
        this.recipientInfos = recipientInfos;
    }

    public RecipientInfo[] getRecipientInfos() {
        return recipientInfos;
    }

    /** Writes the message (BER), encrypting the content while it is read. */
    public void writeTo(OutputStream out) throws IOException {
        CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
        for (RecipientInfo info : recipientInfos) {
            generator.addRecipientInfoGenerator(info.generator);
        }
        ASN1ObjectIdentifier algorithm = contentEncryptionAlgorithm.getAlgorithm().toASN1ObjectIdentifier();
        try (OutputStream encrypting = generator.open(out, new JceCMSContentEncryptorBuilder(algorithm).build())) {
            Util.copyStream(content, encrypting, null);
        } catch (org.bouncycastle.cms.CMSException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /** Unwraps the content-encryption key of the given recipient with its private key. */
    public void setupCipher(Key key, int recipientInfoIndex)
            throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
        if (!(key instanceof PrivateKey)) {
            throw new InvalidKeyException("a private key is needed");
        }
        JceKeyTransEnvelopedRecipient recipient = new JceKeyTransEnvelopedRecipient((PrivateKey) key);
        Provider provider = SecurityProvider.getSecurityProvider().getKeyProvider();
        if (provider != null) {
            // A token's cipher logs in when it gets the key: done once here, so a failed login is
            // the key's InvalidKeyException, not asked again by BouncyCastle's unwrap-then-decrypt.
            try {
                Cipher.getInstance("RSA/ECB/PKCS1Padding", provider).init(Cipher.DECRYPT_MODE, key);
            } catch (NoSuchPaddingException ex) {
                throw new NoSuchAlgorithmException(ex.getMessage(), ex);
            }
            recipient.setProvider(provider);
        }
        // The content is decrypted in software whatever the key's provider is.
        recipient.setContentProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        recipient.setMustProduceEncodableUnwrappedKey(true);
        try {
            decrypted = recipientInfos[recipientInfoIndex].information.getContentStream(recipient).getContentStream();
        } catch (org.bouncycastle.cms.CMSException | IOException ex) {
            throw new CMSException("cannot decrypt the content: " + ex.getMessage(), ex);
        }
    }

    /** The decrypted content, once setupCipher has run. */
    public InputStream getInputStream() {
        return decrypted;
    }
}
