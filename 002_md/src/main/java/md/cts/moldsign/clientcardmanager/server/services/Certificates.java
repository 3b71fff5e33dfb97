/*
 * Exposes certificate listing and lookup through GlobalCertificateProvider, and certificate import
 * as a two-step job. A POST schedules a worker on the PKCS11 scheduler and answers 201 with a
 * Location that holds the session id. A GET on that location then collects the result. Worker
 * failures come back from the scheduler as exceptions, which the GET maps to status codes, taking
 * the user-facing text from ClientCardManager.exceptionBundle.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import java.net.URI;
import java.util.Collection;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.CertificatesModel;
import md.cts.moldsign.transferobjects.models.ImportCertificateModel;
import md.cts.moldsign.transferobjects.models.SingleCertificatesModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.AbstractWork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificates REST Web Service
 *
 */
@Path("certificates")
public final class Certificates {
    private static final Logger logger = LoggerFactory.getLogger(Certificates.class);
    /**
     * Jersey injects this per request, and it supplies the base URI that the Location header is
     * built from.
     */
    @Context
    private UriInfo uriInfo;

    @GET
    public Response getCertificates(@QueryParam("onlyWithPrivateKey") @DefaultValue("true") boolean onlyWithPrivateKey,
                                    @QueryParam("providerId") String providerId) {
        logger.info("getCertificates(onlyWithPrivateKey:{},providerId:{})", onlyWithPrivateKey, providerId);

        Collection<CertificateModel> certificates;
        // A missing or empty providerId selects the listing across all providers. Otherwise only
        // the named provider is asked. onlyWithPrivateKey is true when the query leaves it out.
        if (providerId == null || providerId.isEmpty()) {
            certificates = GlobalCertificateProvider.get().getCertificates(onlyWithPrivateKey);
        } else {
            certificates = GlobalCertificateProvider.get().getCertificatesForProvider(providerId, onlyWithPrivateKey);
        }
        return Response.ok().entity(new CertificatesModel(certificates)).build();
    }

    @GET
    @Path("{providerId}/{certificateId}")
    public Response getCertificate(@PathParam("providerId") String providerId, @PathParam("certificateId") String certificateId) {
        logger.info("getCertificate(providerId:{},certificateId:{})", providerId, certificateId);

        CertificateModel certificate = null;
        // getCertificate does not guard an unknown provider
        if (!GlobalCertificateProvider.get().getCertificateModels(false, providerId).isEmpty()) {
            certificate = GlobalCertificateProvider.get().getCertificate(providerId, certificateId);
        }
        if (certificate == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok().entity(new SingleCertificatesModel(certificate)).build();
    }

    @POST
    @Path("import")
    public Response scheduleImport(final ImportCertificateModel input) {
        logger.info("scheduleImport()");

        // The worker runs later on the scheduler. A null import result becomes an
        // OperationFailedException whose message is an exceptionBundle key, so the result request
        // answers 400 with that bundle text.
        AbstractWork<SingleCertificatesModel> worker = new AbstractWork<SingleCertificatesModel>() {
            @Override
            public SingleCertificatesModel call() throws OperationFailedException {
                CertificateModel certificate = GlobalCertificateProvider.get().getCacheProvider().importCertificate(input.getCertificateFile());
                if (certificate == null) {
                    throw new OperationFailedException("exception.general.certificate_exception",
                            new Exception("Cannot import certificate " + input.getCertificateFile()));
                }
                return new SingleCertificatesModel(certificate);
            }
        };

        Scheduler scheduler = SchedulerManager.get("PKCS11");
        String sessionId = scheduler.scheduleWorker(worker);
        // replacePath drops the request path but keeps the scheme, host and port. For example,
        // session id abc gives .../certificates/import/PKCS11/abc, which getImportedCertificate
        // matches with PKCS11 as its providerId.
        URI uri = uriInfo.getAbsolutePathBuilder().replacePath("certificates/import").path("PKCS11").path(sessionId).build();

        return Response.created(uri).build();
    }

    @GET
    @Path("import/{providerId}/{sessionId}")
    public Response getImportedCertificate(@PathParam("providerId") String providerId, @PathParam("sessionId") String sessionId) {
        logger.info("getImportedCertificate()");

        // The providerId segment is not used. Results always come from the PKCS11 scheduler, the
        // one scheduleImport queued on.
        Scheduler scheduler = SchedulerManager.get("PKCS11");

        try {
            SingleCertificatesModel result = scheduler.getResult(sessionId, SingleCertificatesModel.class);
            return Response.ok().entity(result).build();
        }
        catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";
            // A non-empty localized message is looked up as a key in exceptionBundle, so workers
            // must throw with a bundle key. Otherwise the raw message goes into the "error"
            // header.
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
            // A wrong PIN answers 401, with no body and no error header.
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        catch (ClassCastException ex) {
            // A ClassCastException while getting the result as SingleCertificatesModel answers 409
            // Conflict.
            return Response.status(Response.Status.CONFLICT).build();
        }
    }
}
