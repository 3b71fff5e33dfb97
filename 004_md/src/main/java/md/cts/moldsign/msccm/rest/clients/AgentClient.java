package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.net.URI;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.gov.stisc.ConstStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's two-step exchange: a POST schedules the work and answers with its Location, a GET of
 * that Location waits for the result (no read timeout: the agent may be asking for the PIN).
 */
abstract class AgentClient {

    private static final Logger logger = LoggerFactory.getLogger(AgentClient.class);
    /**
     * One client serves every request of this instance. The GET in get() may wait for a PIN entry,
     * so no read timeout is set here.
     */
    private final Client client = Client.create(new DefaultClientConfig());

    protected WebResource resource(String path) {
        return client.resource(ConstStore.localBaseUrl).path(path);
    }

    protected ClientResponse post(WebResource resource, Object input) {
        logger.info("POST {}", resource.getURI());
        // The raw response is returned unchecked. Callers read its Location and pass it to get().
        // The sign requests also carry a sessionId.
        return resource.type(MediaType.APPLICATION_XML).accept(MediaType.APPLICATION_XML).post(ClientResponse.class, input);
    }

    protected <T> T get(URI location, boolean keepPinSession, Class<T> resultType) throws ServerException {
        // A POST answered without a Location header arrives here as null.
        if (location == null) {
            throw new ServerException("No result location");
        }
        if (keepPinSession) {
            // Keeps the entered PIN for a following sign request that sends use_pin_session. Only
            // the sign results ever pass true.
            location = UriBuilder.fromUri(location).queryParam("keep_pin_session", "1").build();
        }
        logger.info("GET {}", location);

        final ClientResponse response = client.resource(location).accept(MediaType.APPLICATION_XML).get(ClientResponse.class);
        // Only 200 counts as success; any other status, 2xx included, throws.
        if (response.getStatus() != ClientResponse.Status.OK.getStatusCode()) {
            throw new ServerException(errorOf(response));
        }

        return response.getEntity(resultType);
    }

    /**
     * The agent's translated "error" header, or else the HTTP status.
     */
    static String errorOf(ClientResponse response) {
        final String error = response.getHeaders().getFirst("error");
        // A missing or empty header falls back to the status, e.g. "HTTP 400".
        return error != null && !error.isEmpty() ? error : "HTTP " + response.getStatus();
    }
}
