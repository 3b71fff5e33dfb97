/*
 * Exercises the agent's XAdES endpoints end to end. Test files are written into a per-test temp
 * directory and signed through sign/file by the sign and signInput helpers. They are then read
 * back with info and checked with verify, and each of these helpers calls the base class's run.
 * signInput uses detached XAdES when format or type is null, always with SHA-256 and the card's
 * sign certificate. sign adds an optional signature reference, which makes the request a
 * counter-signature. Some tests post and then fetch the job's Location, so a refusal shows up as a
 * status code and an error header. One test swaps the inherited time-stamp server for a refusing
 * one on the same port and restores it afterwards.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignSimpleDataInputModel;
import md.cts.moldsign.transferobjects.models.SignSimpleDataResponseModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.TsaServer;

/**
 * XAdES over REST: raw signature, file signatures, info, verify, delete, time-stamp and
 * counter-signature, with the card's "sign" key.
 */
class XadesRestTest extends AgentTestBase {

    @TempDir
    Path tmp;

    @Test
    void signDataGivesRawSignatureOfTheCard() throws Exception {
        CertificateModel card = card("sign");
        SignSimpleDataInputModel input = new SignSimpleDataInputModel();
        input.setData("data to sign");
        input.setCertificate(card);
        input.setPin(PIN);

        SignSimpleDataResponseModel result = run("sign", input, SignSimpleDataResponseModel.class);

        // The raw signature is checked with SHA1withRSA against the card certificate's public key,
        // over the same bytes that were sent as data.
        java.security.Signature check = java.security.Signature.getInstance("SHA1withRSA");
        check.initVerify(card.getCertificate().getPublicKey());
        check.update("data to sign".getBytes());
        // The signature arrives Base64 encoded.
        assertTrue(check.verify(Base64.getDecoder().decode(result.getSignature())));
    }

    @Test
    void signsDetachedAndEmbeddedAndListsTheSignature() throws Exception {
        // Two files are signed detached into one new XAdES file.
        XadesSignatureModelContainer detached = sign(List.of(file("a.txt"), file("b.txt")), null, tmp.resolve("ab.xades"), null, null, PIN);
        // References starting with # point inside the signature document; the others name the
        // external files, one for each input.
        assertEquals(2, detached.getSignatures().get(0).getReferences().stream().filter(r -> !r.getReference().startsWith("#")).count());

        // more than one 100 KiB read buffer
        byte[] big = new byte[150 * 1024];
        // The fixed seed gives the same content on every run.
        new Random(1).nextBytes(big);
        Path bigFile = Files.write(tmp.resolve("big.bin"), big);
        Path embedded = tmp.resolve("big.xades");
        sign(List.of(bigFile.toString()), null, embedded, null, SignFileInputModel.EMBEDDED, PIN);
        // Base64 grows data by 4/3: 150 KiB is 153600 bytes, which becomes 204800 as Base64, so a
        // larger file must hold all of it.
        assertTrue(Files.size(embedded) > big.length * 4 / 3, "the whole file is embedded");

        // info reads the signature back from the file; the first entry is its only signature.
        XAdESSignatureModel signature = info(embedded).getSignatures().get(0);
        assertTrue(signature.getSigner().getSubjectDN().contains("CN=Test sign"));
        assertNotNull(signature.getTimeSigned());
        assertFalse(signature.getReferences().isEmpty());
        // An embedded signature needs no external files, hence the empty list.
        assertTrue(verify(embedded, List.of(), signature.getId()));
    }

    @Test
    void embeddedFilesEachHaveTheirOwnObject() throws Exception {
        Path signatureFile = tmp.resolve("ab.xades");
        XAdESSignatureModel signature = sign(List.of(file("a.txt"), file("b.txt")), null, signatureFile, null, SignFileInputModel.EMBEDDED, PIN).getSignatures().get(0);
        // Each embedded file must get its own #FileObject- reference, so two files give two
        // distinct ones.
        assertEquals(2, signature.getReferences().stream().map(r -> r.getReference()).filter(r -> r.startsWith("#FileObject-")).distinct().count());
        assertTrue(verify(signatureFile, List.of(), signature.getId()));
    }

    @Test
    void coSigningAnEmbeddedFileSignsItsDocument() throws Exception {
        Path signatureFile = tmp.resolve("a.xades");
        // The first signature embeds a.txt; its id tells it apart from the co-signature below.
        String first = sign(List.of(file("a.txt")), null, signatureFile, null, SignFileInputModel.EMBEDDED, PIN).getSignatures().get(0).getId();
        // The XAdES file is given as the data, as the existing signature file and as the
        // destination; of the signatures returned, the one with a new id is the co-signature.
        XAdESSignatureModel second = sign(List.of(signatureFile.toString()), signatureFile.toString(), signatureFile, null, SignFileInputModel.EMBEDDED, PIN)
                .getSignatures().stream().filter(s -> !s.getId().equals(first)).findFirst().get();
        // substring(1) drops the leading #, leaving the Id attribute value to search for.
        String objectId = second.getReferences().stream().map(r -> r.getReference()).filter(r -> r.startsWith("#FileObject-")).findFirst().get().substring(1);
        // Captures the text inside the element with that Id, up to the next tag; this is a plain
        // regex over the file, not an XML parse.
        Matcher object = Pattern.compile("Id=\"" + objectId + "\"[^>]*>([^<]*)<").matcher(Files.readString(signatureFile));
        assertTrue(object.find());
        // The MIME decoder allows line breaks in the Base64; decoding to a.txt's content shows the
        // co-signature signed the embedded document rather than the XAdES file.
        assertEquals("content of a.txt", new String(Base64.getMimeDecoder().decode(object.group(1)), StandardCharsets.UTF_8));
        assertTrue(verify(signatureFile, List.of(), second.getId()));
    }

    @Test
    void verificationFailsAfterTheSignedFileChanges() throws Exception {
        String data = file("a.txt");
        Path signatureFile = tmp.resolve("a.xades");
        String id = sign(List.of(data), null, signatureFile, null, null, PIN).getSignatures().get(0).getId();
        assertTrue(verify(signatureFile, List.of(data), id));

        // Rewriting the data file after signing changes its digest, and verify is then expected to
        // return false rather than fail the request.
        Files.write(Path.of(data), "changed data".getBytes());
        assertFalse(verify(signatureFile, List.of(data), id));
    }

    @Test
    void deleteRemovesOneOfTwoSignatures() throws Exception {
        String data = file("a.txt");
        Path signatureFile = tmp.resolve("a.xades");
        sign(List.of(data), null, signatureFile, null, null, PIN);
        // Signing again into the existing signature file adds a second signature, so the returned
        // container lists two.
        List<XAdESSignatureModel> both = sign(List.of(data), signatureFile.toString(), signatureFile, null, null, PIN).getSignatures();
        assertEquals(2, both.size());

        // Both paths are the same signature file, and the id is that of the first signature.
        DeleteSignatureInputModel input = new DeleteSignatureInputModel(signatureFile.toString(), signatureFile.toString(), both.get(0).getId());
        List<XAdESSignatureModel> left = run("sign/file/delete", input, XadesSignatureModelContainer.class).getSignatures();
        assertEquals(1, left.size());
        // The one left is the second signature, so the delete matched by id and not by position.
        assertEquals(both.get(1).getId(), left.get(0).getId());
    }

    @Test
    void unknownSignatureIdAndWrongPinAreRefused() throws Exception {
        String data = file("a.txt");
        Path signatureFile = tmp.resolve("a.xades");
        sign(List.of(data), null, signatureFile, null, null, PIN);

        // An id that matches no signature ends the verify job with 400 and the literal text
        // Signature not found in the error header.
        ClientResponse unknown = get(post("sign/file/verify", new VerifySignedFileInputModel(List.of(data), signatureFile.toString(), "no-such-id")).getLocation());
        assertEquals(400, unknown.getStatus());
        assertEquals("Signature not found", unknown.getHeaders().getFirst("error"));

        // the card asks again for the PIN; closing the dialog ends the signing
        ClientResponse created = post("sign/file", signInput(List.of(data), null, tmp.resolve("b.xades"), null, null, "0000"));
        cancelPinDialog();
        ClientResponse refused = get(created.getLocation());
        // A 401, or a 400 with an error header, are both accepted as ending the job without a
        // signature; the supplier builds the failure message only when the assertion fails.
        assertTrue(refused.getStatus() == 401 || refused.getStatus() == 400 && refused.getHeaders().getFirst("error") != null,
                () -> "status " + refused.getStatus());
    }

    @Test
    void timeStampedSignatureShowsTheTimeStamp() throws Exception {
        Path signatureFile = tmp.resolve("t.xades");
        // XADES_T asks for a signature time-stamped by the test time-stamp server.
        sign(List.of(file("a.txt")), null, signatureFile, SignFileInputModel.XADES_T, null, PIN);

        XAdESSignatureModel signature = info(signatureFile).getSignatures().get(0);
        assertNotNull(signature.getTimestamp().getTime());
        // The time stamp's signer must be the test TSA certificate, not the card.
        assertTrue(signature.getTimestamp().getSigner().getSubjectDN().contains("CN=Test tsa"));
    }

    @Test
    void refusingTimeStampAuthorityGivesTheMappedError() throws Exception {
        // The running time-stamp server must release its port first, so the refusing server can
        // bind to the same address.
        tsa.stop();
        // A DER time-stamp response with rejection status and no token.
        byte[] refusal = new TimeStampResp(new PKIStatusInfo(PKIStatus.rejection), null).getEncoded();
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", TsaServer.PORT), 0);
        refusing.createContext("/timestamp/", exchange -> {
            // The request body is read in full before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            // The exact length is sent, so the client reads a fixed-length body.
            exchange.sendResponseHeaders(200, refusal.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(refusal);
            }
        });
        refusing.start();
        try {
            ClientResponse created = post("sign/file", signInput(List.of(file("a.txt")), null, tmp.resolve("t.xades"), SignFileInputModel.XADES_T, null, PIN));
            ClientResponse result = get(created.getLocation());
            assertEquals(400, result.getStatus());
            // A refused time stamp is expected to map to the generic Unknown problem message.
            assertEquals("Unknown problem", result.getHeaders().getFirst("error"));
        } finally {
            refusing.stop(0);
            // Starts a fresh server in the inherited field, so later tests again have a working
            // time-stamp server.
            tsa = TsaServer.start(pki);
        }
    }

    @Test
    void counterSignatureIsListedUnderItsSignature() throws Exception {
        String data = file("a.txt");
        Path signatureFile = tmp.resolve("a.xades");
        String id = sign(List.of(data), null, signatureFile, null, null, PIN).getSignatures().get(0).getId();
        // The last argument is the first signature's id, which makes this a counter-signature of
        // it.
        sign(List.of(data), signatureFile.toString(), signatureFile, null, null, PIN, id);

        List<XAdESSignatureModel> signatures = info(signatureFile).getSignatures();
        // The counter-signature is nested under its signature, so the list still has one entry.
        assertEquals(1, signatures.size());
        assertEquals(1, signatures.get(0).getCounterSignatures().size());
        assertTrue(verify(signatureFile, List.of(data), id));
    }

    private String file(String name) throws Exception {
        // The content is "content of " followed by the name, in UTF-8; the returned string is the
        // path.
        return Files.write(tmp.resolve(name), ("content of " + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * A null format means XAdES and a null type means detached; the digest is always SHA-256, and
     * the certificate is the card's sign key.
     */
    private static SignFileInputModel signInput(List<String> files, String signatureFile, Path destination, String format, String type, String pin) {
        return new SignFileInputModel(files, signatureFile, destination.toString(), null, card("sign"),
                format == null ? SignFileInputModel.XADES : format, pin, type == null ? SignFileInputModel.DETACHED : type,
                SignFileInputModel.SHA256, false);
    }

    /**
     * Only the first reference is used; with none, the request is a plain signature.
     */
    private static XadesSignatureModelContainer sign(List<String> files, String signatureFile, Path destination, String format, String type, String pin, String... reference) {
        SignFileInputModel input = signInput(files, signatureFile, destination, format, type, pin);
        if (reference.length > 0) {
            input.setSignatureReference(reference[0]);
        }
        return run("sign/file", input, XadesSignatureModelContainer.class);
    }

    private static XadesSignatureModelContainer info(Path signatureFile) {
        return run("sign/file/info", new GetSignatureFileInputModel(signatureFile.toString()), XadesSignatureModelContainer.class);
    }

    private static boolean verify(Path signatureFile, List<String> files, String id) {
        return run("sign/file/verify", new VerifySignedFileInputModel(files, signatureFile.toString(), id), VerifySignedFileResponseModel.class).isValid();
    }
}
