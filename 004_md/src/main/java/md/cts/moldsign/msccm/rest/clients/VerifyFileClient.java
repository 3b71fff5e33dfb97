/*
 * Starts verification of a signed file with a POST and reads the result from the Location of the
 * reply.
 */
package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.ClientResponse;

import java.net.URI;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;

/**
 * Verification of one XAdES signature against the local copies of the signed files.
 */
public class VerifyFileClient extends AgentClient {

    public ClientResponse verifySignedFilePost(VerifySignedFileInputModel input) {
        return post(resource("sign/file/verify"), input);
    }

    /**
     * Fetches with keep_pin_session off; a null location throws ServerException.
     */
    public VerifySignedFileResponseModel verifySignedFileGet(URI location) throws ServerException {
        return get(location, false, VerifySignedFileResponseModel.class);
    }
}
