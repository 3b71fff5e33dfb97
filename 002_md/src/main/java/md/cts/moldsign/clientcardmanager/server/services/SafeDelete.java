/*
 * Queues file deletion on the default scheduler and returns its result in a second request. The
 * POST answers 201 with a Location ending in the session id. The GET on that location returns the
 * worker's SafeDeleteResponseModel, or maps the worker's failure to 400, 401 or 409.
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
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.SafeDeleteWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Safe delete REST Web Service
 *
 */
@Path("safedelete")
public final class SafeDelete {
    private static final Logger logger = LoggerFactory.getLogger(SafeDelete.class);
    @Context
    private UriInfo uriInfo;

    @POST
    public Response scheduleSafeDelete(SafeDeleteInputModel input) {
        logger.info("scheduleSafeDelete()");

        Scheduler scheduler;
        String sessionId;

        // The file, algorithm and retry count are passed to the worker as sent, with no checks
        // here.
        SafeDeleteWorker worker = new SafeDeleteWorker(input.getFile(), input.getAlgorithm(), input.getNrRetries());

        scheduler = SchedulerManager.getDefault();
        sessionId = scheduler.scheduleWorker(worker);
        // For session abc the Location path is safedelete/abc, and getSafeDeleteResult takes the
        // last segment as its sessionId.
        URI uri = uriInfo.getAbsolutePathBuilder().replacePath("safedelete").path(sessionId).build();

        return Response.created(uri).build();
    }

    @GET
    @Path("{sessionId}")
    public Response getSafeDeleteResult(@PathParam("sessionId") String sessionId) {
        logger.info("getSafeDeleteResult()");

        Scheduler scheduler;
        // This is the same default scheduler that scheduleSafeDelete queued the worker on.
        scheduler = SchedulerManager.getDefault();

        try {
            SafeDeleteResponseModel result = scheduler.getResult(sessionId, SafeDeleteResponseModel.class);
            return Response.ok().entity(result).build();
        }
        catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";
            if(ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty())
            {
                // The localized message is looked up as an exceptionBundle key, and the resulting
                // text reaches the client in the "error" header.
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
}
