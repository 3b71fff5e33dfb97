/*
 * Schedules CMS file decryption and returns its result across two requests. The POST builds a
 * worker, queues it and answers 201 with a Location that holds the session id, and a GET on that
 * path waits for the worker's result. Password-based decryption runs on the default scheduler and
 * certificate-based decryption on the PKCS11 scheduler. Each GET reads from the same scheduler its
 * POST used, and failures reach the GET as exceptions mapped to 400, 401 or 409.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.DecryptCMSAsymmetricWorker;
import md.cts.pkcs11.providers.workers.DecryptCMSSymmetricWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypt REST Web Service
 *
 */
@Path("decrypt")
public final class Decrypt {
    private static final Logger logger = LoggerFactory.getLogger(Decrypt.class);
    @Context
    private UriInfo uriInfo;

    @POST
    @Path("symmetric")
    public Response scheduleDecryption(EncryptDecryptFileSymmetricInputModel input) {
        logger.info("scheduleDecryption()");

        Scheduler scheduler;
        String sessionId;

        // The password is handed over as a char array, and the input and output paths go to the
        // worker exactly as sent.
        DecryptCMSSymmetricWorker worker = new DecryptCMSSymmetricWorker(input.getFilePath(), input.getSaveFileTo(),
                                                                            input.getPassword().toCharArray());

        scheduler = SchedulerManager.getDefault();
        // scheduleWorker returns the session id at once, and the decryption itself runs later.
        sessionId = scheduler.scheduleWorker(worker);
        // For session abc the Location path is decrypt/symmetric/abc, which is the path
        // getDecryptedFile serves.
        URI uri = uriInfo.getAbsolutePathBuilder().replacePath("decrypt/symmetric").path(sessionId).build();

        return Response.created(uri).build();
    }

    @GET
    @Path("symmetric/{sessionId}")
    public Response getDecryptedFile(@PathParam("sessionId") String sessionId) {
        logger.info("getDecryptedFile()");

        Scheduler scheduler;
        // This must be the default scheduler, since scheduleDecryption queued the worker there.
        scheduler = SchedulerManager.getDefault();

        try {
            EncryptDecryptFileResponseModel result = scheduler.getResult(sessionId, EncryptDecryptFileResponseModel.class);
            return Response.ok().entity(result).build();
        }
        catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";
            // The localized message is used as a key into exceptionBundle. An empty one falls back
            // to the plain message in the "error" header.
            if(ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty())
            {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            }
            else
            {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();
        }
        catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        catch (ClassCastException ex) {
            // A ClassCastException from getResult answers 409 Conflict.
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    @POST
    @Path("asymmetric")
    public Response scheduleAsymmetricDecryption(DecryptFileAsymmetricInputModel input) {
        logger.info("scheduleAsymmetricDecryption()");

        Scheduler scheduler;
        String sessionId;
        // The PIN stays null when the request omits it, and the worker is then built with null.
        char[] pin = null;

        if (input.getPin() != null) {
            pin = input.getPin().toCharArray();
        }

        CertificateModel certificate = input.getCertificate();
        // The provider is looked up by the certificate's own providerId and passed to the worker
        // together with the certificate.
        DecryptCMSAsymmetricWorker worker = new DecryptCMSAsymmetricWorker(SecurityOperationsProviderManager.getProvider(certificate.getProviderId()),
                                                                                input.getFilePath(), input.getSaveFileTo(), certificate, pin);

        scheduler = SchedulerManager.get("PKCS11");
        sessionId = scheduler.scheduleWorker(worker);
        // The fixed PKCS11 segment fills the providerId slot of the result path, for example
        // decrypt/asymmetric/PKCS11/abc.
        URI uri = uriInfo.getAbsolutePathBuilder().replacePath("decrypt/asymmetric").path("PKCS11").path(sessionId).build();

        return Response.created(uri).build();
    }

    @GET
    @Path("asymmetric/{providerId}/{sessionId}")
    public Response getDecryptedFileAsymmetric(@PathParam("providerId") String providerId, @PathParam("sessionId") String sessionId) {
        logger.info("getDecryptedFileAsymmetric()");

        Scheduler scheduler;
        // The providerId segment is ignored, and results always come from the PKCS11 scheduler.
        scheduler = SchedulerManager.get("PKCS11");

        try {
            EncryptDecryptFileResponseModel result = scheduler.getResult(sessionId, EncryptDecryptFileResponseModel.class);
            return Response.ok().entity(result).build();
        }
        catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";
            if(ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty())
            {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            }
            else
            {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();
        }
        catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            // A wrong PIN answers 401 with no error header.
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }
}
