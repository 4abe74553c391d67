package com.taldanix.winch.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.amps.SimulatedWinchInstallation;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** AMPSAccess reading the bus's replies, and the command queue that runs commands over it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AmpsRulesTest {
    /** The bus, with the next field read answered by a given reply. */
    static class ScriptedManager extends AMPSManager {
        volatile String reply;

        @Override
        public String readPortField(String domain, int module, int port, int field, boolean isFloat) {
            return reply != null ? reply : super.readPortField(domain, module, port, field, isFloat);
        }

        @Override
        public String portDumpNC(String domain, int module, int port, int startField, int count) {
            return reply != null ? reply : super.portDumpNC(domain, module, port, startField, count);
        }
    }

    final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    final WinchDevice device = new WinchDevice();
    final ScriptedManager bus = new ScriptedManager();
    AMPSAccess amps;

    @BeforeAll
    void powerTheBus() throws Exception {
        device.executor = executor;
        new SimulatedWinchInstallation(bus).setBusPowered(true);
        long deadline = System.currentTimeMillis() + 10000;
        while (bus.GetDomain("winch") == null && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        amps = new AMPSAccess(device, bus, bus.GetDomain("winch"), executor);
    }

    @AfterAll
    void stopExecutor() {
        executor.shutdownNow();
    }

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
        assertEquals(0x7E0, amps.readIntField(WinchPortField.CONFIG));
        bus.reply = "0xFFFFFFE0";
        assertEquals(-32, amps.readIntField(WinchPortField.CONFIG));
        bus.reply = "Error: no module";
        assertEquals(WinchException.Subtype.EXECUTION_ERROR,
                assertThrows(WinchException.class, () -> amps.readIntField(WinchPortField.CONFIG)).subtype);
        bus.reply = "0xZZ";
        assertEquals(WinchException.Subtype.UNEXPECTED_FORMAT,
                assertThrows(WinchException.class, () -> amps.readIntField(WinchPortField.CONFIG)).subtype);
        bus.reply = null;
        assertEquals(WinchException.Subtype.EXECUTION_ERROR, failure("Error: busy", WinchPortField.STATUS_SET));
        assertEquals(WinchException.Subtype.UNEXPECTED_FORMAT, failure("Hex:1,2", WinchPortField.STATUS_SET));
        assertEquals(WinchException.Subtype.UNEXPECTED_FORMAT, failure("Hex:1,2,3,4,5,6,7,8,xyz", WinchPortField.STATUS_SET));
        assertArrayEquals(new int[] { 0x7E0, 0 }, amps.readIntFields(WinchPortField.CONFIG, WinchPortField.MC_STATUS));
    }

    /** A command that runs until it is let go or aborted. */
    class HeldCommand extends Command {
        final Semaphore go = new Semaphore(0);

        HeldCommand(AMPSAccess amps) {
            super("test", device, amps, device.GetCommandAPI(), null);
        }

        @Override
        public Object execute() throws Throwable {
            go.acquire();
            if (abortExcept != null)
                throw abortExcept;
            return "done";
        }

        @Override
        public void abort(String reason) {
            abortExcept = new WinchException(WinchException.Subtype.ABORTED_BY_USER, reason);
            go.release();
        }
    }

    @Test
    void commandQueueBusyFullAndAbort() throws Throwable {
        CommandExecutor ce = new CommandExecutor(device, executor, new LinkedBlockingQueue<>(2), device.GetCommandAPI(),
                new ObservableObject<>(new TimeInterval("1h")), (c, t) -> { });
        HeldCommand first = new HeldCommand(amps);
        HeldCommand second = new HeldCommand(amps);
        ce.startCommand(first, true);
        assertTrue(ce.isBusyWithCommand());
        assertEquals(WinchException.Subtype.COMMAND_QUEUE_NOT_IDLE,
                assertThrows(WinchException.class, () -> ce.startCommand(new HeldCommand(amps), true)).subtype);
        ce.startCommand(second, false);
        assertEquals(WinchException.Subtype.COMMAND_QUEUE_OVERFLOW,
                assertThrows(WinchException.class, () -> ce.startCommand(new HeldCommand(amps), false)).subtype);
        ce.abort(null, new Exception("stop"));
        assertThrows(WinchException.class, first::awaitCompletion);
        assertThrows(WinchException.class, second::awaitCompletion, "queued commands fail too");
        HeldCommand after = new HeldCommand(amps);
        after.go.release();
        assertEquals("done", ce.runCommand(after, true), "the queue runs again after the abort");
        ce.close();
    }
}
