/*
 * Runs work objects one at a time on a single background thread and keeps each pending result
 * under the session id the work carries. A caller submits with scheduleWorker and later collects
 * the result by that id. Both getResult methods remove the entry, so each result can be collected
 * only once. The typed variant blocks until the work finishes, rethrows OperationFailedException
 * or InvalidPinException raised by the work, and wraps any other failure in
 * OperationFailedException.
 */
package md.cts.cryptography.schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import md.cts.moldsign.transferobjects.models.WorkResult;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.AbstractWork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a single threaded executor.
 */
public final class Scheduler {

    private static final Logger logger = LoggerFactory.getLogger(Scheduler.class);

    /**
     * Keyed by session id. A second worker with the same id replaces the earlier entry, and that
     * earlier future can no longer be reached from here, though its work still runs.
     */
    private final Map<String, Future<WorkResult>> taskSessions = new HashMap<>();
    private final Executor executor = Executors.newSingleThreadExecutor();

    //Use scheduleWorker to start an executor task
    public String scheduleWorker(final AbstractWork<? extends WorkResult> worker) {

        // Card-presence and slot-listing workers are recognized by their default toString prefix
        // and kept out of the log; every other worker is logged.
        String toString = worker.toString();
        if (!(toString.startsWith("md.cts.pkcs11.providers.workers.CheckCardPresentWorker@")
                || toString.startsWith("md.cts.pkcs11.providers.workers.GetSlotsWorker@"))) {
            logger.info("{}", toString);
        }
        final String sessionId = worker.getSessionId();
        FutureTask<WorkResult> task = new FutureTask<>(worker);
        executor.execute(task);
        // The future holds the outcome even if the task completes before this put, so a result is
        // not lost.
        taskSessions.put(sessionId, task);
        return sessionId;
    }

    //Removes and returns the pending task of the session
    public Future<WorkResult> getResult(String sessionId) {
        Future<WorkResult> task = this.taskSessions.get(sessionId);
        this.taskSessions.remove(sessionId);
        return task;
    }
    
    public <T extends WorkResult> T getResult(String sessionId, Class<T> workResultClazz) throws OperationFailedException, InvalidPinException, ClassCastException {
        Future<WorkResult> task = this.taskSessions.get(sessionId);
        this.taskSessions.remove(sessionId);

        try {
            // get blocks until the single thread has run this task and every task queued before
            // it. If the result is not of workResultClazz, the ClassCastException from cast
            // propagates uncaught.
            return workResultClazz.cast(task.get());
        } catch (InterruptedException ex) {
            logger.error("Scheduler getResult InterruptedException", ex);
            throw new OperationFailedException(ex);
        } catch (ExecutionException ex) { //this is where exception is thrown from execution

            logger.error("Scheduler getResult ExecutionException", ex);
            // The work's own exception is unwrapped, so a wrong PIN reaches callers as
            // InvalidPinException rather than as ExecutionException.
            if (ex.getCause() instanceof OperationFailedException) {
                throw (OperationFailedException) ex.getCause();
            }
            if (ex.getCause() instanceof InvalidPinException) {
                throw (InvalidPinException) ex.getCause();
            }

            throw new OperationFailedException(ex);
        }
    }
}
