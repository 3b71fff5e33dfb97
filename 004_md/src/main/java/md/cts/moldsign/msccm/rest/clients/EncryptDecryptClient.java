/*
 * Maps each of the four file operations to its own POST path and shares one result fetch, since
 * every operation returns the same response model. A caller posts with one of the four methods and
 * hands the Location of the reply to fileResult.
 */
package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.ClientResponse;

import java.net.URI;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;

/**
 * File encryption and decryption with a password ("symmetric") or a certificate ("asymmetric");
 * every result names the written file.
 */
public class EncryptDecryptClient extends AgentClient {

    public ClientResponse encryptSymmetric(EncryptDecryptFileSymmetricInputModel input) {
        return post(resource("encrypt/symmetric"), input);
    }

    public ClientResponse decryptSymmetric(EncryptDecryptFileSymmetricInputModel input) {
        return post(resource("decrypt/symmetric"), input);
    }

    public ClientResponse encryptAsymmetric(EncryptFileAsymmetricInputModel input) {
        return post(resource("encrypt/asymmetric"), input);
    }

    public ClientResponse decryptAsymmetric(DecryptFileAsymmetricInputModel input) {
        return post(resource("decrypt/asymmetric"), input);
    }

    /**
     * Serves all four operations. A null location or a non-OK status throws ServerException with
     * the agent's error text or the HTTP status.
     */
    public EncryptDecryptFileResponseModel fileResult(URI location) throws ServerException {
        return get(location, false, EncryptDecryptFileResponseModel.class);
    }
}
