/*
 * Posts a safe-delete request to the agent and fetches its outcome from the Location of the reply.
 */
package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.ClientResponse;

import java.net.URI;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;

/**
 * Overwrites a file with one of the agent's algorithms and then deletes it.
 */
public class SafeDeleteClient extends AgentClient {

    public ClientResponse safeDelete(SafeDeleteInputModel input) {
        return post(resource("safedelete"), input);
    }

    /**
     * Never keeps a PIN session; a null location throws ServerException.
     */
    public SafeDeleteResponseModel safeDeleteResult(URI location) throws ServerException {
        return get(location, false, SafeDeleteResponseModel.class);
    }
}
