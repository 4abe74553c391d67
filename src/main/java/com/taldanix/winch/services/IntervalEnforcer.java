/*
 * Rate-limits delivery of events to a callback so that consecutive deliveries are at least
 * minInterval apart. The first event after an idle period goes out at once on the caller's thread
 * and starts a fixed-rate task on the executor. While that task exists, new events overwrite one
 * pending slot, and each overwritten event is counted as missed. Each tick delivers the pending
 * event with its missed count, or cancels the task when nothing is pending, which returns the
 * enforcer to idle. State decisions are made under the object's lock, while callbacks run outside
 * it; start() hooks interval changes into a running schedule and close() stops further delivery.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class IntervalEnforcer<T> implements Closeable {
    @FunctionalInterface
    public interface Callback<T> {
        /**
         * data is the delivered event; missed is how many pending events were overwritten before
         * it, 0 for an event passed straight through.
         */
        void handleCallback(T data, int missed);
    }

    private final Service parent;
    private final String name;
    private final boolean fullLogs;
    private final ScheduledExecutorService executor;
    private final ObservableObject<TimeInterval> minInterval;
    /**
     * Set once by close(); every synchronized path checks it so no new delivery is prepared after
     * closing.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * nanoTime of the last delivery, which updateInterval uses to keep a rescheduled task aligned
     * with time already elapsed.
     */
    private long lastAnnounceNanos = 0;
    /**
     * Single-slot buffer; null means nothing is waiting.
     */
    private T lastEventPending = null;
    private int countMissed = 0;
    /**
     * Non-null while an interval is being enforced; null means the next announce is delivered
     * immediately.
     */
    private ScheduledFuture<?> future = null;

    private final ObservableObject.Listener<TimeInterval> minIntervalListener = (oo, oldValue, newValue) -> {
        updateInterval(newValue);
    };

    final Callback<T> callback;

    public IntervalEnforcer(Service parent, String name, boolean enableLogs, ScheduledExecutorService executor,
            ObservableObject<TimeInterval> minInterval, Callback<T> callback) {
        this.parent = parent;
        this.name = name;
        this.fullLogs = enableLogs;
        this.executor = executor;
        this.minInterval = Val.notNull(minInterval, "minInterval");
        this.callback = Val.notNull(callback, "callback");
    }

    public IntervalEnforcer<T> start() {
        if (!this.closed.get()) {
            // Skipped once closed, so no listener is added after close() has removed it; without
            // start(), a changed interval is only picked up at the next idle announce.
            this.minInterval.addListener(this.minIntervalListener);
        }
        return this;
    }

    /*
     * If an event is announced that passes the test, it is sent to the callback directly in the same thread.
     * If an event is announced that does not pass the test, it may be replaced by a later event or may be skipped entirely.
     * Each time a pending event is replaced, the missed counter increases by one. The missed counter is zeroed out
     * when a pending event is forwarded.
     * No events are ever sent to callback during shutdown.
     * Safe to call from any context.
     * Warning: The interval timeout task uses the ScheduledExecutorService.
     */
    public void announce(T event) {
        Val.notNull(event, "event");
        if (fullLogs) {
            parent.note(name + ": announce {" + event + '}');
        }
        // The decision is made under the lock but the callback runs after it is released, so a
        // slow callback does not block other announcers or the timer task.
        CBData<T> cbData = announceSynched(event);
        if (cbData != null) {
            cbData.announce(callback);
        }
    }

    private synchronized CBData<T> announceSynched(T event) {
        CBData<T> result = null;
        if (!this.closed.get()) {
            if (this.future == null) {
                // Read fresh on each idle announce, so a new interval takes effect from the next
                // burst even without the listener.
                long ms = this.minInterval.get().getMilliseconds();
                if (fullLogs) {
                    if (ms < 1) {
                        parent.note(name + ": anncounceSynched always passes events through (minInterval="
                                + this.minInterval + ")");
                    } else {
                        parent.note(name + ": anncounceSynched nothing pending, scheduling callback");
                    }
                }
                result = new CBData<>(event, 0);
                this.lastAnnounceNanos = System.nanoTime();
                // With ms < 1 no task is scheduled and future stays null, so every announce passes
                // through; with ms = 100, delivery happens now and ticks follow at 100, 200, ...
                // ms.
                if (ms > 0) {
                    this.future = this.executor.scheduleAtFixedRate(() -> unblockEnforcer(),
                            ms, ms, TimeUnit.MILLISECONDS);
                }
            } else {
                // Filling an empty slot is not counted; only overwriting a waiting event is.
                // Example: A, B, C within one interval: A is delivered, B fills the slot, C
                // replaces B (countMissed = 1), and the tick delivers C with missed = 1.
                if (this.lastEventPending != null) {
                    this.countMissed++;
                }
                if (fullLogs) {
                    parent.note(name + ": anncounceSynched replacing {" + this.lastEventPending
                            + "} with {" + event + "} countMissed=" + this.countMissed);
                }
                this.lastEventPending = event;
            }
        }
        return result;
    }

    /**
     * Runs on the executor at each tick; everything is caught because an exception escaping a
     * scheduleAtFixedRate task suppresses all later runs.
     */
    private void unblockEnforcer() {
        try (TemporaryThreadName ttn = new TemporaryThreadName(name + "-unblockEnforcer")) {
            CBData<T> cbData = unblockSynched();
            if (cbData != null) {
                cbData.announce(this.callback);
            }
        } catch (Throwable t) {
            this.parent.severe("Caught execption in " + name + " unblockEnforcer (ignored): "
                    + ExceptionUtils.getStackTrace(t));
        }
    }

    private synchronized CBData<T> unblockSynched() {
        CBData<T> result = null;
        if (!this.closed.get()) {
            // Nothing arrived during the last interval, so ticking stops and the next announce is
            // delivered immediately.
            if (this.lastEventPending == null) {
                if (fullLogs) {
                    parent.note(name + ": unblockSynched nothing canceling future");
                }
                this.future.cancel(false);
                this.future = null;
            } else {
                if (fullLogs) {
                    parent.note(name + ": unblockSynched handling next event");
                }
                // The task keeps running after this delivery, so the next event waits at least one
                // more full interval.
                result = new CBData<>(this.lastEventPending, this.countMissed);
                this.lastAnnounceNanos = System.nanoTime();
                this.lastEventPending = null;
                this.countMissed = 0;
            }
        }
        return result;
    }

    private synchronized void updateInterval(TimeInterval newInterval) {
        // When idle there is nothing to reschedule; the next announce reads the new value itself.
        if (!this.closed.get() && this.future != null) {
            if (fullLogs) {
                parent.note(name + ": updateInterval newInterval=" + newInterval);
            }
            this.future.cancel(false);
            // Example: last delivery 300 ms ago and a new interval of 1000 ms gives a first tick
            // after 700 ms, then every 1000 ms; an elapsed time beyond the interval fires at once,
            // and the period is kept at least 1 because scheduleAtFixedRate rejects a non-positive
            // period.
            long elapsedMS = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.lastAnnounceNanos);
            long ms = newInterval.getMilliseconds();
            this.future = this.executor.scheduleAtFixedRate(() -> unblockEnforcer(),
                    Math.max(0, ms - elapsedMS), Math.max(1, ms), TimeUnit.MILLISECONDS);
        }
    }

    /*
     * Any event queued during close will not be delivered.
     */
    @Override
    public synchronized void close() throws IOException {
        // compareAndSet makes repeated close calls no-ops.
        if (this.closed.compareAndSet(false, true)) {
            if (fullLogs) {
                parent.note(name + ": close");
            }
            this.minInterval.removeListener(this.minIntervalListener);
            // A tick waiting for this lock sees closed afterwards and returns nothing; any pending
            // event is simply dropped.
            if (this.future != null) {
                this.future.cancel(false);
                this.future = null;
            }
        }
    }

    /**
     * Snapshot of event and missed count taken under the lock so the callback can run after it is
     * released; callback exceptions are logged and swallowed so they reach neither announce()
     * callers nor the timer task.
     */
    private class CBData<T> {
        private final T data;
        private final int missed;

        public CBData(T data, int missed) {
            this.data = data;
            this.missed = missed;
        }

        public void announce(Callback<T> callback) {
            try {
                if (fullLogs) {
                    parent.note(name + ": calling back with {" + this.data + "} missed=" + this.missed);
                }
                callback.handleCallback(this.data, this.missed);
            } catch (Throwable t) {
                parent.severe("Caught exception from " + name + " announce (ignored): " + ExceptionUtils.getStackTrace(t));
            }
        }
    }
}
