/*
 * Provides REST endpoints under "encrypt" that run CMS file encryption as background jobs and
 * later hand back the result. Each POST builds a worker from the request model and gives it to a
 * scheduler, which returns a session id. The POST then answers 201 Created with a Location URI
 * ending in that id. A matching GET passes the id back to the same scheduler to fetch the result.
 * Symmetric jobs use the default scheduler and asymmetric jobs use the one registered as "PKCS11".
 * Both GETs map scheduler exceptions to HTTP statuses in the same way.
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

import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.EncryptCMSAsymmetricWorker;
import md.cts.pkcs11.providers.workers.EncryptCMSSymmetricWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypt REST Web Service
 *
 */
@Path("encrypt")
public final class Encrypt {
    private static final Logger logger = LoggerFactory.getLogger(Encrypt.class);
    /**
     * Injected per request by JAX-RS and used only to build the Location URI returned after
     * scheduling.
     */
    @Context
    private UriInfo uriInfo;

    @POST
    @Path("symmetric")
    public Response scheduleEncryption(EncryptDecryptFileSymmetricInputModel input) {
        logger.info("scheduleEncryption()");

        Scheduler scheduler;
        String sessionId;

        // The worker only captures the input; the actual encryption runs later, inside the
        // scheduler, after this method has already returned.
        EncryptCMSSymmetricWorker worker = new EncryptCMSSymmetricWorker(input.getFilePath(), input.getSaveFileTo(),
                                                                            input.getAlgorithm(), input.getPassword().toCharArray());

        scheduler = SchedulerManager.getDefault();
        sessionId = scheduler.scheduleWorker(worker);
        // replacePath discards the incoming request path and keeps only scheme, host and port. For
        // session "abc" this gives ".../encrypt/symmetric/abc", which is exactly the route served
        // by getEncryptedFile.
        URI uri = uriInfo.getAbsolutePathBuilder().replacePath("encrypt/symmetric").path(sessionId).build();

        return Response.created(uri).build();
    }

    @GET
    @Path("symmetric/{sessionId}")
    public Response getEncryptedFile(@PathParam("sessionId") String sessionId) {
        logger.info("getEncryptedFile()");

        Scheduler scheduler;
        scheduler = SchedulerManager.getDefault();

        try {
            // Must use the default scheduler, because that is the one scheduleEncryption
            // registered the session with.
            EncryptDecryptFileResponseModel result = scheduler.getResult(sessionId, EncryptDecryptFileResponseModel.class);
            return Response.ok().entity(result).build();
        }
        catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";
            // A non-empty localized message is treated as a key into the exception bundle and
            // replaced by its translation. A null or empty one falls back to getMessage.
            if(ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty())
            {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            }
            else
            {
                message = ex.getMessage();
            }
            // The reason travels in an "error" response header; the 400 response has no body.
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();
        }
        catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        catch (ClassCastException ex) {
            // Answered as 409 Conflict with no logging and no body.
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    @POST
    @Path("asymmetric")
    public Response scheduleAsymmetricEncryption(EncryptFileAsymmetricInputModel input) {
        logger.info("scheduleAsymmetricEncryption()");

        Scheduler scheduler;
        String sessionId;

        EncryptCMSAsymmetricWorker worker = new EncryptCMSAsymmetricWorker(input.getFilePath(), input.getSaveFileTo(),
                                                                                input.getCertificate());

        // Asymmetric jobs go to the scheduler registered under the name "PKCS11", not the default
        // one.
        scheduler = SchedulerManager.get("PKCS11");
        sessionId = scheduler.scheduleWorker(worker);
        // The provider name is inserted as its own path segment, for example
        // ".../encrypt/asymmetric/PKCS11/abc". This matches the {providerId}/{sessionId} route
        // below.
        URI uri = uriInfo.getAbsolutePathBuilder().replacePath("encrypt/asymmetric").path("PKCS11").path(sessionId).build();

        return Response.created(uri).build();
    }

    @GET
    @Path("asymmetric/{providerId}/{sessionId}")
    public Response getEncryptedFileAsymmetric(@PathParam("providerId") String providerId, @PathParam("sessionId") String sessionId) {
        logger.info("getEncryptedFileAsymmetric()");

        Scheduler scheduler;
        // The scheduler is looked up by the fixed name "PKCS11"; the providerId path value only
        // completes the route and is not consulted.
        scheduler = SchedulerManager.get("PKCS11");

        try {
            EncryptDecryptFileResponseModel result = scheduler.getResult(sessionId, EncryptDecryptFileResponseModel.class);
            return Response.ok().entity(result).build();
        }
        catch (OperationFailedException ex) {
            // Handled the same way as in getEncryptedFile: a bundle translation of the localized
            // key goes into the "error" header, otherwise the raw message.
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
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }
}
