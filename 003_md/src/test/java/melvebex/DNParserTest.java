/*
 * Tests DNParser on both string forms of an X500Principal. getName() gives the RFC 2253 form with
 * no spaces; toString() gives a form with ", " separators, quoted values and OID-named attributes.
 * Lookups are by exact attribute-type text. Input that cannot be parsed leaves every lookup null.
 */
package melvebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class DNParserTest {

    private static final X500Principal SUBJECT = new X500Principal(
            "CN=Ion Popescu, SERIALNUMBER=2001234567890, O=\"Org, SRL\", OID.2.5.4.20=022000000, C=MD");

    @Test
    void readsTheRfc2253Form() {
        DNParser dn = new DNParser(new X500Principal("C=MD, CN=MoldSign QCA 3A").getName());

        assertEquals("MoldSign QCA 3A", dn.get("CN"));
        assertEquals("MD", dn.get("C"));
        assertNull(dn.get("O"));
        // Keys are matched exactly, so "cn" finds nothing even though "CN" is present.
        assertNull(dn.get("cn"), "attribute types match case included");
    }

    @Test
    void readsTheToStringFormWithQuotesAndOids() {
        DNParser dn = new DNParser(SUBJECT.toString());

        assertEquals("Ion Popescu", dn.get("CN"));
        assertEquals("2001234567890", dn.get("SERIALNUMBER"));
        assertEquals("Org, SRL", dn.get("O"));
        assertEquals("022000000", dn.get("OID.2.5.4.20"));
        assertEquals("MD", dn.get("C"));
    }

    @Test
    void malformedOrEmptyGivesNull() {
        assertNull(new DNParser("CN=\"unterminated").get("CN"));
        // An attribute with an empty type makes the whole string fail to parse. CN is null even
        // though "CN=a" follows.
        assertNull(new DNParser("=x, CN=a").get("CN"));
        assertNull(new DNParser("").get("CN"));
        // An attribute present with an empty value gives "" and not null. That tells "present but
        // empty" apart from "absent".
        assertEquals("", new DNParser("O=x, CN=").get("CN"));
    }
}
