/*
 * Drives the agent's PDF endpoints over HTTP and checks what they write with iText on disk. Most
 * tests build a one-paragraph PDF in a per-test temporary directory through pdf() and wrap it in a
 * SignPdfInputModel with pdfInput(). They then either sign it with the base class's run helper, or
 * post it and fetch the job's outcome from the returned Location with get. The preview check box
 * is cleared once in noPreview before any test, so signing goes ahead without the preview. The
 * files original.pdf and signed.pdf have fixed names, so each test relies on its own fresh temp
 * directory.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.awt.Component;
import java.awt.Container;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.swing.JCheckBox;
import javax.xml.bind.JAXB;
import javax.ws.rs.core.MediaType;

import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.clientcardmanager.ui.configuration.popups.DriversConfigurationPanel;
import md.cts.moldsign.transferobjects.models.SignDataInputModel;
import md.cts.moldsign.transferobjects.models.SignDataResponseModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.gov.stisc.ConstStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PDF signatures over REST: PAdES and PAdES-T with the card's key and a visible signature
 * without the preview, PDF verification, and /sign/data for allowed web sites.
 */
class PdfRestTest extends AgentTestBase {

    @TempDir
    Path tmp;

    /**
     * Static, so it runs once for the class; checkBox returns null when no box has that label, and
     * the call then fails with a NullPointerException before any test runs.
     */
    @BeforeAll
    static void noPreview() {
        // the tray's Options switch
        checkBox(new DriversConfigurationPanel(), "Pdf Preview ON").setSelected(false);
    }

    @Test
    void padesSignatureVerifiesAndFailsAfterAChange() throws Exception {
        // signPdf returns the path the job was asked to write, so the asserts read the agent's
        // output file directly.
        Path signed = signPdf(SignPdfInputModel.PADES);
        // The original has no signatures, so the single name found here is the agent's own.
        assertEquals(1, new PdfReader(signed.toString()).getAcroFields().getSignatureNames().size());
        assertTrue(run("sign/pdf/verify", new VerifyPdfInputModel(signed.toString()), VerifyPdfResponseModel.class).isValid());

        // a byte of the binary comment after the header: the file still reads, its hash differs
        byte[] pdf = Files.readAllBytes(signed);
        // XOR with 1 flips only the lowest bit, so the length and every byte offset stay the same
        // and only the digest over the signed bytes changes.
        pdf[10] ^= 1;
        Files.write(signed, pdf);
        // A tampered file is expected to end the verify job with status 400, not with a
        // valid=false result.
        assertEquals(400, get(post("sign/pdf/verify", new VerifyPdfInputModel(signed.toString())).getLocation()).getStatus());
    }

    @Test
    void pdfVerifyFailsForContentAddedAfterTheSignature() throws Exception {
        Path signed = signPdf(SignPdfInputModel.PADES);
        Path changed = tmp.resolve("changed.pdf");
        try (OutputStream out = Files.newOutputStream(changed)) {
            // The true argument opens the stamper in append mode, so the signed revision stays
            // byte for byte and the text is added as an incremental update; '\0' keeps the file's
            // PDF version.
            PdfStamper stamper = new PdfStamper(new PdfReader(signed.toString()), out, '\0', true);
            // Puts the phrase on page 1 at x 36, y 700 points, with no rotation.
            ColumnText.showTextAligned(stamper.getOverContent(1), Element.ALIGN_LEFT, new Phrase("added text"), 36, 700, 0);
            stamper.close();
        }
        // The signed bytes are unchanged, so this expects the endpoint to reject a file whose
        // signature no longer covers the whole document.
        assertEquals(400, get(post("sign/pdf/verify", new VerifyPdfInputModel(changed.toString())).getLocation()).getStatus());
    }

    @Test
    void pdfVerifyNamesAnUnsignedDocument() throws Exception {
        // The freshly written PDF carries no signature at all.
        ClientResponse result = get(post("sign/pdf/verify", new VerifyPdfInputModel(pdf().toString())).getLocation());
        assertEquals(400, result.getStatus());
        // The error header carries the localized message from the agent's exception bundle, so the
        // test compares against the same key rather than fixed text.
        assertEquals(ClientCardManager.exceptionBundle.getString("exception.signatures.verification.not_signed"), result.getHeaders().getFirst("error"));
    }

    @Test
    void padesFailsWhenTheSignedFileCannotBeReplaced() throws Exception {
        SignPdfInputModel input = pdfInput(SignPdfInputModel.PADES);
        // A directory at the signed-file path, with a file inside so it is not empty, leaves
        // nothing the agent can replace with its output.
        Files.write(Files.createDirectories(Path.of(input.getSignedFile())).resolve("kept.txt"), "kept".getBytes());
        ClientResponse result = get(post("sign/pdf", input).getLocation());
        assertEquals(400, result.getStatus());
        // The expected failure is the write error from the exception bundle, reported through the
        // error header.
        assertEquals(ClientCardManager.exceptionBundle.getString("exception.general.io_exception_write"), result.getHeaders().getFirst("error"));
    }

    @Test
    void padesTSignatureCarriesATimeStamp() throws Exception {
        Path signed = signPdf(SignPdfInputModel.PADES_T);
        AcroFields fields = new PdfReader(signed.toString()).getAcroFields();
        // verifySignature returns the signature's PKCS#7 data; its time-stamp token is non-null
        // only when the signature carries a time stamp, as PAdES-T does.
        assertNotNull(fields.verifySignature(fields.getSignatureNames().get(0)).getTimeStampToken());
    }

    @Test
    void signDataServesOnlyAllowedSites() throws Exception {
        // The Base64 payload is XML, to be signed as embedded XAdES with SHA-256 by the card's
        // sign certificate; the model has no PIN field.
        SignDataInputModel input = new SignDataInputModel(Base64.getEncoder().encodeToString("<data/>".getBytes()),
                null, SignFileInputModel.SHA256, SignFileInputModel.XADES, null, SignFileInputModel.EMBEDDED, card("sign"), null);
        // A site other than the allowed origin gets 401, so an empty session id is enough for this
        // request.
        assertEquals(401, signData("http://other.example", input, "").statusCode());

        // a PIN session of an earlier signature, since /sign/data takes no PIN
        String data = Files.write(tmp.resolve("a.txt"), "a".getBytes()).toString();
        // Signs a small file detached, with the PIN, to open a PIN session on the card.
        ClientResponse earlier = post("sign/file", new SignFileInputModel(List.of(data), null, tmp.resolve("a.xades").toString(), null,
                card("sign"), SignFileInputModel.XADES, PIN, SignFileInputModel.DETACHED, SignFileInputModel.SHA256, false));
        // keep_pin_session=1 on the result request keeps the session open after the job; its id is
        // then read from the sessionId header of the first response.
        assertEquals(200, get(URI.create(earlier.getLocation() + "?keep_pin_session=1")).getStatus());

        // The allowed origin with the kept session is accepted with 201 and a Location to poll.
        HttpResponse<String> created = signData(ORIGIN, input, earlier.getHeaders().getFirst("sessionId"));
        assertEquals(201, created.statusCode());
        ClientResponse result = get(URI.create(created.headers().firstValue("Location").orElseThrow()));
        assertEquals(200, result.getStatus());
        // The data field is Base64 of the whole signed XML, and SignatureValue appearing in it
        // shows a signature was written.
        String xml = new String(Base64.getDecoder().decode(result.getEntity(SignDataResponseModel.class).getData()));
        assertTrue(xml.contains("SignatureValue"));
    }

    @Test
    void pdfWithAnEndedPinSessionIsNotSigned() throws Exception {
        SignPdfInputModel input = pdfInput(SignPdfInputModel.PADES);
        input.setSignedFile(tmp.resolve("ended.pdf").toString());
        // Posted with Jersey directly, since this request needs a use_pin_session query; the id
        // ended names a session that is over, which is expected to give 410.
        assertEquals(410, Client.create().resource(ConstStore.localBaseUrl).path("sign/pdf").queryParam("use_pin_session", "ended")
                .type(MediaType.APPLICATION_XML).post(ClientResponse.class, input).getStatus());

        // the card's jobs run one after another: once this one is done, a job of the 410 would be too
        input.setSignedFile(tmp.resolve("later.pdf").toString());
        // Signs with the normal PIN into a different file, so ended.pdf could only come from the
        // refused request.
        run("sign/pdf", input, SignPdfResponseModel.class);
        // ended.pdf must not exist, so the 410 request wrote nothing.
        assertFalse(Files.exists(tmp.resolve("ended.pdf")));
    }

    /**
     * Signs a new PDF in the given format and returns the path of the signed file.
     */
    private Path signPdf(String format) throws Exception {
        SignPdfInputModel input = pdfInput(format);
        run("sign/pdf", input, SignPdfResponseModel.class);
        return Path.of(input.getSignedFile());
    }

    /**
     * Writes a one-page PDF with a single paragraph to original.pdf, overwriting it on each call.
     */
    private Path pdf() throws Exception {
        Path original = tmp.resolve("original.pdf");
        Document document = new Document();
        try (OutputStream out = Files.newOutputStream(original)) {
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph("signed text"));
            // Closing the document finishes writing the PDF, so it must happen inside the try
            // while the stream is still open.
            document.close();
        }
        return original;
    }

    /**
     * Each call writes a new original.pdf and targets signed.pdf in the same directory, with
     * SHA-256, the card's sign certificate and the test PIN.
     */
    private SignPdfInputModel pdfInput(String format) throws Exception {
        SignPdfInputModel input = new SignPdfInputModel();
        input.setOriginalFile(pdf().toString());
        input.setSignedFile(tmp.resolve("signed.pdf").toString());
        input.setFormat(format);
        input.setAlgorithm(SignFileInputModel.SHA256);
        input.setCertificate(card("sign"));
        input.setPin(PIN);
        return input;
    }

    /**
     * With the JDK client: HttpURLConnection drops an Origin header.
     */
    private static HttpResponse<String> signData(String origin, SignDataInputModel input, String pinSession) throws Exception {
        // JAXB.marshal turns the model into the XML body that the Content-Type header announces.
        StringWriter xml = new StringWriter();
        JAXB.marshal(input, xml);
        // An empty pinSession still adds use_pin_session to the query, with an empty value.
        HttpRequest request = HttpRequest.newBuilder(URI.create(ConstStore.localBaseUrl + "/sign/data?use_pin_session=" + pinSession))
                .header("Origin", origin).header("Content-Type", MediaType.APPLICATION_XML)
                .POST(HttpRequest.BodyPublishers.ofString(xml.toString())).build();
        // Builds a new client for each call and reads the body as a string; the caller checks the
        // status.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Searches the component tree depth-first for the first JCheckBox whose text equals the label
     * exactly, and returns null when none matches.
     */
    private static JCheckBox checkBox(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JCheckBox && text.equals(((JCheckBox) component).getText())) {
                return (JCheckBox) component;
            }
            // A JCheckBox is itself a Container, so a box with other text is searched as well; it
            // holds no boxes, so that search only returns null.
            if (component instanceof Container) {
                JCheckBox found = checkBox((Container) component, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
