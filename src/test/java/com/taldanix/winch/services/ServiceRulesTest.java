/*
 * Checks several service helpers, each on its own device and two-thread executor. RangeValidator
 * clamping and default handling, BlankValidator trimming, IntervalEnforcer pacing of bursts,
 * DepthUpdate staleness, WinchWSEndpoint listeners and errors, and the change-only JSON of
 * WinchWebStatus are all covered. JUnit makes a new instance for each test, and @AfterEach shuts
 * down that test's own executor.
 */
package com.taldanix.winch.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.web.WinchWSEndpoint;
import com.taldanix.winch.web.WinchWebStatus;
import java.net.BindException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.java_websocket.WebSocket;
import org.junit.jupiter.api.Test;

/** Validators, announcement pacing, depth staleness and the web status. */
class ServiceRulesTest {
    final WinchDevice device = new WinchDevice();
    final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    @AfterEach
    void stopExecutor() {
        executor.shutdownNow();
    }

    @Test
    void rangeValidatorKeepsValuesInRange() {
        // The default is 8 and the range is 4 to 20. Values outside the range are clamped to the
        // nearer bound.
        ObservableObject<Double> length = new ObservableObject<>(8.0, new RangeValidator<>("length", 8.0, 4.0, 20.0, device));
        assertEquals(10.0, length.set(10.0));
        assertEquals(20.0, length.set(25.0));
        assertEquals(4.0, length.set(1.0));
        // An Integer is widened to a Double. A String or null falls back to the default of 8, not
        // to the previous value.
        assertEquals(12.0, length.set(12), "an Integer is taken as a Double");
        assertEquals(8.0, length.set("12"), "another type reverts to the default");
        assertEquals(8.0, length.set(null));
        ObservableObject<TimeInterval> period = new ObservableObject<>(new TimeInterval("10s"),
                new RangeValidator<>("period", new TimeInterval("10s"), new TimeInterval("1s"), new TimeInterval("2m"), device));
        // TimeInterval values are clamped in the same way: 3h becomes the 2m maximum.
        assertEquals(new TimeInterval("2m"), period.set(new TimeInterval("3h")));
    }

    @Test
    void blankValidatorKeepsANameTrimmedAndSet() {
        BlankValidator v = new BlankValidator("xpPortName", "T1", device);
        // The new value is trimmed. A blank new value keeps the current one, and when both are
        // blank the default "T1" is used.
        assertEquals("T2", v.validateAndRewrite("T1", " T2 "));
        assertEquals("T1", v.validateAndRewrite("T1", "  "));
        assertEquals("T1", v.validateAndRewrite(" ", ""));
        // A value that is not a String, whether null or 5, leaves the current value unchanged,
        // even a blank one.
        assertEquals(" ", v.validateAndRewrite(" ", null), "a non-string keeps the current value");
        assertEquals("T3", v.validateAndRewrite("T3", 5));
    }

    @Test
    void intervalEnforcerPassesTheFirstAndTheLatestOfABurst() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        Semaphore delivered = new Semaphore(0);
        ObservableObject<TimeInterval> interval = new ObservableObject<>(new TimeInterval("300ms"));
        // The callback records each delivered value with the count of events dropped before it.
        // The interval starts at 300 ms.
        IntervalEnforcer<String> ie = new IntervalEnforcer<String>(device, "test", false, executor, interval, (s, missed) -> {
            got.add(s + "/" + missed);
            delivered.release();
        }).start();
        // In a burst of three, "a" goes out at once. "b" is replaced by "c", which comes after the
        // interval with 1 missed.
        ie.announce("a");
        ie.announce("b");
        ie.announce("c");
        assertTrue(delivered.tryAcquire(2, 5, TimeUnit.SECONDS));
        assertEquals(List.of("a/0", "c/1"), got);
        ie.announce("d");
        // Setting the interval to 0 must flush the pending "d" at once. After that, "e" passes
        // straight through with 0 missed.
        interval.set(new TimeInterval(0));
        assertTrue(delivered.tryAcquire(1, 1, TimeUnit.SECONDS), "an interval set to 0 delivers what is pending");
        Thread.sleep(50);
        ie.announce("e");
        assertEquals(List.of("a/0", "c/1", "d/0", "e/0"), got, "and then passes events through");
        ie.close();
        // After close, "f" must not be delivered, even after waiting longer than the interval.
        ie.announce("f");
        Thread.sleep(500);
        assertEquals(4, got.size(), "nothing after close");
    }

    @Test
    void depthUpdatesGoStale() {
        // With a 1-minute limit, a reading taken now is fresh and one 61 s old is stale. A NaN
        // depth is stale even when it is new.
        assertFalse(new DepthUpdate(30.0, System.nanoTime(), new TimeInterval("1m")).isStale());
        assertTrue(new DepthUpdate(30.0, System.nanoTime() - TimeUnit.SECONDS.toNanos(61), new TimeInterval("1m")).isStale());
        assertTrue(new DepthUpdate(Double.NaN, System.nanoTime(), new TimeInterval("1m")).isStale());
    }

    @Test
    void endpointTakesEveryListenerAndAServerError() {
        // Port 0 is passed to the endpoint. Two listeners subscribe, and a BindException passed to
        // onError must not throw out of the test.
        WinchWSEndpoint endpoint = new WinchWSEndpoint(device, 0);
        for (int i = 0; i < 2; i++)
            endpoint.subscribe(new WinchWSEndpoint.ServerOperations() {
                @Override public void onMessage(WebSocket ws, String message) { }
                @Override public void onOpen(WebSocket ws) { }
            });
        endpoint.onError(null, new BindException("Address already in use"));
    }

    @Test
    void webStatusJsonPowerOffValuesAndPortPrefix() throws Exception {
        WinchWebStatus status = new WinchWebStatus(device);
        // set returns true only when the value changes. Setting the same 472 again returns false,
        // and nothing is sent for it.
        assertTrue(status.set(WinchWebStatus.Setting.drumPos, 472));
        assertFalse(status.set(WinchWebStatus.Setting.drumPos, 472), "an unchanged value is not sent again");
        assertTrue(status.set(WinchWebStatus.Setting.xpPower, "true"));
        Map<String, Object> sent = com.fasterxml.jackson.jr.ob.JSON.std.mapFrom(status.getJsonAndClear("status"));
        assertEquals("status", sent.get("message"));
        assertEquals(472, sent.get("drumPos"));
        // xpPower is sent with the expansion port as a prefix, so "true" goes out as "T1 true".
        assertEquals("T1 true", sent.get("xpPower"));
        // Once everything pending has been sent, getJsonAndClear returns an empty string.
        assertEquals("", status.getJsonAndClear("status"), "nothing new");
        // Changing the port to T2 makes xpPower pending again with the new prefix.
        assertTrue(status.setWinchExpansionPort("T2"));
        assertEquals("T2 true", com.fasterxml.jackson.jr.ob.JSON.std.mapFrom(status.getJsonAndClear("status")).get("xpPower"));
        assertTrue(status.setPowerOffValues());
        Map<String, Object> off = com.fasterxml.jackson.jr.ob.JSON.std.mapFrom(status.getJsonAndClear("status"));
        // After setPowerOffValues, the next message carries executing as false.
        assertEquals(false, off.get("executing"));
    }
}
