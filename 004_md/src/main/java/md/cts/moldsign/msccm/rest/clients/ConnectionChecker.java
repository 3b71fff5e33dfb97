/*
 * Polls a local server's "/hello" endpoint until it answers 200 OK or about 40 seconds have
 * passed. canConnectToServer repeats checkConnection with a 200 ms pause between attempts. Each
 * attempt creates and destroys its own Jersey client, so attempts share no state.
 */
package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import md.gov.stisc.ConstStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConnectionChecker {

    private final static Logger logger = LoggerFactory.getLogger(ConnectionChecker.class);

    public static boolean canConnectToServer() {
        logger.info("checkConnection()");

        // 2 * 20000 ms gives a 40000 ms deadline. The last attempt can start right at the
        // deadline, and one slow request can run past it.
        long end = System.currentTimeMillis() + 2 * 20000; //wait for 40 seconds

        boolean connected = false;
        while (System.currentTimeMillis() <= end) {
            connected = checkConnection();

            if (connected) {
                break;
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                // An interrupt only cuts this pause short. Polling goes on until the deadline.
                logger.error("", ex);
            }
        }

        // False only when no attempt within the window returned 200.
        return connected;
    }

    private static boolean checkConnection() {
        boolean connected = false;

        Client client = Client.create(new DefaultClientConfig());
        try {
            // Any exception, such as a refused connection, counts as not connected.
            ClientResponse response = client.resource(ConstStore.localBaseUrl + "/hello").type(MediaType.APPLICATION_JSON).get(ClientResponse.class);
            Status status = Status.fromStatusCode(response.getStatus());
            response.close();
            // Only an exact 200 counts. Other success codes such as 204 do not.
            connected = (status == Status.OK);
        } catch (Exception ex) {
            connected = false;
        } finally {
            // Runs in finally so each attempt releases its client, even when the request fails.
            client.destroy();
        }

        return connected;
    }

}
