package md.cts.moldsign.clientcardmanager.server;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Answers the desktop app's check that the agent is up.
 */
@Path("hello")
public class Hello {

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String hello() {
        // Fixed text that touches no card or scheduler, so it only shows that the server answers.
        return "hello";
    }
}
