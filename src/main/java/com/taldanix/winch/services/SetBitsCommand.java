/*
 * Sends one winch control-bit command over the AMPS link and waits for the controller to report
 * that it is no longer busy. execute writes the bits, with an interlock word first for commands
 * that need one. It then pauses and polls status until busy clears, the time budget runs out or an
 * abort arrives, and turns the final status into a returned PollingData or a WinchException. abort
 * and execute share abortSem, which abort releases to cut the waits short. They also share
 * executingSem, which execute releases on exit so that abort can block until execution has wound
 * down. Optional hooks run before the write and on the final status.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;

public class SetBitsCommand extends Command {
    private final WinchControlBits controlBits;
    private final TimeInterval timeout;
    private final WinchControllerCommand cmd; //derived from controlBits
    /**
     * Starts with no permits; execute adds one on exit, and abort takes it and puts it back, so
     * every abort call made after execute has ended returns at once.
     */
    private final Semaphore executingSem = new Semaphore(0);
    /**
     * Together with one extra second, this sets how long after the first poll the busy loop may
     * keep polling with zero wait once the timeout is spent.
     */
    private final TimeInterval ampsTimeout = new TimeInterval(24000);
    /**
     * When false, execute neither waits on nor checks the busy flag; the shortest constructor sets
     * it true.
     */
    private boolean powerTSMCStatus;


    // If non-null, executed before the control bits are written
    private RunnableThrows initialSettings;

    // If non-null, executed with the final status, whether or not that status reports a fault.
    // Parameter guaranteed non-null
    private RunnableThrows finalCheck;


    /**
     * Rejects control bits that map to no WinchControllerCommand with IllegalArgumentException;
     * both hooks may be null and can be replaced later through setInitial and setFinal.
     */
    public SetBitsCommand(WinchControlBits controlBits, TimeInterval timeout, String control, Service parent, AMPSAccess amps, CommandAPI api,
                          WebSocket requester, boolean powerTSMCStatus, RunnableThrows initialSettings, RunnableThrows finalCheck) throws IllegalArgumentException {
        super(control, parent, amps, api, requester);
        this.controlBits = Val.notNull(controlBits, "controlBits");
        this.timeout = Val.notNull(timeout, "timeout");
        this.initialSettings = initialSettings;
        this.finalCheck = finalCheck;
        this.powerTSMCStatus = powerTSMCStatus;

        if ((cmd = controlBits.getWinchControllerCommand()) == null) {
            throw new IllegalArgumentException("Unrecognized command: " + controlBits);
        }
    }

    public SetBitsCommand(WinchControlBits controlBits, TimeInterval timeout, String control, Service parent, AMPSAccess amps, CommandAPI api,
                          WebSocket requester, boolean powerTSMCStatus) {
        this(controlBits, timeout, control, parent, amps, api, requester, powerTSMCStatus, null, null);
    }

    public SetBitsCommand(WinchControlBits controlBits, TimeInterval timeout, String control, Service parent, AMPSAccess amps, CommandAPI api,
                          WebSocket requester) {
        this(controlBits, timeout, control, parent, amps, api, requester, true, null, null);

    }

    /**
     * execute reads the hook only when it reaches that step, so a hook set after that point has no
     * effect on the current run.
     */
    public void setInitial(RunnableThrows initialSettings) {
        this.initialSettings = initialSettings;
    }

    public void setFinal(RunnableThrows finalCheck) {
        this.finalCheck = finalCheck;
    }

    /**
     * Records a user abort and wakes any pending delay through abortSem, then blocks until execute
     * has released executingSem; if execute is never run, this call keeps waiting unless
     * interrupted.
     */
    @Override
    public void abort(String reason) {
        abortExcept = new WinchException(WinchException.Subtype.ABORTED_BY_USER, reason);
        abortSem.release();
        boolean acquired = false;
        try {
            executingSem.acquire();  //wait until execute() has finished
            acquired = true;
        } catch (InterruptedException ex) {
            parent.severe(new Object[]{"Caught exception while waiting for execution semaphore: " + ex});
        } finally {
            // Putting the permit back keeps executingSem at one, so other abort callers pass too.
            if (acquired) executingSem.release();
        }
    }


    /**
     * Returns the last PollingData on success, or on a fault when finalCheck is set; otherwise it
     * throws TIMEOUT, FAULT_OR_ERROR_REPORT, STALE_POLLING_DATA or the abort exception.
     */
    @Override
    public Object execute() throws WinchException, Exception {
        try {
            WinchStatus statusBits = null;
            WinchDevice.PollingData pd = null;
            boolean acquired = false;
            // An abort recorded before execute skips the write entirely and falls through to
            // abortRethrow below.
            if (!aborting()) {
                // initialSettings receives null because no status exists yet.
                if (initialSettings != null) initialSettings.run(null);

                //Interlocked writes first write the interlock word, then the control word.
                //The write returns the state at the time of write.
                if (cmd.needsInterlock) {    //some commands can be used without interlock
                    int WCC = controlBits.getWinchControllerCommand().code;
                    // The interlock value is the command's bit plus its code; for example, code 3
                    // gives 8 + 3 = 11, written as 0xB.
                    int mask = 1 << WCC;
                    mask += WCC;
                    amps.writeIntFieldChecked(WinchPortField.INTERLOCK, mask);
                    parent.inform(new Object[]{"For command=" + WCC + ", writing interlock=0x" + Integer.toHexString(mask) + ". Control bits=" + controlBits});
                    statusBits = new WinchStatus(amps.writeIntField(WinchPortField.CONTROL_OR_STATUS, controlBits.getBits()), System.currentTimeMillis());
                }
                else {
                    parent.inform(new Object[]{"Writing control bits (not interlocked): " + controlBits});
                    statusBits = new WinchStatus(amps.writeIntField(WinchPortField.CONTROL_OR_STATUS, controlBits.getBits()), System.currentTimeMillis());
                }

                // Fixed pause between the write and the first status poll.
                Service.sleep(10000);

                parent.note(new Object[]{"Getting status from PDC"});
                // The first poll is seeded with the status returned by the write, and its
                // timestamp becomes the reference for the stale-data check below.
                pd = api.getPollingData(amps, statusBits, null);
                api.updatePollingData(pd);
                long startingPollTimeNano = pd.nanoTimestamp;
                // Hard deadline in nanoseconds: now plus ampsTimeout plus one second.
                long maxWaitForPollTimeNano = System.nanoTime() + TimeUnit.NANOSECONDS.convert(ampsTimeout.getMilliseconds(), TimeUnit.MILLISECONDS) + TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS) ;
                long startTime = System.nanoTime();
                // Each wait is at most one polling interval and never beyond timeout; for example,
                // an interval of 500 ms and a timeout of 2000 ms gives four 500 ms waits before
                // waitTime reaches 0.
                long waitTime = Math.min(api.getPollingInterval().getMilliseconds(), timeout.getMilliseconds());

                parent.inform(new Object[]{"Waiting for SetBitsCommand to complete, based on some objectives."});
                StringBuilder sb = new StringBuilder();
                sb.append("Initial check:\taborting(): " + Boolean.toString(aborting()));
                sb.append("\tstatusBits: " + (statusBits == null ? "statusNull" : statusBits.toString()));
                sb.append("\tstatusBits.isControlField_CommandBusy(): " + (statusBits == null?"statusNull":Boolean.toString(statusBits.isControlField_CommandBusy())));
                sb.append("\twaitTime: " + waitTime);
                sb.append("\tstartPollTimeNano: " + startingPollTimeNano);
                sb.append("\tmaxWaitForPollTimeNano: " + maxWaitForPollTimeNano);
                sb.append("\tacquired: " + acquired);
                parent.inform(new Object[]{sb.toString()});
                long currentPollTimeNano = 0;
                // The loop exits when busy clears, status goes null, an abort is seen, or the
                // timeout is spent (waitTime 0) and the hard deadline has passed; with waitTime 0,
                // delay returns at once, so polling goes on without pause until the deadline.
                while (!aborting() && statusBits != null  && powerTSMCStatus && statusBits.isControlField_CommandBusy() && (waitTime != 0 || maxWaitForPollTimeNano > System.nanoTime()) && !acquired) {

                    // True only when abort released abortSem during this wait.
                    acquired = delay(waitTime, TimeUnit.MILLISECONDS);
                    // Later polls pass no seed, so statusBits is whatever the fresh poll reports.
                    pd = api.getPollingData(amps, null, null);
                    statusBits = pd.winchStatus;
                    currentPollTimeNano = pd.nanoTimestamp;
                    long elapsed = TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS);
                    // Recomputed from real elapsed time and clamped at 0 so that the last wait
                    // ends at the timeout; for example, 1800 ms elapsed of 2000 ms with a 500 ms
                    // interval gives 200.
                    waitTime = Math.max(0, Math.min(api.getPollingInterval().getMilliseconds(), timeout.getMilliseconds() - elapsed));
                    StringBuilder sb1 = new StringBuilder();
                    sb1.append("aborting(): " + Boolean.toString(aborting()));
                    sb1.append("\tstatusBits: " + (statusBits == null ? "statusNull" : statusBits.toString()));
                    sb1.append("\tstatusBits.isControlField_CommandBusy(): " + (statusBits == null?"statusNull":Boolean.toString(statusBits.isControlField_CommandBusy())));
                    sb1.append("\twaitTime: " + waitTime);
                    sb1.append("\tstartingPollTimeNano: " + startingPollTimeNano);
                    sb1.append("\tcurrentPollTimeNano: "+ currentPollTimeNano);
                    sb1.append("\tmaxWaitForPollTimeNano: " + maxWaitForPollTimeNano);
                    sb1.append("\tSystem.nanoTime(): " + System.nanoTime());
                    sb1.append("\tacquired: " + acquired);
                    parent.inform(new Object[]{sb1.toString()});
                }
                // If the loop never ran, currentPollTimeNano is still 0, so this compares the
                // first timestamp against 0; after looping, it catches a last poll whose timestamp
                // never moved.
                if (currentPollTimeNano == startingPollTimeNano) {
                    //the polling data has not been refreshed since the first poll
                    parent.warn(new Object[]{"Stale Polling Data. startingPollTimeNano " + startingPollTimeNano + " == "  + currentPollTimeNano + " currentPollTimeNano "});
                    throw new WinchException(WinchException.Subtype.STALE_POLLING_DATA, "Stale Polling Data. startingPollTimeNano " + startingPollTimeNano +  " currentPollTimeNano " + currentPollTimeNano);
                }
            }
            // Checked before the status checks, so an abort takes precedence over timeout or fault
            // reporting.
            if (aborting() || acquired)
                throw abortRethrow();

            if (statusBits == null) throw new WinchException(WinchException.Subtype.EXECUTION_ERROR, "Unexpected null status in SetBitsCommand");

            // Reached with busy still set only when both the timeout and the deadline ran out;
            // skipped entirely when powerTSMCStatus is false.
            if (powerTSMCStatus && statusBits.isControlField_CommandBusy())
                throw new WinchException(WinchException.Subtype.TIMEOUT, "Still busy after " + timeout + " timeout");

            // With finalCheck present, a fault is handed to it instead of being thrown, and pd is
            // returned unless the hook throws.
            if (statusBits.actuallyFaulted()) {
                if (finalCheck != null) {
                    finalCheck.run(statusBits);
                    return pd;
                } else
                    throw new WinchException(WinchException.Subtype.FAULT_OR_ERROR_REPORT, "Error: " + statusBits);
            }


            else {
                //we managed to clear busy, but didn't set fault. Test required condition, if any:
                if (finalCheck != null)
                    finalCheck.run(statusBits); //can abort if necessary
                return pd;
            }

        } finally {
            // Runs on every exit path, including exceptions, so abort never waits longer than
            // execution lasts.
            executingSem.release(); //we're done or aborted.
        }
    }


    /**
     * Waits up to duration for an abort permit and returns true if one arrived; a duration of 0
     * only tests for a pending abort.
     */
    private boolean delay(long duration, TimeUnit units) throws InterruptedException {

        parent.note(new Object[]{"Waiting " + units.toMillis(duration) / 1_000.0 + "s for command completion"});

        boolean result = false; //assume we'll time out
        try {
            result = abortSem.tryAcquire(duration, units);
        } finally {
            if (result) abortSem.release();    //note could be _multiple_ asynch aborts...
        }

        return result;
    }

    @Override
    public String toString() {
        return toString("SetBitsCommand");
    }

    /**
     * Shows the control bits in upper-case hex; for example, bits 0x1F give SetBitsCommand(0x1F).
     */
    public String toString(String tag) {
        return tag + "(0x" + Integer.toString(controlBits.getBits(), 16).toUpperCase() + ")";
    }
}
