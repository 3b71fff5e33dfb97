/*
 * Runs each file operation as a REST job against the shared agent, with inputs and outputs in a
 * fresh temporary folder per test, and then checks the files on disk. Password encryption is
 * tested for two algorithms, both with and without the .symmetric.p7m suffix. Certificate
 * encryption uses the card's encrypt certificate and PIN. Failed jobs still get a Location from
 * their POST, and the GET on it carries the status and the error header. Import tests check both
 * the agent's listing and the cache store file.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jersey.api.client.ClientResponse;

import java.nio.file.Files;
import java.nio.file.Path;

import md.cts.cryptography.providers.JKSCacheCertificateProvider;
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.ImportCertificateModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.moldsign.transferobjects.models.SingleCertificatesModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Encryption, decryption and safe delete over REST.
 */
class CryptoRestTest extends AgentTestBase {

    /**
     * The plaintext that plain() writes and every round trip expects back.
     */
    private static final byte[] CONTENT = "content to protect".getBytes();

    /**
     * A new folder per test, so file names can repeat across tests.
     */
    @TempDir
    Path tmp;

    @Test
    void passwordRoundTripInCmsAndInTheCustomAesFormat() throws Exception {
        // Algorithm names as the agent accepts them; each goes through the same encrypt and
        // decrypt steps.
        for (String algorithm : new String[]{"3_KeyTripleDES_CBC", "256bit_AES"}) {
            Path encrypted = tmp.resolve(algorithm + ".symmetric.p7m");
            run("encrypt/symmetric", new EncryptDecryptFileSymmetricInputModel(plain().toString(), encrypted.toString(), "secret", algorithm),
                    EncryptDecryptFileResponseModel.class);

            // no destination: the decrypted file is named after the encrypted one
            String decrypted = run("decrypt/symmetric", new EncryptDecryptFileSymmetricInputModel(encrypted.toString(), null, "secret"),
                    EncryptDecryptFileResponseModel.class).getFile();
            // For example, tmp/256bit_AES.symmetric.p7m decrypts to tmp/256bit_AES: the suffix is
            // removed to name the output.
            assertEquals(tmp.resolve(algorithm).toString(), decrypted);
            assertArrayEquals(CONTENT, Files.readAllBytes(Path.of(decrypted)), algorithm);
        }
    }

    @Test
    void passwordDecryptionWithoutTheSuffixKeepsTheEncryptedFile() throws Exception {
        for (String algorithm : new String[]{"3_KeyTripleDES_CBC", "256bit_AES"}) {
            Path encrypted = tmp.resolve(algorithm + ".enc");
            run("encrypt/symmetric", new EncryptDecryptFileSymmetricInputModel(plain().toString(), encrypted.toString(), "secret", algorithm),
                    EncryptDecryptFileResponseModel.class);
            // Kept so the check below can show that decryption leaves the encrypted file
            // unchanged.
            byte[] encryptedBytes = Files.readAllBytes(encrypted);

            // Without the known suffix, only the content of the decrypted file is checked, not its
            // name.
            String decrypted = run("decrypt/symmetric", new EncryptDecryptFileSymmetricInputModel(encrypted.toString(), null, "secret"),
                    EncryptDecryptFileResponseModel.class).getFile();
            assertArrayEquals(CONTENT, Files.readAllBytes(Path.of(decrypted)), algorithm);
            assertArrayEquals(encryptedBytes, Files.readAllBytes(encrypted), algorithm);
        }
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        Path encrypted = tmp.resolve("plain.symmetric.p7m");
        run("encrypt/symmetric", new EncryptDecryptFileSymmetricInputModel(plain().toString(), encrypted.toString(), "secret", "3_KeyTripleDES_CBC"),
                EncryptDecryptFileResponseModel.class);

        // the worker reports a wrong password as a wrong PIN
        ClientResponse result = get(post("decrypt/symmetric", new EncryptDecryptFileSymmetricInputModel(encrypted.toString(), null, "wrong")).getLocation());
        // The status is 401, not the 400 given for other failures.
        assertEquals(401, result.getStatus());
    }

    @Test
    void certificateRoundTripThroughTheCard() throws Exception {
        Path encrypted = tmp.resolve("plain.p7m");
        // Encrypted for the card certificate whose CN is Test encrypt.
        run("encrypt/asymmetric", new EncryptFileAsymmetricInputModel(plain().toString(), card("encrypt"), encrypted.toString()),
                EncryptDecryptFileResponseModel.class);

        Path decrypted = tmp.resolve("decrypted.txt");
        // Decrypted with that card's private key and the right PIN, into a named file.
        run("decrypt/asymmetric", new DecryptFileAsymmetricInputModel(encrypted.toString(), card("encrypt"), decrypted.toString(), PIN),
                EncryptDecryptFileResponseModel.class);
        assertArrayEquals(CONTENT, Files.readAllBytes(decrypted));

        // a wrong PIN: the card asks once for the PIN; closing the dialog refuses the key
        ClientResponse created = post("decrypt/asymmetric", new DecryptFileAsymmetricInputModel(encrypted.toString(), card("encrypt"), decrypted.toString(), "0000"));
        // The POST returns at once; the dialog is closed while the job waits, and only then is the
        // result read.
        cancelPinDialog();
        ClientResponse refused = get(created.getLocation());
        assertEquals(400, refused.getStatus());
        // The exact English error header text is part of what the test checks.
        assertEquals("The key or password is wrong", refused.getHeaders().getFirst("error"));
    }

    @Test
    void importedCertificateFileIsListed() throws Exception {
        // The revoked entry's certificate in its DER encoding.
        Path file = Files.write(tmp.resolve("revoked.cer"), pki.entry("revoked").getCertificate().getEncoded());
        run("certificates/import", new ImportCertificateModel(file.toString()), SingleCertificatesModel.class);

        // false also lists certificates without private keys, which is where an imported file's
        // certificate appears.
        assertTrue(certificates(false).stream().anyMatch(c -> c.getSubjectDN().contains("CN=Test revoked")));
    }

    @Test
    void failedImportKeepsTheCachedCertificates() throws Exception {
        Path file = Files.write(tmp.resolve("revoked.cer"), pki.entry("revoked").getCertificate().getEncoded());
        run("certificates/import", new ImportCertificateModel(file.toString()), SingleCertificatesModel.class);
        Path bad = Files.write(tmp.resolve("bad.cer"), CONTENT);
        // Content that is not a certificate is refused with 400.
        assertEquals(400, get(post("certificates/import", new ImportCertificateModel(bad.toString())).getLocation()).getStatus());

        // the store file as the agent reads it at its next start
        JKSCacheCertificateProvider restarted = new JKSCacheCertificateProvider(dir.resolve("home/cache/cache.jks").toString());
        assertTrue(restarted.getCertificates(false).stream().anyMatch(c -> c.getSubjectDN().contains("CN=Test revoked")));
    }

    @Test
    void anEmptyCacheStoreIsWrittenAgainByAnImport() throws Exception {
        Path file = Files.write(tmp.resolve("revoked.cer"), pki.entry("revoked").getCertificate().getEncoded());
        // A zero-byte file, which is not a valid keystore; the import must still succeed and
        // return a result.
        JKSCacheCertificateProvider cache = new JKSCacheCertificateProvider(Files.createFile(tmp.resolve("cache.jks")).toString());
        assertNotNull(cache.importCertificate(file.toString()));
    }

    @Test
    void safeDeleteRemovesTheFile() throws Exception {
        // A file of 100 000 zero bytes.
        Path file = Files.write(tmp.resolve("secret.bin"), new byte[100_000]);
        SafeDeleteResponseModel result = run("safedelete", new SafeDeleteInputModel(file.toString(), "DoD7", 0), SafeDeleteResponseModel.class);
        // The response names the deleted path.
        assertEquals(file.toString(), result.getFile());
        assertFalse(Files.exists(file));

        // A second delete of the now missing file fails with 400 and this error text.
        ClientResponse missing = get(post("safedelete", new SafeDeleteInputModel(file.toString(), "DoD7", 0)).getLocation());
        assertEquals(400, missing.getStatus());
        assertEquals("The file could not be deleted", missing.getHeaders().getFirst("error"));
    }

    @Test
    void safeDeleteOfAFolderFailsAndKeepsIt() throws Exception {
        Path folder = Files.createDirectory(tmp.resolve("folder"));
        // The same request for a directory fails, and the folder stays in place.
        assertEquals(400, get(post("safedelete", new SafeDeleteInputModel(folder.toString(), "DoD3", 0)).getLocation()).getStatus());
        assertTrue(Files.isDirectory(folder));
    }

    private Path plain() throws Exception {
        // Rewrites plain.txt on each call, so both loop rounds start from the same content.
        return Files.write(tmp.resolve("plain.txt"), CONTENT);
    }
}
