package md.cts.moldsign.transferobjects.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.Test;

/**
 * The agent's answer to a PDF signing, as its REST service writes it in XML.
 */
class SignPdfResponseModelTest {

    @Test
    void travelsWithTheSavedPath() {
        StringWriter xml = new StringWriter();
        // Round trip through XML, which needs SignPdfResponseModel to have a no-argument
        // constructor for JAXB.
        JAXB.marshal(new SignPdfResponseModel("/tmp/signed.pdf"), xml);

        assertEquals("/tmp/signed.pdf", JAXB.unmarshal(new StringReader(xml.toString()), SignPdfResponseModel.class).getSaveToPath());
    }
}
