/*
 * Runs the HTTP time-stamp processor against a local time-stamp authority that refuses the
 * requested hash algorithm. It then checks that the refusal reaches the caller as a
 * TimeStampException naming the PKIFailureInfo bit.
 */
package md.cts.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.structures.AlgorithmID;
import iaik.xml.crypto.xades.timestamp.TimeStampException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.xml.crypto.OctetStreamData;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.TestPki;
import stubs.pki.TsaServer;

class HTTPTSPTimeStampProcessorSITest {

    @Test
    void refusedRequestGivesTheFailureInfo(@TempDir Path dir) throws Exception {
        TsaServer tsa = TsaServer.start(TestPki.create(dir));
        try {
            // a real hash that the authority does not accept
            AlgorithmID sha512_224 = new AlgorithmID("2.16.840.1.101.3.4.2.5", "SHA-512/224");
            // The processor is built with the SHA-512/224 AlgorithmID, so its request carries that
            // hash.
            HTTPTSPTimeStampProcessorSI processor = new HTTPTSPTimeStampProcessorSI("http://127.0.0.1:18602/timestamp/01", 0, sha512_224);
            OctetStreamData data = new OctetStreamData(new ByteArrayInputStream("signature value".getBytes(StandardCharsets.UTF_8)));

            TimeStampException ex = assertThrows(TimeStampException.class, () -> processor.timeStamp(data));
            // PKIFailureInfo.badAlg is an int, so the expected text ends with its decimal value.
            assertEquals("Failed to receive time-stamp, " + PKIFailureInfo.badAlg, ex.getMessage());
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            tsa.stop();
        }
    }
}
