/*
 * Checks that JarChecker accepts a jar signed with the test PKI's code signing entry, then refuses
 * the same jar once an entry has been appended after signing. The trust store is written to the
 * test classpath root before any check runs. The altered copy is rebuilt from the signed bytes
 * kept in memory.
 */
package md.cts.pkcs11.global;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.AllowedSitesServer;
import stubs.pki.TestPki;

/**
 * The allowed-sites jar as the stand-in signs it with the test PKI's code signing certificate.
 */
class JarCheckerTest {

    @TempDir
    Path dir;

    @Test
    void unsignedEntryUnderMetaInfIsRefused() throws Exception {
        TestPki pki = TestPki.create(dir.resolve("pki"));
        pki.writeTrustStore(Paths.get(JarCheckerTest.class.getResource("/").toURI()));
        byte[] signed = AllowedSitesServer.accessList(pki.entry("codesign"), "https://gov\\.md");
        Path jar = dir.resolve("accessList.jar");
        Files.write(jar, signed);
        assertTrue(JarChecker.checkJar(jar.toString()));

        // the same jar with a versioned entry added after signing
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(signed));
                ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                // transferTo stops at the end of the current entry, because ZipInputStream reads
                // -1 there.
                in.transferTo(out);
            }
            // The original manifest has no digest for this entry, and its pattern would match
            // every http origin.
            out.putNextEntry(new ZipEntry("META-INF/versions/9/accessList.txt"));
            out.write("http://.*\n".getBytes());
        }
        assertFalse(JarChecker.checkJar(jar.toString()));
    }
}
