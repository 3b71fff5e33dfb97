/*
 * Base for worker tasks run as Callables. Each subclass narrows call() to return its own
 * WorkResult subtype V, and call() may fail with an operation or pin exception. Every instance
 * carries its own random session id.
 */
package md.cts.pkcs11.providers.workers;

import java.util.UUID;
import java.util.concurrent.Callable;

import md.cts.moldsign.transferobjects.models.WorkResult;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * Abstract work used by workers tasks.
 *
 */
public abstract class AbstractWork<V extends WorkResult> implements Callable<WorkResult> {

    /**
     * Generated session id.
     */
    private final String sessionId;

    protected AbstractWork() {
        this.sessionId = UUID.randomUUID().toString();
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public abstract V call() throws OperationFailedException, InvalidPinException;
}
