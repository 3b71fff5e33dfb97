package md.cts.moldsign.msccm.exceptions;

/**
 * The agent did not answer a request with its result; the message is the agent's "error" header
 * or the HTTP status.
 */
public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
