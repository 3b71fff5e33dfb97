/*
 * Groups the agent's signature endpoints as pairs: a POST that starts a job, and a GET that reads
 * the result from the returned Location. Only file and PDF signing take PIN session options. The
 * POST can name an earlier session through use_pin_session, and the GET can ask the agent to keep
 * the session. Info, delete and the other fetches always leave keep off.
 */
package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.net.URI;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

/**
 * XAdES and PDF signing, signature info and signature deletion on the agent ("sign/...").
 * A sign request may reuse the PIN of an earlier one through its sessionId (use_pin_session), as
 * long as that one's result was fetched with keepPinSession.
 */
public class SignaturesClient extends AgentClient {

    public ClientResponse getSignatureInfo(GetSignatureFileInputModel input) {
        return post(resource("sign/file/info"), input);
    }

    public XadesSignatureModelContainer signatureFileResult(URI location) throws ServerException {
        return get(location, false, XadesSignatureModelContainer.class);
    }

    public ClientResponse deleteSignature(DeleteSignatureInputModel input) {
        return post(resource("sign/file/delete"), input);
    }

    public XadesSignatureModelContainer deleteSignatureResult(URI location) throws ServerException {
        return get(location, false, XadesSignatureModelContainer.class);
    }

    /**
     * A null usePinSession sends no session parameter; a non-null value reuses the session kept by
     * an earlier result fetch.
     */
    public ClientResponse signFile(SignFileInputModel input, String usePinSession) {
        return post(withPinSession(resource("sign/file"), usePinSession), input);
    }

    /**
     * true appends keep_pin_session=1 to the Location, so a Location L is fetched as
     * L?keep_pin_session=1, or with &keep_pin_session=1 when L already has a query.
     */
    public XadesSignatureModelContainer signFileResult(URI location, boolean keepPinSession) throws ServerException {
        return get(location, keepPinSession, XadesSignatureModelContainer.class);
    }

    public ClientResponse signPdf(SignPdfInputModel input, String usePinSession) {
        return post(withPinSession(resource("sign/pdf"), usePinSession), input);
    }

    public SignPdfResponseModel signPdfResult(URI location, boolean keepPinSession) throws ServerException {
        return get(location, keepPinSession, SignPdfResponseModel.class);
    }

    private static WebResource withPinSession(WebResource resource, String usePinSession) {
        // The parameter is added only for a non-null id; an empty string is still sent as a value.
        return usePinSession != null ? resource.queryParam("use_pin_session", usePinSession) : resource;
    }
}
