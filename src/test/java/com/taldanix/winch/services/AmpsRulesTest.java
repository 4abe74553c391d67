/*
 * Runs AMPSAccess and CommandExecutor against a simulated, powered winch installation on a
 * ScriptedManager bus. The bus can be told to answer field reads with a fixed string, or to return
 * null numbers for one module. With the PER_CLASS lifecycle, every test shares one executor, one
 * device, one bus and one amps. Each test that changes the bus overrides or a module's
 * availability puts them back in a finally block, so later tests see the plain simulation. Beyond
 * reads and parse errors, the tests cover the command queue's busy, full and abort rules, module
 * drop events, discovery past a module that does not answer, and the decoding of config words.
 */
package com.taldanix.winch.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.amps.AMPSModule;
import com.taldanix.regulus.amps.SimulatedWinchInstallation;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.amps.AMPSAccessForWinch;
import com.taldanix.winch.amps.AMPSPorts;
import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000;
import com.taldanix.winch.amps.ThinLine_Ground_Fault_Detection_0x6012_0000;
import com.taldanix.winch.amps.WaterDetect_0x6009_0000;
import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** AMPSAccess reading the bus's replies, and the command queue that runs commands over it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AmpsRulesTest {
    /** The bus, with the next field read answered by a given reply. */
    static class ScriptedManager extends AMPSManager {
        /**
         * Null passes every read through to the simulation. The field is volatile because the test
         * thread writes it while reads may run on executor threads.
         */
        volatile String reply;

        /**
         * Both the single-field read and the dump are overridden, so readIntField and
         * readFieldGroup see the same scripted reply.
         */
        @Override
        public String readPortField(String domain, int module, int port, int field, boolean isFloat) {
            return reply != null ? reply : super.readPortField(domain, module, port, field, isFloat);
        }

        @Override
        public String portDumpNC(String domain, int module, int port, int startField, int count) {
            return reply != null ? reply : super.portDumpNC(domain, module, port, startField, count);
        }

        /** A module in that slot is listed but does not answer. */
        volatile int silentModule = -1;

        /**
         * The module argument is compared with silentModule, which the test sets from
         * GetModuleAddress and resets to -1 afterwards.
         */
        @Override
        public Number readPortFieldReturnNumber(String domain, int module, int port, int field, boolean isFloat) {
            return module == silentModule ? null : super.readPortFieldReturnNumber(domain, module, port, field, isFloat);
        }
    }

    final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    final WinchDevice device = new WinchDevice();
    final ScriptedManager bus = new ScriptedManager();
    AMPSAccess amps;

    @BeforeAll
    void powerTheBus() throws Exception {
        // The device gets its executor before the AMPSAccess that uses the device is built.
        device.executor = executor;
        new SimulatedWinchInstallation(bus).setBusPowered(true);
        // The "winch" domain may not exist right after the bus is powered. The loop polls every 50
        // ms for up to 10 s before amps is built on it.
        long deadline = System.currentTimeMillis() + 10000;
        while (bus.GetDomain("winch") == null && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        amps = new AMPSAccess(device, bus, bus.GetDomain("winch"), executor);
    }

    @AfterAll
    void stopExecutor() {
        // shutdownNow also drops scheduled tasks that have not started, so no executor thread
        // outlives the class.
        executor.shutdownNow();
    }

    /**
     * Reads a group under a scripted reply and returns the subtype of the WinchException that is
     * thrown. A single field is replaced by STATUS_SET. The finally block clears the reply even
     * when no exception comes, so later reads are unaffected.
     */
    WinchException.Subtype failure(String reply, WinchPortField field) {
        bus.reply = reply;
        try {
            return assertThrows(WinchException.class,
                    () -> amps.readFieldGroup(field.group.length > 0 ? field : WinchPortField.STATUS_SET)).subtype;
        } finally {
            bus.reply = null;
        }
    }

    @Test
    void repliesAreReadOrRefused() throws Exception {
        // With no override, the simulated CONFIG register reads as 0x7E0.
        assertEquals(0x7E0, amps.readIntField(WinchPortField.CONFIG));
        // A hex reply with the top bit set is taken as a signed 32-bit int, so 0xFFFFFFE0 reads as
        // -32.
        bus.reply = "0xFFFFFFE0";
        assertEquals(-32, amps.readIntField(WinchPortField.CONFIG));
        // A reply starting with "Error:" is expected to give EXECUTION_ERROR. A malformed hex
        // reply such as "0xZZ" is expected to give UNEXPECTED_FORMAT.
        bus.reply = "Error: no module";
        assertEquals(WinchException.Subtype.EXECUTION_ERROR,
                assertThrows(WinchException.class, () -> amps.readIntField(WinchPortField.CONFIG)).subtype);
        bus.reply = "0xZZ";
        assertEquals(WinchException.Subtype.UNEXPECTED_FORMAT,
                assertThrows(WinchException.class, () -> amps.readIntField(WinchPortField.CONFIG)).subtype);
        bus.reply = null;
        assertEquals(WinchException.Subtype.EXECUTION_ERROR, failure("Error: busy", WinchPortField.STATUS_SET));
        // STATUS_SET needs nine values, so two values are refused. Nine items whose last one is
        // not hex are refused as well.
        assertEquals(WinchException.Subtype.UNEXPECTED_FORMAT, failure("Hex:1,2", WinchPortField.STATUS_SET));
        assertEquals(WinchException.Subtype.UNEXPECTED_FORMAT, failure("Hex:1,2,3,4,5,6,7,8,xyz", WinchPortField.STATUS_SET));
        // Once the reply is cleared, readIntFields returns the values in argument order: CONFIG,
        // then MC_STATUS.
        assertArrayEquals(new int[] { 0x7E0, 0 }, amps.readIntFields(WinchPortField.CONFIG, WinchPortField.MC_STATUS));
    }

    /** A command that runs until it is let go or aborted. */
    class HeldCommand extends Command {
        /**
         * The semaphore starts with no permits, so execute blocks until go is released, either by
         * the test or by abort.
         */
        final Semaphore go = new Semaphore(0);

        HeldCommand(AMPSAccess amps) {
            super("test", device, amps, device.GetCommandAPI(), null);
        }

        @Override
        public Object execute() throws Throwable {
            // After waking, execute throws abortExcept if abort set it, and otherwise returns
            // "done".
            go.acquire();
            if (abortExcept != null)
                throw abortExcept;
            return "done";
        }

        @Override
        public void abort(String reason) {
            // abortExcept is set before the release so that the woken execute always sees it. In
            // the other order, execute could return "done".
            abortExcept = new WinchException(WinchException.Subtype.ABORTED_BY_USER, reason);
            go.release();
        }
    }

    @Test
    void commandQueueBusyFullAndAbort() throws Throwable {
        // The queue holds at most two commands. The interval is one hour and the completion
        // callback does nothing.
        CommandExecutor ce = new CommandExecutor(device, executor, new LinkedBlockingQueue<>(2), device.GetCommandAPI(),
                new ObservableObject<>(new TimeInterval("1h")), (c, t) -> { });
        HeldCommand first = new HeldCommand(amps);
        HeldCommand second = new HeldCommand(amps);
        ce.startCommand(first, true);
        assertTrue(ce.isBusyWithCommand());
        // While the first command runs, starting another with true fails with
        // COMMAND_QUEUE_NOT_IDLE. The same call with false queues the command instead.
        assertEquals(WinchException.Subtype.COMMAND_QUEUE_NOT_IDLE,
                assertThrows(WinchException.class, () -> ce.startCommand(new HeldCommand(amps), true)).subtype);
        ce.startCommand(second, false);
        // With second already queued, one more queued start is expected to fail with
        // COMMAND_QUEUE_OVERFLOW.
        assertEquals(WinchException.Subtype.COMMAND_QUEUE_OVERFLOW,
                assertThrows(WinchException.class, () -> ce.startCommand(new HeldCommand(amps), false)).subtype);
        // A single abort must fail both the running command and the queued one.
        ce.abort(null, new Exception("stop"));
        assertThrows(WinchException.class, first::awaitCompletion);
        assertThrows(WinchException.class, second::awaitCompletion, "queued commands fail too");
        // The loop waits until the executor is idle, so the next command is not refused as busy.
        while (ce.isBusyWithCommand())
            Thread.sleep(10);
        HeldCommand after = new HeldCommand(amps);
        after.go.release();
        assertEquals("done", ce.runCommand(after, true), "the queue runs again after the abort");
        while (ce.isBusyWithCommand())
            Thread.sleep(10);
        // The pause gives the executor time to settle. The abort that follows finds nothing
        // queued, and the next command must still return "done".
        Thread.sleep(100);
        ce.abort(null, new Exception("stop while idle"));
        HeldCommand next = new HeldCommand(amps);
        next.go.release();
        assertEquals("done", ce.runCommand(next, true), "an abort with nothing queued fails no later command");
        ce.close();

        HeldCommand held = new HeldCommand(amps);
        // The interrupt flag is set on the test thread before waiting, so awaitCompletion on a
        // command that has not completed is expected to throw InterruptedException.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, held::awaitCompletion);
        CompletableFuture<Object> waiter = CompletableFuture.supplyAsync(() -> {
            try {
                return held.awaitCompletion();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
        // After 200 ms the waiter on the other thread must still be blocked. This shows the
        // interrupted wait did not mark held as complete.
        Thread.sleep(200);
        assertFalse(waiter.isDone(), "an interrupted wait lets no one through before completion");
        // Only noteComplete lets the waiter through, and the waiter then gets the value "done".
        held.noteComplete("done");
        assertEquals("done", waiter.get(5, TimeUnit.SECONDS));
    }

    @Test
    void droppedModulesAreMarkedUnavailable() throws Exception {
        int slot = AMPSPorts.WinchDeviceIndentifiers.PDCWinch.slotNumber;
        LinkedBlockingQueue<Map<Integer, AbstractMap.SimpleEntry<AMPSModule, Boolean>>> seen = new LinkedBlockingQueue<>();
        Consumer<Map<Integer, AbstractMap.SimpleEntry<AMPSModule, Boolean>>> handler = seen::add;
        amps.addModuleStateHandler(handler);
        try {
            // Passing the slot in the third array is expected to report the module as available
            // (true). Passing it in the second array then reports it dropped (false). If no event
            // arrives within 5 s, poll returns null and the test fails.
            amps.handleModuleUpdates(null, new Integer[0], new Integer[] { slot });
            assertTrue(seen.poll(5, TimeUnit.SECONDS).get(slot).getValue());
            amps.handleModuleUpdates(null, new Integer[] { slot }, new Integer[0]);
            assertFalse(seen.poll(5, TimeUnit.SECONDS).get(slot).getValue(), "an empty enumeration drops it");
        } finally {
            amps.removeModuleStateHandler(handler);
            // The slot is passed in the third array again, so the shared simulation ends with the
            // module reported available, as after the first call.
            amps.handleModuleUpdates(null, new Integer[0], new Integer[] { slot });
        }
    }

    @Test
    void discoveryGoesOnPastASilentModule() throws Exception {
        AMPSModule sinker = bus.GetDomain("winch").GetModule(AMPSPorts.WinchDeviceIndentifiers.PDCSinker.slotNumber);
        // The sinker is listed as available, but every numeric read to its address returns null.
        bus.silentModule = sinker.GetModuleAddress();
        sinker.setAvailable(true);
        try {
            // Building AMPSAccessForWinch runs discovery. A device found after the sinker shows
            // the silent module did not stop it, and the sinker itself is refused with
            // MODULE_NOT_AVAILABLE.
            AMPSAccessForWinch access = new AMPSAccessForWinch(device, bus);
            assertTrue(access.isDeviceFound(AMPSPorts.WinchDeviceIndentifiers.ThinLinePowerComs), "the step after the sinker ran");
            assertEquals(WinchException.Subtype.MODULE_NOT_AVAILABLE, assertThrows(WinchException.class,
                    () -> access.GetAddress(AMPSPorts.WinchDeviceIndentifiers.PDCSinker, AMPSPorts.WinchAmpsPorts.SinkerModemAggregator, true)).subtype);
        } finally {
            sinker.setAvailable(false);
            bus.silentModule = -1;
        }
    }

    @Test
    void configWordsAndHistoryGroupsDecode() throws Exception {
        AMPSModule sinker = bus.GetDomain("winch").GetModule(AMPSPorts.WinchDeviceIndentifiers.PDCSinker.slotNumber);
        sinker.setAvailable(true);
        try {
            ThinLine_Ground_Fault_Detection_0x6012_0000 groundFault = new ThinLine_Ground_Fault_Detection_0x6012_0000(
                    new AMPSAccessForWinch(device, bus), AMPSPorts.WinchDeviceIndentifiers.PDCSinker);
            // The low value 5 decodes the same in both words. The two top bits of 0xC0000005 turn
            // PortStartup and DataLoggingInternal to 1.
            assertEquals("TypeOfField 5 PortStartup 1 DataLoggingInternal 1", groundFault.StringOfConfigBits(0xC0000005));
            assertEquals("TypeOfField 5 PortStartup 0 DataLoggingInternal 0", groundFault.StringOfConfigBits(5));
        } finally {
            sinker.setAvailable(false);
        }
        // The count of 65 is the index field plus 64 history entries.
        assertEquals(65, PressureAndTemperature_0x600A_0000.PressureTemperaturePortDefinition.HISTORY_BUFFER_AND_INDEX.numFieldsToRead,
                "hist_idx and hist_00 to hist_63");
        assertEquals(65, WaterDetect_0x6009_0000.WaterDetect.HISTORY_BUFFER_AND_INDEX.numFieldsToRead);
    }
}
