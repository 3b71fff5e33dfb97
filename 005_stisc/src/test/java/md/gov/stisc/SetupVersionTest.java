/*
 * Checks SetupVersion.calculateHash against two fixed 64-digit lowercase hex digests, one for an
 * empty stream and one for the ASCII bytes of "abc", so any change to the digest or its hex form
 * fails here.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SetupVersionTest {

    @Test
    void calculateHashGivesBlake3() {
        assertEquals("af1349b9f5f9a1a6a0404dea36dcc9499bcb25c9adc112b7cc9a93cae41f3262",
                SetupVersion.calculateHash(new ByteArrayInputStream(new byte[0])));
        assertEquals("6437b3ac38465133ffb63b75273a8db548c558465d79db03fd359c6cd5bd9d85",
                SetupVersion.calculateHash(new ByteArrayInputStream("abc".getBytes(StandardCharsets.US_ASCII))));
    }
}
