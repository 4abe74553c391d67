/*
 * Runs one WinchLauncher for the whole class and drives its WinchDevice through the jobs in @Order
 * sequence, so each test starts from the drum position, power state and settings that the earlier
 * tests leave behind. Standard output is replaced by a tee that echoes every byte and collects
 * each finished line in printed. Tests check log, alarm and event text with printedLine and clear
 * printed first when they need only their own output. Background work is checked with await, which
 * polls a condition for up to 60 s. The websocket and HTTP tests reach the same launcher over
 * local ports.
 */
package com.taldanix.winch.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.launcher.WinchLauncher;
import com.taldanix.regulus.services.ServiceState;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Every job through WinchDevice as the launcher joins it to the host stand-ins and the simulated
 * winch installation, in the order a user would run them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WinchJobsTest {
    /**
     * Fixed port passed to the launcher and used by get for every servlet request, so it must be
     * free when the class runs.
     */
    static final int HTTP_PORT = 18080;
    WinchLauncher launcher;
    WinchDevice winch;
    /** Every line printed: the log and the alarms and events that the reporter prints. */
    final List<String> printed = new CopyOnWriteArrayList<>();
    /**
     * The real System.out, saved so the tee can still echo to it and stop can put it back.
     */
    PrintStream console;

    /**
     * PER_CLASS lifecycle lets this run as an instance method and share launcher, winch and
     * printed across all tests.
     */
    @BeforeAll
    void start() throws Throwable {
        console = System.out;
        // Autoflush is on, and each byte is echoed at once. Bytes collect in line until a '\n',
        // which closes the line and adds it to printed. Text that never ends in '\n' is never
        // recorded.
        System.setOut(new PrintStream(new OutputStream() {
            final ByteArrayOutputStream line = new ByteArrayOutputStream();

            // Synchronized so that two threads printing at the same time cannot mix bytes in the
            // one shared line buffer.
            @Override
            public synchronized void write(int b) {
                console.write(b);
                if (b == '\n') {
                    printed.add(line.toString());
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true));
        // start returns the launcher itself. A 1 s polling interval keeps the polled status fresh,
        // and the awaits in later tests depend on that.
        launcher = new WinchLauncher().start(HTTP_PORT);
        winch = launcher.winch;
        launcher.execute("set pollingInterval 1s");
    }

    @AfterAll
    void stop() throws Throwable {
        // The launcher stops before System.out is restored, so its shutdown output still passes
        // through the tee.
        launcher.stop();
        System.setOut(console);
    }

    /**
     * The deadline is checked before each 100 ms sleep. A condition that turns true during the
     * last sleep still passes, and one still false after 60 s fails with the text in what.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /**
     * Substring match over every line kept since printed was last cleared, not only the last line.
     */
    boolean printedLine(String text) {
        return printed.stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Reads DRUM_POS from the status that getLastWinchStatus returns, so its value follows polling
     * rather than a read made here.
     */
    int drumPos() throws Exception {
        return winch.getLastWinchStatus().cache.get(WinchPortField.DRUM_POS).value;
    }

    @Test
    @Order(1)
    void settingsAreCheckedAndKept() throws Throwable {
        // A 3h request is answered as 2m, so the setting is limited rather than refused. 1s is set
        // again because the awaits below need fast polling.
        assertEquals("pollingInterval = 2m", launcher.execute("set pollingInterval 3h"));
        assertEquals("pollingInterval = 1s", launcher.execute("set pollingInterval 1s"));
        winch.setUmbilicalLength(10);
        assertEquals(10.0, winch.getUmbilicalLengthMeters());
        // 10 m is accepted and 3 m throws. The value 8 stays in force for every later test.
        assertThrows(IllegalArgumentException.class, () -> winch.setUmbilicalLength(3));
        winch.setUmbilicalLength(8);
        assertTrue(winch.getVersion().startsWith("Winch "));
    }

    @Test
    @Order(2)
    void winchOnFindsTheWinchAndLoadsItsModel() throws Throwable {
        // No status has been polled before winchOn, so getLastWinchStatus throws WinchException
        // instead of returning empty data.
        assertThrows(WinchException.class, () -> winch.getLastWinchStatus());
        winch.winchOn();
        // winchOn does not wait for the model or the Happy state, so the test polls until both are
        // in place.
        await("the model", () -> winch.GetCommandAPI().getModel() != null && winch.getState() == ServiceState.Happy);
        await("the detected event", () -> printedLine("EVENT WINCH from Winch (SENSOR): Winch Detected"));
        assertEquals(Device.PowerState.ON, winch.getActualPowerProperty().get());
        // Model code 100 is the model that later tests trim and reconfigure, and the model test
        // deletes it.
        assertEquals(100, winch.GetCommandAPI().getModel().getModelCode());
    }

    @Test
    @Order(3)
    void statusReports() throws Throwable {
        WinchDevice.PollingData pd = winch.getLastWinchStatus();
        // The drum starts at zero counts, which is the origin for the position checks that follow.
        assertEquals(0, pd.cache.get(WinchPortField.DRUM_POS).value);
        assertTrue(winch.getInfoString().contains("PDCWinch found"));
        assertTrue(winch.getWinchConfiguration().contains("segmentLengthM=10m"));
        assertTrue(winch.printFullStatus().contains("\"WINCH_MODEL\":100"));
        assertTrue(winch.getInternalPTStatus().contains("PressNow: (101.3kPa)"));
        assertTrue(winch.getWaterLeakDetectionStatus().contains("has no leaks"));
    }

    @Test
    @Order(4)
    void goToCableLengthAndRefuseBeyondTheWorkingLength() throws Throwable {
        // The result must be within 32 counts of the count the model gives for 12 m.
        winch.goToAbsPos(12);
        assertEquals(winch.GetCommandAPI().getModel().countsAtLength(12.0), drumPos(), 32);
        // A 999 m target lies beyond the working length and is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> winch.goToAbsPos(999));
        // Keeps the current segment wait so it can be restored. With a wait of 0 the move to 25 m
        // must end at the target in one move.
        int wait = winch.GetCommandAPI().getModel().getI_s_waitSec();
        winch.setSegmentConfiguration(10, 0);
        winch.goToAbsPos(25);
        assertEquals(winch.GetCommandAPI().getModel().countsAtLength(25.0), drumPos(), 32, "no wait between segments: one move to the target");
        // Puts the saved wait back, keeping the 10 m segment length, for the tests that follow.
        winch.setSegmentConfiguration(10, wait);
    }

    @Test
    @Order(5)
    void zeroCountIsRefusedInWaterAndZeroesOutOfIt() throws Throwable {
        // In water, zeroCount throws with "In Water" and the drum keeps the 25 m count from the
        // previous test. Out of water the same call sets DRUM_POS to exactly 0.
        launcher.execute("inwater true");
        WinchException refused = assertThrows(WinchException.class, () -> winch.zeroCount());
        assertTrue(refused.getMessage().contains("In Water"));
        assertTrue(drumPos() > 0);
        launcher.execute("inwater false");
        winch.zeroCount();
        assertEquals(0, drumPos());
    }

    @Test
    @Order(6)
    void goToEstimatedDepth() throws Throwable {
        // The target is a depth, checked against getDepthBasedOnCableLength within 0.5 m rather
        // than against a raw count.
        winch.goToDepth(30);
        assertEquals(30.0, winch.getLastWinchStatus().getDepthBasedOnCableLength(), 0.5);
    }

    @Test
    @Order(7)
    void goHome() throws Throwable {
        // Returns the drum to within 32 counts of zero.
        winch.goHome();
        assertEquals(0, drumPos(), 32);
    }

    @Test
    @Order(8)
    void payInToStopZeroesTheCountOnlyWhenAsked() throws Throwable {
        // The drum is first moved out to 12 m so there is line to pay in. printed is cleared so
        // that only this test's SET_HOME lines count.
        winch.goToAbsPos(12);
        printed.clear();
        winch.payInToStop();
        // A plain payInToStop must not send SET_HOME. Only payInToStopAndZeroCount sends it, and
        // after that DRUM_POS reads exactly 0.
        assertFalse(printedLine("command=SET_HOME"));
        assertFalse(printedLine("PayInToStop FAILURE"), "the drum is checked where the pay in left it");
        winch.payInToStopAndZeroCount();
        assertTrue(printedLine("command=SET_HOME"));
        assertEquals(0, drumPos());
    }

    @Test
    @Order(9)
    void brakeReleaseThenStopAndBrake() throws Throwable {
        // The polled status reports the brake released while the MC status reports no brake
        // commanded, so the two states are read from different sources.
        winch.releaseBrake();
        assertTrue(winch.getLastWinchStatus().winchStatus.isBrakeReleased());
        assertFalse(winch.getMCStatus().isBrakeCommanded());
        // stopAndBrake returns the polling data it ends on, which must show the brake applied and
        // power off.
        WinchDevice.PollingData stopped = winch.stopAndBrake();
        assertFalse(stopped.winchStatus.isBrakeReleased());
        assertFalse(stopped.winchStatus.isPowered());
    }

    @Test
    @Order(10)
    void autoCastCyclePaysOutAndStopsOnStop() throws Throwable {
        // The same call with 15 and 30 swapped is refused. The valid cast runs in the background,
        // so the test waits for cast #1 and for a depth past 15 m before stopping it.
        assertThrows(IllegalArgumentException.class, () -> winch.autoCastCycle(15, "10s", 30, "1m"));
        winch.autoCastCycle(20, "10s", 15, "1m");
        await("the cast", () -> printedLine("autocast starting cast #1"));
        await("the depth", () -> winch.GetCommandAPI().getLastPollingData().getDepthBasedOnCableLength() > 15);
        winch.stopAndBrake();
        await("the end of the cast", () -> printedLine("autocast aborted by user"));
        printed.clear();
        // Writing 100 to MAX_WORKING_LENGTH makes moves out of bounds, as the controller-fault
        // test also shows. The cast then takes its retry path, which the power off line reveals.
        // The finally block restores the saved value even if an assertion fails.
        int max = winch.readAllConfigs().get(WinchPortField.MAX_WORKING_LENGTH).value;
        winch.writeFieldName("MAX_WORKING_LENGTH", 100);
        try {
            winch.autoCastCycle(20, "10s", 15, "1m");
            await("the retry's power off", () -> printedLine("Running auto cast power off TSMC command"));
            winch.stopAndBrake();
            await("the end of the cast", () -> printedLine("autocast aborted by user"));
            // A stop during the retry must end as a user abort, not as a failed cast.
            assertFalse(printedLine("Autocast failed after"), "a stop during the retry ends the cast");
        } finally {
            winch.writeFieldName("MAX_WORKING_LENGTH", max);
        }
    }

    @Test
    @Order(11)
    void unimplementedAutoOpsPublishTheirArgumentsThenRefuse() throws Throwable {
        // Each call stores its arguments in the model settings before throwing
        // UnsupportedOperationException. 5m is stored, while 5s is refused outright, and
        // disableAutoPayIn stores 0.
        assertThrows(UnsupportedOperationException.class, () -> winch.autoPayIn("5m"));
        assertTrue(winch.printAllModelSettings().contains("cmdArg_apiIdleTimeout=5m"));
        assertThrows(IllegalArgumentException.class, () -> winch.autoPayIn("5s"));
        assertThrows(UnsupportedOperationException.class, () -> winch.autoCastSchedule("daily", 30, "1h", 15));
        assertTrue(winch.printAllModelSettings().contains("cmdArg_acsSchedule=daily"));
        assertThrows(UnsupportedOperationException.class, () -> winch.disableAutoPayIn());
        assertTrue(winch.printAllModelSettings().contains("cmdArg_apiIdleTimeout=0"));
    }

    @Test
    @Order(12)
    void thinLinePowerFindsTheSinker() throws Throwable {
        // Both conditions are polled because the sinker and the thin line power state are reported
        // separately.
        winch.powerOnThinLine();
        await("the sinker", () -> winch.isSinkerAvailable() && winch.GetCommandAPI().getThinLinePowerState());
        // The drum is still out past 15 m from the stopped cast, so the sinker's pressure depth
        // passes 10 m. In the simulation it agrees with the cable-length depth within 0.2 m.
        await("the sinker's depth sensor", () -> winch.GetCommandAPI().getLastPollingData().pressureDepthMeters > 10);
        WinchDevice.PollingData pd = winch.GetCommandAPI().getLastPollingData();
        assertEquals(pd.getDepthBasedOnCableLength(), pd.pressureDepthMeters, 0.2);
    }

    @Test
    @Order(13)
    void sinkerPayloadPower() throws Throwable {
        // The result text is passed as the failure message so a failed check shows the full reply.
        String result = winch.integratorPayloadPowerOn();
        assertTrue(result.contains("\"completed\""), result);
        assertEquals("Sinker Payload is ON", winch.getSinkerPayloadPowerState());
        winch.powerOffSinkerPayload();
        await("payload off", () -> winch.getSinkerPayloadPowerState().contains("OFF"));
    }

    @Test
    @Order(14)
    void sinkerPressureCalibration() throws Throwable {
        // The sensor values come back with two decimals for pressure and one for temperature.
        assertEquals("OK", launcher.execute("setSinkerPTCalibrationOffsets 101.3 20"));
        String offsets = launcher.execute("getSinkerPTCalibrationOffsets");
        assertTrue(offsets.contains("Sensor P = 101.30 kPa | Sensor T = 20.0 C"), offsets);
        // the surface values come from the weather stand-in that the launcher points the setting at
        assertTrue(offsets.endsWith("Surface P = 101.30 kPa | Surface T = 15.0 C"), offsets);
        // After the reset the pressure offset reads 0.00 kPa.
        assertEquals("OK", winch.resetSinkerPTCalibrationOffsets());
        assertTrue(winch.getSinkerPTCalibrationOffsets().contains("Offset P = 0.00 kPa"));
    }

    @Test
    @Order(15)
    void userSerialConfiguration() throws Throwable {
        // The second argument 1 reads back as OneStopBit. A 3 in that place throws
        // IllegalArgumentException.
        winch.setUserSerialPortConfiguration(115200, 1, 0, 0);
        assertTrue(winch.getSinkerSerialSetting(true).contains("115200 baud OneStopBit NoParity EightBits"));
        assertThrows(IllegalArgumentException.class, () -> winch.setUserSerialPortConfiguration(115200, 3, 0, 0));
    }

    @Test
    @Order(16)
    void monitorRaisesLeakAndGroundFaultAlarmsOnce() throws Throwable {
        // printed is cleared so that only this test's reports are counted. monitor.executeOnce
        // runs 12 times directly rather than on its schedule.
        printed.clear();
        launcher.installation.setLeak(false, true);
        launcher.installation.setGroundFault(true, true);
        for (int i = 0; i < 12; i++)
            launcher.monitor.executeOnce();
        // Over 12 runs with the faults present, the leak alarm, the 10-report event and the ground
        // fault alarm each appear exactly once.
        assertEquals(1, printed.stream().filter(l -> l.startsWith("ALARM") && l.contains("PDCWinch leak detected")).count());
        assertEquals(1, printed.stream().filter(l -> l.startsWith("EVENT") && l.contains("10 consecutive leak reports")).count());
        assertEquals(1, printed.stream().filter(l -> l.startsWith("ALARM") && l.contains("thin line ground fault")).count());
        // Clears both faults so later monitor runs report nothing.
        launcher.installation.setLeak(false, false);
        launcher.installation.setGroundFault(true, false);
    }

    @Test
    @Order(17)
    void winchModelsSelectTrimSegmentWorkingLengthsAndDelete() throws Throwable {
        // trim answers "Cannot adjust" until setTotalCounts has given it counts. After that the
        // usable length comes out as 150 m.
        assertTrue(winch.trim().startsWith("Cannot adjust"));
        winch.setTotalCounts(277, 6850);
        winch.trim();
        assertEquals(150.0, winch.GetCommandAPI().getModel().getUsableLineLength(), 0.1);
        winch.setSegmentConfiguration(20, 5);
        assertEquals(20.0, winch.GetCommandAPI().getModel().getSegmentLengthM(), 0.1);
        // The maximum comes first: (100, 5) gives a minimum of 5 m and a maximum of 100 m.
        winch.setMinAndMaxWorkingLengths(100, 5);
        assertEquals(5.0, winch.GetCommandAPI().getModel().getMinWorkingLengthM(), 0.1);
        assertEquals(100.0, winch.GetCommandAPI().getModel().getMaxWorkingLengthM(), 0.1);
        // The MAX_WORKING_LENGTH register holds the maximum as counts at 100 m, not as meters.
        assertEquals(winch.GetCommandAPI().getModel().countsAtLength(100.0),
                (int) winch.readAllConfigs().get(WinchPortField.MAX_WORKING_LENGTH).value);
        assertTrue(winch.setDefaultModel(100).contains("\"modelCode\":100"));
        // An unknown code is reported as text rather than thrown. A second delete of the same code
        // does throw.
        assertEquals("invalid code:7", winch.setDefaultModel(7));
        assertTrue(winch.deleteWinchModelByCode(100).startsWith("OK"));
        assertThrows(IllegalArgumentException.class, () -> winch.deleteWinchModelByCode(100));
    }

    @Test
    @Order(18)
    void registerTools() throws Throwable {
        // The JSON field table maps TURN_CMD to 25.
        assertTrue(winch.getFieldsJson().contains("\"TURN_CMD\":25"));
        assertTrue(winch.readConfigBits().length() > 0);
        // The write reply ends with the value written, and readAllConfigs reads it back from
        // SEGMENT_LEN.
        assertTrue(winch.writeFieldName("SEGMENT_LEN", 500).endsWith("result:[500]"));
        assertEquals(500, (int) winch.readAllConfigs().get(WinchPortField.SEGMENT_LEN).value);
    }

    @Test
    @Order(19)
    void websocketOps() throws Throwable {
        // onMessage runs on the client's thread and only queues each message. next takes them in
        // order on the test thread.
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocketClient client = new WebSocketClient(new URI("ws://localhost:19991/")) {
            @Override public void onOpen(ServerHandshake h) { }
            @Override public void onMessage(String m) { received.add(m); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { }
        };
        // Port 19991 is written out here. The servlet test checks that the served script names the
        // same port.
        assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
        try {
            // On connect the server sends a models message and a status message, and the status
            // shows the winch as ON.
            assertTrue(next(received, "\"message\":\"models\"").contains("\"models\""));
            assertTrue(next(received, "\"message\":\"status\"").contains("\"winchPower\":\"ON\""));
            // gotodepth without targetdepth gives an execerror message rather than closing the
            // socket.
            client.send("{\"op\":\"gotodepth\"}");
            assertTrue(next(received, "execerror").contains("Missing parameter: targetdepth"));
            client.send("{\"op\":\"requiredepthsensor\",\"required\":true}");
            assertTrue(next(received, "cmdArg_rdsRequired").contains("\"cmdArg_rdsRequired\":true"));
            assertTrue(winch.getDepthSensorRequired());
            // The test waits for the queued requireDepthSensor(true) task to log its finally block
            // before sending false, so the second request is not sent while the first is still
            // running.
            await("the task's end", () -> printedLine("enqueueRunnable: finally for requireDepthSensor(true)"));
            client.send("{\"op\":\"requiredepthsensor\",\"required\":false}");
            await("the flag", () -> !winch.getDepthSensorRequired());
        } finally {
            client.closeBlocking();
        }
    }

    /**
     * Each poll waits up to 30 s. Messages that do not match are thrown away, so a message can
     * only be found if no earlier call to next consumed it. A 30 s gap with nothing received fails
     * the test.
     */
    static String next(LinkedBlockingQueue<String> received, String containing) throws InterruptedException {
        for (String m; (m = received.poll(30, TimeUnit.SECONDS)) != null;)
            if (m.contains(containing))
                return m;
        throw new AssertionError("no message with " + containing);
    }

    @Test
    @Order(20)
    void servlets() throws Throwable {
        HttpClient http = HttpClient.newHttpClient();
        // The page must load with 200 and point to the script and stylesheet paths, which are then
        // fetched below.
        HttpResponse<String> page = get(http, "/winch/winch.html");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("src='/winch/js/winchpg.js'"));
        assertTrue(page.body().contains("href=\"/winch/css/winch.css\""));
        assertTrue(get(http, "/winch/winch.html?op=defaultmodels").body().contains("\"Winch 150P\""));
        assertTrue(get(http, "/winch/winch.html?op=readall").body().contains("\"configcache\""));
        // An unknown op and a missing script both give 404.
        assertEquals(404, get(http, "/winch/winch.html?op=nothing").statusCode());
        HttpResponse<String> script = get(http, "/winch/js/winchpg.js");
        assertEquals("text/javascript", script.headers().firstValue("Content-Type").get());
        assertTrue(script.body().contains("19991"));
        assertEquals(200, get(http, "/winch/css/winch.css").statusCode());
        assertEquals(404, get(http, "/winch/js/missing.js").statusCode());
    }

    static HttpResponse<String> get(HttpClient http, String path) throws Exception {
        // The response body is read as a String through the HttpClient string handler.
        return http.send(HttpRequest.newBuilder(new URI("http://localhost:" + HTTP_PORT + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    @Order(25)
    void controllerFaultFailsTheMove() throws Throwable {
        // Uses the same 100 MAX_WORKING_LENGTH limit. goToAbsPos(12) must throw, the fault must be
        // logged, and the drum must not move. finally restores the limit.
        int max = winch.readAllConfigs().get(WinchPortField.MAX_WORKING_LENGTH).value;
        int before = drumPos();
        winch.writeFieldName("MAX_WORKING_LENGTH", 100);
        try {
            assertThrows(WinchException.class, () -> winch.goToAbsPos(12));
            assertTrue(printedLine("fault=MOVEMENT_TARGET_OUT_OF_BOUNDS"));
            assertEquals(before, drumPos(), "the drum did not move");
        } finally {
            winch.writeFieldName("MAX_WORKING_LENGTH", max);
        }
    }

    @Test
    @Order(26)
    void stopAbortsAMoveWhereTheDrumIs() throws Throwable {
        int start = drumPos();
        // The move runs on the common pool. Its checked exception is wrapped so that join rethrows
        // it as a CompletionException whose cause is the original.
        java.util.concurrent.CompletableFuture<String> move = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return winch.goToAbsPos(100);
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(e);
            }
        });
        // The test waits until the drum is more than 100 counts past its start, so the stop lands
        // in the middle of the move.
        await("the drum to move", () -> winch.GetCommandAPI().getLastPollingData().cache.get(WinchPortField.DRUM_POS).value > start + 100);
        winch.stopAndBrake();
        Throwable failed = assertThrows(java.util.concurrent.CompletionException.class, move::join).getCause();
        assertTrue(failed.getMessage().contains("Aborted by user command"), failed.toString());
        int stoppedAt = drumPos();
        // The drum must stay where the stop caught it, between start + 100 and the count for 100
        // m. goHome then clears it for the next tests.
        assertTrue(stoppedAt > start + 100 && stoppedAt < winch.GetCommandAPI().getModel().countsAtLength(100.0), "stopped at " + stoppedAt);
        winch.goHome();
    }

    @Test
    @Order(31)
    void thinLineAndWinchOff() throws Throwable {
        // Both conditions are polled because the thin line power state and sinker availability are
        // reported separately.
        winch.powerOffThinLine();
        await("the thin line off", () -> !winch.GetCommandAPI().getThinLinePowerState() && !winch.isSinkerAvailable());
        winch.winchOff();
        assertFalse(winch.isOn());
        assertEquals(Device.PowerState.OFF, winch.getActualPowerProperty().get());
        // winchOff also leaves device T1 off, and the domain is no longer available.
        assertFalse(launcher.deviceManager.getDevice("T1").isOn());
        assertFalse(winch.domainAvailable());
    }

    @Test
    @Order(32)
    void closeEndsTheDevice() throws Throwable {
        // After close the service is in the Terminal stage and winchOn throws, so this test must
        // stay last.
        winch.close();
        assertEquals(ServiceState.Stage.Terminal, winch.getState().stage);
        assertThrows(RuntimeException.class, () -> winch.winchOn());
    }
}
