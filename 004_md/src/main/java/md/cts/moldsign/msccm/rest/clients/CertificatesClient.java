/*
 * Wraps the agent's certificate endpoints: the listing is a single GET, while the import follows
 * the POST-then-GET-by-Location pattern of AgentClient.
 */
package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.ClientResponse;

import java.net.URI;
import java.util.List;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.CertificatesModel;
import md.cts.moldsign.transferobjects.models.ImportCertificateModel;
import md.cts.moldsign.transferobjects.models.SingleCertificatesModel;

/**
 * The certificates the agent knows (cards and imported ones), and the import of a recipient's
 * certificate file.
 */
public class CertificatesClient extends AgentClient {

    public List<CertificateModel> getCertificates(boolean onlyWithPrivateKey) throws ServerException {
        // The flag is sent as the text true or false in the onlyWithPrivateKey query parameter.
        final URI uri = resource("certificates").queryParam("onlyWithPrivateKey", Boolean.toString(onlyWithPrivateKey)).getURI();
        return get(uri, false, CertificatesModel.class).getCertificateModel();
    }

    public ClientResponse importCertificate(ImportCertificateModel input) {
        return post(resource("certificates/import"), input);
    }

    /**
     * Pass the Location of the reply from importCertificate; a null location throws
     * ServerException before any request is made.
     */
    public CertificateModel importCertificateResult(URI location) throws ServerException {
        return get(location, false, SingleCertificatesModel.class).getCertificateModel();
    }
}
