/*
 * Tests SignMultipleFilesPanel.signFiles against a local HttpServer on TestPorts.HTTP that answers
 * every path under /sign like the agent. It answers POSTs with 201 plus Location and sessionId
 * headers, and GETs with an empty XML result, or with 400 and an error header when failResult is
 * set. Each request's method and URI goes into requests and each POST body into bodies, so the
 * tests can check the call order, the PIN-session query parameters and the JAXB-unmarshalled input
 * models. A new server is bound before each test and stopped after it, so the fixed port is free
 * for the next one.
 */
package md.cts.moldsign.msccm.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXB;

import md.cts.moldsign.msccm.TestPorts;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.rest.clients.SignaturesClient;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Sign tab's requests, against a stand-in of the agent's sign resources that records them.
 */
class SignMultipleFilesPanelTest {

    /**
     * One "METHOD uri" entry per request, in arrival order; its size also numbers the Location and
     * sessionId given to a POST, so the first POST gets .../PKCS11/1 and s1.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Bodies of POST requests only, so index 0 is the first file sent and index 1 the second.
     */
    private final List<String> bodies = new ArrayList<>();
    /**
     * When non-null, every GET answers 400 with this text in the error header, while POSTs still
     * succeed.
     */
    private String failResult = null;
    private HttpServer agent;

    @TempDir
    Path dir;

    @BeforeEach
    void startAgent() throws IOException {
        // Backlog 0 lets the JDK pick its default queue length.
        agent = HttpServer.create(new InetSocketAddress("127.0.0.1", TestPorts.HTTP), 0);
        // Every path starting with /sign, such as /sign/file and /sign/pdf, reaches answer.
        agent.createContext("/sign", this::answer);
        agent.start();
    }

    @AfterEach
    void stopAgent() {
        // A delay of 0 closes at once without waiting for open exchanges, which frees the port
        // before the next test binds it.
        agent.stop(0);
    }

    /**
     * POST: 201 with the Location and sessionId the agent gives; GET: an empty result.
     */
    private void answer(HttpExchange ex) throws IOException {
        // The URI string keeps its query, so recorded entries include parts like
        // ?keep_pin_session=1.
        final String uri = ex.getRequestURI().toString();
        requests.add(ex.getRequestMethod() + " " + uri);
        if ("POST".equals(ex.getRequestMethod())) {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // getPath drops the query. For POST /sign/pdf?use_pin_session=s1, requests already
            // holds 3 entries, so the Location is /sign/pdf/PKCS11/3 and the sessionId is s3.
            final String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().add("Location", "http://127.0.0.1:" + TestPorts.HTTP + path + "/PKCS11/" + requests.size());
            ex.getResponseHeaders().add("sessionId", "s" + requests.size());
            // A length of -1 sends no response body.
            ex.sendResponseHeaders(201, -1);
        } else if (failResult != null) {
            ex.getResponseHeaders().add("error", failResult);
            ex.sendResponseHeaders(400, -1);
        } else {
            // The root element is chosen by URI prefix, so a PDF result gets signPdfResponseModel
            // and any other gets an XAdES container; both are empty.
            final byte[] body = (uri.startsWith("/sign/pdf") ? "<signPdfResponseModel/>" : "<xadesSignatureModelContainer/>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/xml");
            // The exact length is given up front because the body is known.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
        // Closing ends the exchange, so the client receives the complete response.
        ex.close();
    }

    @Test
    void signsTextAndPdfWithOnePinEntry() throws Exception {
        final String txt = dir.resolve("a.txt").toString();
        final String pdf = dir.resolve("b.pdf").toString();
        // Only the signature file is created; a.txt and b.pdf need no content because the stub
        // never reads them. The taken a.txt.xades name leads to "a.txt (1).xades" below.
        Files.createFile(dir.resolve("a.txt.xades"));
        final List<String> signed = new ArrayList<>();

        // The s1 in the second POST is the sessionId header the stub returned for the first POST,
        // and PKCS11/3 is the Location it returned for that second POST.
        SignMultipleFilesPanel.signFiles(new SignaturesClient(), Arrays.asList(txt, pdf), null, SignFileInputModel.XADES_T,
                SignFileInputModel.EMBEDDED, SignPdfInputModel.PADES_T, signed);

        // the first result keeps the PIN session, the second request uses it and ends it
        assertEquals(Arrays.asList("POST /sign/file", "GET /sign/file/PKCS11/1?keep_pin_session=1",
                "POST /sign/pdf?use_pin_session=s1", "GET /sign/pdf/PKCS11/3"), requests);

        // Only POSTs fill bodies, so entry 0 is the text-file request and entry 1 the PDF request.
        final SignFileInputModel sfim = JAXB.unmarshal(new StringReader(bodies.get(0)), SignFileInputModel.class);
        assertEquals(Arrays.asList(txt), sfim.getFilesToSign());
        assertNull(sfim.getSignatureFile());
        assertEquals(SignFileInputModel.XADES_T, sfim.getSignFormat());
        assertEquals(SignFileInputModel.EMBEDDED, sfim.getType());
        final SignPdfInputModel spim = JAXB.unmarshal(new StringReader(bodies.get(1)), SignPdfInputModel.class);
        assertEquals(pdf, spim.getOriginalFile());
        assertEquals(SignPdfInputModel.PADES_T, spim.getFormat());

        // an existing signature file is not written over
        assertEquals(Arrays.asList(dir.resolve("a.txt (1).xades").toString(), dir.resolve("b_signed.pdf").toString()), signed);
        // The output names sent in the request bodies match the list signFiles filled, so that
        // list reports where the agent was told to write.
        assertEquals(signed, Arrays.asList(sfim.getDestinationFile(), spim.getSignedFile()));
    }

    @Test
    void failedResultStopsWithTheAgentsMessage() {
        // Setting this before the call makes the first GET fail.
        failResult = "The certificate is revoked";
        final List<String> signed = new ArrayList<>();

        final ServerException ex = assertThrows(ServerException.class, () -> SignMultipleFilesPanel.signFiles(new SignaturesClient(),
                Arrays.asList(dir.resolve("a.txt").toString(), dir.resolve("b.txt").toString()), null, SignFileInputModel.XADES,
                SignFileInputModel.DETACHED, SignPdfInputModel.PADES, signed));

        assertEquals("The certificate is revoked", ex.getMessage());
        // Two requests mean the POST and failed GET for a.txt; b.txt was never posted, so signing
        // stopped at the first failure.
        assertEquals(2, requests.size());
        // Nothing is added to the list for a failed file.
        assertEquals(0, signed.size());
    }

    @Test
    void signOperationPutsTheFileInTheList() {
        final SignMultipleFilesPanel panel = new SignMultipleFilesPanel();

        // The relative name is resolved against the working directory, so the list holds its
        // absolute path.
        panel.setSelectedFile("-sign", "report.pdf");

        assertEquals(Arrays.asList(new File("report.pdf").getAbsolutePath()), panel.getFiles());
    }
}
