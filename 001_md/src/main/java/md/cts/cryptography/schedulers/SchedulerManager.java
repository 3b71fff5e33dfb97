/*
 * Hands out named Scheduler instances. Each is created on first request and the same one is
 * returned afterwards, so all work submitted under one name shares that scheduler's single thread.
 * The manager itself is created lazily inside get, and getDefault is get with a fixed name.
 */
package md.cts.cryptography.schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SchedulerManager {

    private static final String DEFAULT_SCHEDULER_NAME = "DEFAULT SCHEDULER";
    private static final Logger logger = LoggerFactory.getLogger(SchedulerManager.class);

    private static SchedulerManager instance = null;

    private final Map<String, Scheduler> schedulers = Collections.synchronizedMap(new HashMap<>());

    private SchedulerManager() { }

    /**
     * Being synchronized on the class makes the check-then-create in ensureScheduler atomic for
     * callers of get.
     */
    public static synchronized Scheduler get(final String schedulerName) {
        if (instance == null) {
            instance = new SchedulerManager();
        }
        return instance.ensureScheduler(schedulerName);
    }

    public static Scheduler getDefault() {
        return get(DEFAULT_SCHEDULER_NAME);
    }

    private Scheduler ensureScheduler(final String schedulerName) {

        if (!schedulers.containsKey(schedulerName)) {
            logger.info("Creating new scheduler for id {}", schedulerName);
            schedulers.put(schedulerName, new Scheduler());
        }
        return schedulers.get(schedulerName);
    }
}
