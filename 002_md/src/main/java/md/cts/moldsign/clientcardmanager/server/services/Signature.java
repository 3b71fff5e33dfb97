/*
 * Exposes a JAX-RS resource under "sign" that starts signing, verification, signature-info and
 * signature-deletion jobs and lets callers collect each job's result later by session id. Each
 * POST endpoint builds a worker from its request model, hands it to either the "PKCS11" scheduler
 * or the default one, and answers 201 Created with a Location URI that embeds the returned session
 * id. The matching GET endpoint asks the same scheduler for that session's result as a given class
 * and maps OperationFailedException, InvalidPinException and ClassCastException to HTTP error
 * statuses. PinDistributor links requests: use_pin_session reuses a stored PIN, and some result
 * getters clear the session unless keep_pin_session is "1". The "data" pair also checks the Origin
 * header against AllowedSites patterns, passes the payload through temporary files, and returns
 * the signed file as base64.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.AllowedSites;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.clientcardmanager.ui.configuration.popups.DriversConfigurationPanel;
import md.cts.moldsign.clientcardmanager.ui.popups.PinBlockedDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.PukBlockedDialog;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.SignDataInputModel;
import md.cts.moldsign.transferobjects.models.SignDataResponseModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.SignSimpleDataInputModel;
import md.cts.moldsign.transferobjects.models.SignSimpleDataResponseModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;
import md.cts.pkcs11.providers.pin_providers.SingleTimePinProvider;
import md.cts.pkcs11.providers.workers.DeleteSignatureWorker;
import md.cts.pkcs11.providers.workers.SignPDFWorker;
import md.cts.pkcs11.providers.workers.SignXAdESWorker;
import md.cts.pkcs11.providers.workers.SignatureWorker;
import md.cts.pkcs11.providers.workers.VerifyPDFWorker;
import md.cts.pkcs11.providers.workers.VerifySignedFileWorker;
import md.cts.pkcs11.providers.workers.XAdESSignatureInfoWorker;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides the logger, the class holds only the injected UriInfo, so every endpoint depends only on
 * its own request plus the static managers (SchedulerManager, PinDistributor, CardReaderManager,
 * AllowedSites).
 */
@Path("sign")
public final class Signature {

    private static final Logger logger = LoggerFactory.getLogger(Signature.class);

    /**
     * Injected per request by JAX-RS. Endpoints call getAbsolutePathBuilder().replacePath(...),
     * which keeps the scheme, host and port but discards the incoming path. For example, a POST to
     * sign/pdf that gets session id abc yields a Location ending in sign/pdf/PKCS11/abc.
     */
    @Context
    public UriInfo uriInfo;

    /**
     * Answers the CORS preflight for sign/data with a wildcard origin. The POST itself echoes the
     * caller's Origin instead. A Max-Age of 0 tells the browser not to cache the preflight, so
     * every cross-origin POST is preceded by a new OPTIONS request.
     */
    @OPTIONS
    @Path(value = "data")
    public Response postDataOptions() {

        logger.info("postDataOptions()");
        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Signs base64 data sent by a web page. It authorizes the Origin, writes the decoded bytes to
     * a temporary file, and schedules a PAdES or XAdES worker on the PKCS11 scheduler. If a
     * callback is requested, it waits for the result and posts it. It then returns 201 with a
     * Location of the form sign/data/PKCS11/<sessionId>/<type>, which getSignedData serves.
     * Failures inside the main try become 400 with an "error" header. An unmatched or absent
     * Origin becomes 401.
     */
    @POST
    @Path(value = "data")
    public Response signDataString(@Context HttpHeaders headers, final SignDataInputModel input, @DefaultValue("") @QueryParam("use_pin_session") String usePinSession) {
        logger.info("signDataString(use_pin_session:{})", usePinSession);
        Response.ResponseBuilder builder;
        // Stays false unless an Origin header is present and matches a pattern. So, unlike
        // getSignedData, a request with no Origin at all is rejected with 401 here.
        boolean matches = false;

        String origin = headers.getRequestHeaders().getFirst("Origin");

        if (origin != null) {
            // A null list leaves matches false, so no origin is accepted.
            List<String> allowedUrlList = AllowedSites.getAllowedUrlList();
            if (allowedUrlList != null) {
                for (String pattern : allowedUrlList) {

                    if (origin.matches(pattern)) {
                        matches = true;
                        // The matched origin is stored on the request model before any model
                        // derived from it is built below, so it travels with the job as the
                        // requester.
                        input.setRequester(origin);
                        break;
                    }
                }
            }
        }

        if (matches) {
            //salveaza datele intr-un fisier temporar
            Random r = new Random();
            // Read outside the try, but only used inside it. A null format therefore fails at
            // equalsIgnoreCase within the try and is answered as "Invalid API usage".
            String signFormat = input.getSignFormat();

            // Decoding happens before the try, so an exception thrown here is not turned into the
            // 400 responses built by the catch below.
            byte[] data = javax.xml.bind.DatatypeConverter.parseBase64Binary(input.getData());
            // Source and destination names are two independent Random.nextInt values in the
            // application temp directory. A name can be negative, for example "-1583920411.tmp".
            // The destination path is only handed to the workers, which produce it.
            File sourceFile = new File(Single.appTempDir + File.separator + r.nextInt() + ".tmp");
            String destinationFile = Single.appTempDir + File.separator + r.nextInt() + ".tmp";
            logger.info("sourceFile={}", sourceFile.getPath());
            logger.info("sourceFileAbs={}", sourceFile.getAbsolutePath());
            logger.info("destinationFile={}", destinationFile);

            // Write errors are only logged and execution continues, so the worker may receive a
            // source file that is missing or partial.
            FileOutputStream fop = null;
            try {
                fop = new FileOutputStream(sourceFile);
                fop.write(data);
                fop.flush();

            } catch (IOException ex) {
                logger.error("", ex);
            } finally {
                try {
                    if (fop != null) {
                        fop.close();
                    }
                } catch (IOException ex) {
                    logger.error("", ex);
                }
            }
            String sessionId;
            String type;

            // Catches Throwable, so any failure from here to the Location build becomes a 400. The
            // exception message selects the "error" header text.
            try {

                // Only "PAdES" and "PAdES-T", case-insensitively, take the PDF path. Every other
                // format, including unknown ones, is treated as XAdES.
                if (signFormat.equalsIgnoreCase("PAdES") || signFormat.equalsIgnoreCase("PAdES-T")) {
                    type = "pdf";
                    SignPdfInputModel fileInputModel = new SignPdfInputModel(input, sourceFile.getAbsolutePath(), destinationFile);
                    // Card checks run only when the PKCS11 property use_mscsp equals exactly
                    // "false". Any other value skips them. A missing property gives null here, and
                    // the equals call then throws, which ends in "Invalid API usage".
                    String mscspFlag = PropertiesLoader.getProperties("PKCS11").getProperty("use_mscsp");
                    if (mscspFlag.equals("false")) {
                        CertificateModel currentCertModel = fileInputModel.getCertificate();

                        Card currentCard = null;
                        X509Certificate selectedCert = currentCertModel.getCertificate();

                        // Finds the inserted card that holds the certificate chosen in the
                        // request. Null means no reader holds it.
                        currentCard = CardReaderManager.get().getCardByCertificate(selectedCert);

                        if (currentCard == null) {
                            logger.warn("card not found");
                            throw new Exception("card not found");
                        }

                        boolean isPinLocked = currentCard.isPinLocked();
                        boolean isPukLocked = currentCard.isPukLocked();

                        // PUK is tested before PIN, so a card with both locked reports "Puk
                        // Locked". Each case shows its dialog via init() and then throws a message
                        // that the catch maps to a specific header.
                        if (isPukLocked) {
                            PukBlockedDialog e = new PukBlockedDialog();
                            e.init();

                            logger.warn("Invalid Puk");
                            throw new Exception("invalidpuk");
                        }

                        if (isPinLocked) {
                            PinBlockedDialog e = new PinBlockedDialog();
                            e.init();

                            logger.warn("Invalid Pin");
                            throw new Exception("invalidpin");
                        }
                    }

                    // A new panel is created on each request just to read the current PDF preview
                    // and visible-signature settings. signPdf reads the same two flags the same
                    // way.
                    DriversConfigurationPanel drvpanel;
                    drvpanel = new DriversConfigurationPanel();
                    boolean usePdfPreview = drvpanel.getPdfState();
                    boolean signature = drvpanel.getSignature();
                    
                    SignPDFWorker pdfWorker = new SignPDFWorker(Single.appTempDir, fileInputModel,usePdfPreview,signature);
                    // The scheduler returns the session id that identifies this job in later
                    // result lookups and in the Location URI.
                    sessionId = SchedulerManager.get("PKCS11").scheduleWorker(pdfWorker);
                    logger.info("sessionId={}", sessionId);
                } else {
                    // The literal "XAdES" becomes the last segment of the Location. getSignedData
                    // treats any type other than "pdf" as an XAdES result.
                    type = "XAdES";

                    SignFileInputModel fileInputModel = new SignFileInputModel(input, sourceFile.getAbsolutePath(), destinationFile);

                    // When the payload is itself XAdES content, the same temp file is also passed
                    // to the worker as the signature file.
                    if ("XAdES".equalsIgnoreCase(input.getContentType())) {
                        fileInputModel.setSignatureFile(sourceFile.getAbsolutePath());
                    }

                    // usePinSession defaults to an empty string, so this branch runs only when the
                    // query parameter is given. If the session holds no PIN, the model is left
                    // unchanged rather than answering 410 as signFile and signPdf do. PIN reuse
                    // happens only on this XAdES path.
                    if (usePinSession != null && !usePinSession.isEmpty()) {
                        char[] oldPin = PinDistributor.get().getPinForSession(usePinSession);
                        if (oldPin != null) {
                            fileInputModel.setPin(new String(oldPin));
                        }
                    }

                    SignXAdESWorker xAdESWorker = new SignXAdESWorker(fileInputModel);
                    sessionId = SchedulerManager.get("PKCS11").scheduleWorker(xAdESWorker);
                }

                // Both the callback id and the URL must be present. When they are, this request
                // thread blocks on the job's Future until signing finishes, before the 201 is
                // returned.
                if (input.getHttpCallBackID() != null && input.getHttpCallBackURL() != null) {
                    logger.info("http callback");
                    Client client = Client.create();
                    try {
                        // waits for the signing to finish, then posts the signed file to the callback URL
                        Future futureRes = SchedulerManager.get("PKCS11").getResult(sessionId);
                        Object res = futureRes.get();
                        String destinationFilePath = null;
                        // The result class decides where the output file is. XAdES containers give
                        // getFileLocation and PDF responses give getSaveToPath. Any other result
                        // leaves the path null.
                        if (res instanceof XadesSignatureModelContainer) {
                            XadesSignatureModelContainer xsmc = (XadesSignatureModelContainer) res;
                            destinationFilePath = xsmc.getFileLocation();

                        } else if (res instanceof SignPdfResponseModel) {
                            SignPdfResponseModel sprm = (SignPdfResponseModel) res;
                            destinationFilePath = sprm.getSaveToPath();
                        }
                        if(destinationFilePath==null){
                            // A plain Exception is not covered by the inner multi-catch, so it
                            // reaches the outer Throwable handler and the caller gets "Invalid API
                            // usage".
                            throw new Exception("out file not found");
                        }
                        java.nio.file.Path path = Paths.get(destinationFilePath);
                        byte[] fileBytes = Files.readAllBytes(path);
                        String signature = javax.xml.bind.DatatypeConverter.printBase64Binary(fileBytes);
                        // The signed file is sent as a base64 string with an HTTPCallBack header
                        // carrying the callback id. asyncResource posts without waiting, and the
                        // callback's response is never read.
                        client.asyncResource(input.getHttpCallBackURL()).
                                header("HTTPCallBack",input.getHttpCallBackID()).
                                type("application/json").post(ClientResponse.class,signature);
                        

                    } catch (InterruptedException | ExecutionException | IOException ex) {
                        // Interrupt, job failure or file-read errors are only logged, so the
                        // client still receives 201 with the session id.
                        logger.error("", ex);
                    }
                }

                UriBuilder ub = uriInfo.getAbsolutePathBuilder();
                // For example, session 42 on the PDF path gives a path ending in
                // sign/data/PKCS11/42/pdf, which matches the GET template
                // data/{providerId}/{sessionId}/{type}.
                java.net.URI uri = ub.replacePath("sign/data/").path("PKCS11").path(sessionId).path(type).build();

                builder = Response.created(uri).header("sessionId", sessionId);

            } catch (Throwable t) {
                // Objects.equals copes with a null message, which then falls through to the
                // generic header.
                if (Objects.equals(t.getMessage(), "invalidpin")) {
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", "Pin Locked");
                } else if (Objects.equals(t.getMessage(), "invalidpuk")) {
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", "Puk Locked");
                } else {
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", "Invalid API usage");
                }
            }
        } else {
            builder = Response.status(Response.Status.UNAUTHORIZED).header("error", "Web site not authorized");
        }

        logger.info("signDataString done");

        // Allow-Origin echoes the request's Origin rather than "*". That value is the same on the
        // 201, 400 and 401 paths.
        return builder.header("Access-Control-Allow-Origin", origin)
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Preflight for the GET that fetches a data-signing result. The headers are identical to the
     * other OPTIONS handlers.
     */
    @OPTIONS
    @Path(value = "data/{providerId}/{sessionId}/{type}")
    public Response getDataOptions() {
        logger.info("getDataOptions()");
        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Returns the signed output of a sign/data job as base64 inside SignDataResponseModel and
     * deletes the output file after reading it. providerId is only logged. The scheduler is always
     * PKCS11, and type chooses which result class is requested.
     */
    @GET
    @Path(value = "data/{providerId}/{sessionId}/{type}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getSignedData(@Context HttpHeaders headers, @PathParam(value = "providerId") String providerId,
            @PathParam(value = "sessionId") String sessionId, @PathParam(value = "type") String type, @QueryParam("keep_pin_session") @DefaultValue("0") String keepPinSession) {
        logger.info("getSignedData(providerId:{},sessionId:{},type:{},keep_pin_session:{})", providerId, sessionId, type, keepPinSession);
        boolean matches = false;
        // Remains null if no branch below sets it, for instance when the job succeeds but reports
        // a null file path. The check near the end then answers with a server error.
        Response.ResponseBuilder builder = null;

        Scheduler scheduler = SchedulerManager.get("PKCS11");

        String origin = headers.getRequestHeaders().getFirst("Origin");
        if (origin != null) {
            List<String> allowedUrlList = AllowedSites.getAllowedUrlList();
            if (allowedUrlList != null) {
                for (String pattern : allowedUrlList) {
                    if (origin.matches(pattern)) {
                        matches = true;
                        break;
                    }
                }
            }
        } else {
            // Unlike the POST, a request with no Origin header is accepted here.
            matches = true;
        }
        if (matches) {
            String destinationFilePath = null;
            // Only "pdf", case-insensitively, reads a SignPdfResponseModel. Any other type, such
            // as "XAdES", reads an XadesSignatureModelContainer.
            if (!type.equalsIgnoreCase("pdf")) {
                try {
                    XadesSignatureModelContainer result = scheduler.getResult(sessionId, XadesSignatureModelContainer.class);
                    destinationFilePath = result.getFileLocation();
                } catch (OperationFailedException ex) {
                    logger.error("Operation failed", ex);
                    String message;
                    // A non-empty localized message is used as a lookup key into
                    // ClientCardManager.exceptionBundle. Otherwise the raw message is sent.
                    if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                        message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
                    } else {
                        message = ex.getMessage();
                    }
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", message);
                } catch (InvalidPinException | ClassCastException ex) {
                    logger.error("Invalid pin", ex);
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", ex.getMessage());
                } finally {
                    // Runs on success and failure alike, so the PIN session is dropped unless
                    // keep_pin_session is exactly "1". Unlike getSignedFile, the value is not
                    // trimmed, so " 1" clears it.
                    if (!"1".equals(keepPinSession)) {
                        PinDistributor.get().clearPinSession(sessionId);
                    }
                }
            } else {
                try {
                    SignPdfResponseModel result = scheduler.getResult(sessionId, SignPdfResponseModel.class);
                    destinationFilePath = result.getSaveToPath();
                } catch (OperationFailedException ex) {
                    logger.error("Operation failed", ex);
                    String message;
                    if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                        message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
                    } else {
                        message = ex.getMessage();
                    }
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", message);
                } catch (InvalidPinException | ClassCastException ex) {
                    logger.error("Invalid pin", ex.getCause());
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", ex.getMessage());
                } finally {
                    if (!"1".equals(keepPinSession)) {
                        PinDistributor.get().clearPinSession(sessionId);
                    }
                }

            }
            // The path is null when an exception already set builder, or when the result carried
            // no path.
            if (destinationFilePath != null) {
                try {
                    java.nio.file.Path path = Paths.get(destinationFilePath);
                    byte[] fileBytes = Files.readAllBytes(path);
                    String encodedDataString = javax.xml.bind.DatatypeConverter.printBase64Binary(fileBytes);
                    SignDataResponseModel sdrm = new SignDataResponseModel(encodedDataString);

                    // The output file is deleted once its bytes are in the response model. A
                    // second GET for the same session then fails to read it and gets 400 from the
                    // IOException branch. A failed delete is not reported.
                    File destFile = new File(destinationFilePath);
                    boolean ok = destFile.delete();
                    if (ok) {
                        logger.info("delete ok");
                    }

                    builder = Response.ok().entity(sdrm);
                } catch (IOException ex) {
                    logger.error("Operation failed", ex);
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", ex.getMessage());
                }

            }
        } else {
            builder = Response.status(Response.Status.UNAUTHORIZED).header("error", "Web site not authorized");
        }
        // Covers the case where the job ended but gave no file path.
        if (builder == null) {
            builder = Response.serverError();
        }
        return builder.header("Access-Control-Allow-Origin", origin)
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Signs the raw data string with the provider named in the certificate model, on the PKCS11
     * scheduler. getBytes uses the platform default charset. There is no Origin check. The
     * Location sign/PKCS11/<sessionId> matches the getSignedDataBase64 template
     * {providerId}/{sessionId}.
     */
    @POST
    public Response signData(final SignSimpleDataInputModel input) {
        logger.info("signData()");
        char[] pin = null;

        // A missing PIN leaves pin null and the worker receives null.
        if (input.getPin() != null) {
            pin = input.getPin().toCharArray();
        }

        CertificateModel certificate = input.getCertificate();
        SignatureWorker worker = new SignatureWorker(SecurityOperationsProviderManager.getProvider(certificate.getProviderId()),
                new ByteArrayInputStream(input.getData().getBytes()), certificate, pin);

        String sessionId = SchedulerManager.get("PKCS11").scheduleWorker(worker);

        // The single-use PIN provider can only be registered after scheduling, because the session
        // id it is keyed by comes from scheduleWorker.
        PinDistributor.get().setPinProviderForSession(sessionId, new SingleTimePinProvider(input.getPin()));

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        java.net.URI uri = ub.replacePath("sign").path("PKCS11").path(sessionId).build();
        return Response.created(uri).build();
    }

    @POST
    @Path(value = "file")
    public Response signFile(final SignFileInputModel input, @QueryParam("use_pin_session") String usePinSession) {
        logger.info("signFile(use_pin_session:{})", usePinSession);
        SignXAdESWorker worker = new SignXAdESWorker(input);

        // When a PIN session is named but holds no PIN, the request ends with 410 Gone before
        // anything is scheduled. A non-blank PIN in the request takes priority over the stored
        // one.
        if (usePinSession != null && !usePinSession.isEmpty()) {
            char[] oldPin = PinDistributor.get().getPinForSession(usePinSession);
            if (oldPin == null) {
                return Response.status(Response.Status.GONE).build();
            }

            if (input.getPin() == null || input.getPin().trim().isEmpty()) {
                input.setPin(new String(oldPin));
            }
        }

        String sessionId = SchedulerManager.get("PKCS11").scheduleWorker(worker);

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        java.net.URI uri = ub.replacePath("sign/file").path("PKCS11").path(sessionId).build();
        return Response.created(uri).header("sessionId", sessionId).build();
    }

    /**
     * Preflight for the signature-info POST.
     */
    @OPTIONS
    @Path(value = "file/info")
    public Response getFileInfoOptions() {
        logger.info("getFileInfoOptions()");
        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Reads signature information from the given signature file using the default provider and the
     * default scheduler, not PKCS11. The Location sign/file/info/<sessionId> is read by
     * getFileInfoResult.
     */
    @POST
    @Path(value = "file/info")
    public Response getFileInfo(final GetSignatureFileInputModel input) {
        logger.info("getFileInfo()");
        XAdESSignatureInfoWorker worker = new XAdESSignatureInfoWorker(SecurityOperationsProviderManager.getDefault(), input.getSignatureFile());

        String sessionId = SchedulerManager.getDefault().scheduleWorker(worker);

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        java.net.URI uri = ub.replacePath("sign/file/info").path(sessionId).build();
        return Response.created(uri).build();

    }

    /**
     * Preflight for reading a signature-info result.
     */
    @OPTIONS
    @Path(value = "file/info/{sessionId}")
    public Response getFileInfoResultOptions() {
        logger.info("getFileInfoResultOptions()");
        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    @GET
    @Path(value = "file/info/{sessionId}")
    public Response getFileInfoResult(@PathParam(value = "sessionId") String sessionId) {
        logger.info("getFileInfoResult(sessionId:{})", sessionId);
        Scheduler scheduler = SchedulerManager.getDefault();
        try {
            XadesSignatureModelContainer result = scheduler.getResult(sessionId, XadesSignatureModelContainer.class);
            return Response.ok().entity(result).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";
            // The exception's localized message acts as a key into exceptionBundle, so the error
            // header carries the bundle's text for it. An empty or null message falls back to
            // getMessage.
            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }

    }

    /**
     * Preflight for the verification POST.
     */
    @OPTIONS
    @Path(value = "file/verify")
    public Response getFileVerifyOptions() {
        logger.info("getFileVerifyOptions()");
        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Starts verification of a signature against its signed files and a signature id on the
     * default provider and scheduler. The result is polled at sign/file/verify/<sessionId>.
     */
    @POST
    @Path(value = "file/verify")
    public Response verifyFile(final VerifySignedFileInputModel input) {
        logger.info("verifyFile()");
        VerifySignedFileWorker worker = new VerifySignedFileWorker(SecurityOperationsProviderManager.getDefault(), input.getSignature(), input.getSignedFiles(), input.getSignatureId());

        String sessionId = SchedulerManager.getDefault().scheduleWorker(worker);

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        java.net.URI uri = ub.replacePath("sign/file/verify").path(sessionId).build();
        return Response.created(uri).build();

    }

    /**
     * Preflight for reading a file-verification result.
     */
    @OPTIONS
    @Path(value = "file/verify/{sessionId}")
    public Response getFileVerificationResultOptions() {
        logger.info("getFileVerificationResultOptions()");
        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();

    }

    /**
     * Returns the VerifySignedFileResponseModel stored for the session in the default scheduler.
     * Errors map as in getFileInfoResult.
     */
    @GET
    @Path(value = "file/verify/{sessionId}")
    public Response getSignedFileVerificationResult(@PathParam(value = "sessionId") String sessionId) {
        logger.info("getSignedFileVerificationResult(sessionId:{})", sessionId);
        Scheduler scheduler = SchedulerManager.getDefault();
        try {
            VerifySignedFileResponseModel result = scheduler.getResult(sessionId, VerifySignedFileResponseModel.class);
            return Response.ok().entity(result).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";
            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }

    }

    /**
     * Schedules PDF signature verification on the default scheduler. The Location
     * sign/pdf/verify/<sessionId> is read by getPdfVerificationResult.
     */
    @POST
    @Path(value = "pdf/verify")
    public Response verifyPdf(final VerifyPdfInputModel input) {
        logger.info("verifyPdf()");
        VerifyPDFWorker worker = new VerifyPDFWorker(input);

        String sessionId = SchedulerManager.getDefault().scheduleWorker(worker);

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        java.net.URI uri = ub.replacePath("sign/pdf/verify").path(sessionId).build();
        return Response.created(uri).build();

    }

    /**
     * Returns the PDF verification model for the session from the default scheduler. A session
     * that holds another result class gets 409.
     */
    @GET
    @Path(value = "pdf/verify/{sessionId}")
    public Response getPdfVerificationResult(@PathParam(value = "sessionId") String sessionId) {
        logger.info("getPdfVerificationResult(sessionId:{})", sessionId);
        Scheduler scheduler = SchedulerManager.getDefault();
        try {
            VerifyPdfResponseModel result = scheduler.getResult(sessionId, VerifyPdfResponseModel.class);
            return Response.ok().entity(result).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";
            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }

    }

    /**
     * Schedules removal of a signature described by the input, using the default provider and
     * scheduler. The outcome is read at sign/file/delete/<sessionId>.
     */
    @POST
    @Path(value = "file/delete")
    public Response deleteSignatureFromFile(final DeleteSignatureInputModel input) {
        logger.info("deleteSignatureFromFile()");
        DeleteSignatureWorker deleteSignatureWorker = new DeleteSignatureWorker(SecurityOperationsProviderManager.getDefault(), input);

        String sessionId = SchedulerManager.getDefault().scheduleWorker(deleteSignatureWorker);

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        java.net.URI uri = ub.replacePath("sign/file/delete").path(sessionId).build();
        return Response.created(uri).build();

    }

    /**
     * The deletion job's result is read as an XadesSignatureModelContainer. A different stored
     * class gives 409.
     */
    @GET
    @Path(value = "file/delete/{sessionId}")
    public Response getSignatureDeleteResult(@PathParam(value = "sessionId") String sessionId) {
        logger.info("getSignatureDeleteResult(sessionId:{})", sessionId);
        Scheduler scheduler = SchedulerManager.getDefault();
        try {
            XadesSignatureModelContainer result = scheduler.getResult(sessionId, XadesSignatureModelContainer.class);
            return Response.ok().entity(result).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";
            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }

    }

    /**
     * Returns the XAdES container produced by signFile from the PKCS11 scheduler. providerId is
     * only logged.
     */
    @GET
    @Path(value = "file/{providerId}/{sessionId}")
    public Response getSignedFile(@PathParam(value = "providerId") String providerId, @PathParam(value = "sessionId") String sessionId, @QueryParam("keep_pin_session") @DefaultValue("0") String keepPinSession) {
        logger.info("getSignedFile(providerId:{},sessionId:{},keep_pin_session:{})", providerId, sessionId, keepPinSession);
        Scheduler scheduler = SchedulerManager.get("PKCS11");

        try {
            XadesSignatureModelContainer result = scheduler.getResult(sessionId, XadesSignatureModelContainer.class);
            final Response.ResponseBuilder resp = Response.ok().entity(result);

            // keep_pin_session is trimmed, so " 1" keeps the session. The clear sits after
            // getResult, so when getResult throws, the PIN session is left in place.
            if (!"1".equals(keepPinSession.trim())) {
                PinDistributor.get().clearPinSession(sessionId);
            }

            return resp.build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";
            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }

    }

    /**
     * Returns the result of a signData job as SignSimpleDataResponseModel. The PIN session is not
     * touched here.
     */
    @GET
    @Path(value = "{providerId}/{sessionId}")
    public Response getSignedDataBase64(@PathParam(value = "providerId") String providerId, @PathParam(value = "sessionId") String sessionId) {
        logger.info("getSignedDataBase64(providerId:{},sessionId:{})", providerId, sessionId);
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        try {
            SignSimpleDataResponseModel result = scheduler.getResult(sessionId, SignSimpleDataResponseModel.class);
            return Response.ok().entity(result).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";
            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }

    }

    /**
     * Preflight for the PDF-signing POST.
     */
    @OPTIONS
    @Path(value = "pdf")
    public Response postPdfOptions() {
        logger.info("postPdfOptions()");
        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Schedules a PAdES signature on the PKCS11 scheduler and answers with the Location
     * sign/pdf/PKCS11/<sessionId>, which getSignedPdf serves.
     */
    @POST
    @Path(value = "pdf")
    public Response signPdf(final SignPdfInputModel input, @QueryParam("use_pin_session") String usePinSession) {
        logger.info("HTTP signPdf(use_pin_session:{})", usePinSession);

        // A missing body or a missing certificate is rejected with a bare 400 before any worker or
        // PIN lookup.
        if (input == null) {
            logger.warn("input == null");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        logger.info("getOriginalFile={}", input.getOriginalFile());
        CertificateModel cer = input.getCertificate();
        if (cer == null) {
            logger.warn("cer == null");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        logger.info("getCertificate={}", cer);
        DriversConfigurationPanel drvpanel;
        drvpanel = new DriversConfigurationPanel();
        boolean pdfState = drvpanel.getPdfState();
        boolean signature = drvpanel.getSignature();
        
        SignPDFWorker worker = new SignPDFWorker(Single.appTempDir, input,pdfState,signature);

        // The rules match signFile. A named session without a PIN returns 410 Gone, and a stored
        // PIN is used only when the request's PIN is null or blank.
        if (usePinSession != null && !usePinSession.isEmpty()) {
            char[] oldPin = PinDistributor.get().getPinForSession(usePinSession);
            if (oldPin == null) {
                return Response.status(Response.Status.GONE).build();
            }

            if (input.getPin() == null || input.getPin().trim().isEmpty()) {
                input.setPin(new String(oldPin));
            }
        }

        String sessionId = SchedulerManager.get("PKCS11").scheduleWorker(worker);
        logger.info("schedule work sessionId=" + sessionId);

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        java.net.URI uri = ub.replacePath("sign/pdf").path("PKCS11").path(sessionId).build();
        logger.info("uri=" + uri);
        return Response.created(uri).header("sessionId", sessionId).build();
    }

    /**
     * Returns the SignPdfResponseModel itself rather than file bytes. The PIN session is cleared
     * only after a successful lookup, unless the trimmed keep_pin_session is "1".
     */
    @GET
    @Path(value = "pdf/{providerId}/{sessionId}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getSignedPdf(@PathParam(value = "providerId") String providerId, @PathParam(value = "sessionId") String sessionId, @QueryParam("keep_pin_session") @DefaultValue("0") String keepPinSession) {
        logger.info("getSignedPdf(providerId:{},sessionId:{},keep_pin_session:{})", providerId, sessionId, keepPinSession);
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        try {
            SignPdfResponseModel result = scheduler.getResult(sessionId, SignPdfResponseModel.class);
            if (!"1".equals(keepPinSession.trim())) {
                PinDistributor.get().clearPinSession(sessionId);
            }
            return Response.ok().entity(result).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";
            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }

    }
}
