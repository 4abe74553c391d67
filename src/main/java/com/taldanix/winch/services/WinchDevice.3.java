package com.taldanix.winch.services;
import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.util.ExceptionUtils;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.amps.AMPSAccessForWinch;
import com.taldanix.winch.amps.AMPSPorts;
import com.taldanix.winch.amps.SerialConfiguration;
import com.taldanix.winch.web.WinchWSEndpoint;
import com.taldanix.winch.web.WinchWebStatus;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;

import org.java_websocket.WebSocket;

@WGDevice
@Scriptable("winch")
public class WinchDevice extends Device implements WinchWSEndpoint.ServerOperations {

    private LogToDisk winchLog;
    /**
     * Held in an AtomicReference so the tickler thread sees replacement or clearing. Null means no
     * AMPS access, and the tickler stops.
     */
    private final AtomicReference<AMPSAccess> ampsAccess = new AtomicReference<>();
    protected final AtomicReference<AMPSAccessForWinch> ampsAccessForWinch = new AtomicReference<>();

    // Name of the device that controls power to the winch
    private ObservableObject<String> xpPortName = new ObservableObject<>("T1", new BlankValidator("xpPortName", "T1", this));

    /**
     * Static, so it is shared by every WinchDevice. Each init replaces it.
     */
    private static ObservableObject<Boolean> autoPowerOffEnable = new ObservableObject<>(true);

    private static final TimeInterval autoPowerOffTimeoutDefault = new TimeInterval("5s");
    private static final TimeInterval autoPowerOffTimeoutMin = new TimeInterval("5s");
    private static final TimeInterval autoPowerOffTimeoutMax = new TimeInterval("15m");
    private static final TimeInterval shortTimeoutDefault = new TimeInterval("10s");
    private static final TimeInterval shortTimeoutMin = new TimeInterval("1s");
    private static final TimeInterval shortTimeoutMax = new TimeInterval("2m");

    /**
     * 1 s to 2 m, default 10 s.
     */
    private ObservableObject<TimeInterval> shortTimeout = new ObservableObject<>(shortTimeoutDefault, new RangeValidator("shortTimeout", shortTimeoutDefault, shortTimeoutMin, shortTimeoutMax, this));

    private static final TimeInterval motionTimeoutDefault = new TimeInterval("30m");
    private static final TimeInterval motionTimeoutMin = new TimeInterval("5s");
    private static final TimeInterval motionTimeoutMax = new TimeInterval("4h");
    /**
     * 5 s to 4 h, default 30 m.
     */
    private ObservableObject<TimeInterval> motionTimeout = new ObservableObject<>(motionTimeoutDefault, new RangeValidator("motionTimeout", motionTimeoutDefault, motionTimeoutMin, motionTimeoutMax, this));

    private static final TimeInterval pollingIntervalDefault = new TimeInterval("10s");
    private static final TimeInterval pollingIntervalMin = new TimeInterval("1s");
    private static final TimeInterval pollingIntervalMax = new TimeInterval("2m");
    /**
     * 1 s to 2 m, default 10 s.
     */
    private ObservableObject<TimeInterval> pollingInterval = new ObservableObject<>(pollingIntervalDefault, new RangeValidator("pollingInterval", pollingIntervalDefault, pollingIntervalMin, pollingIntervalMax, this));

    /**
     * Meters, 4 to 20, default 8.
     */
    private ObservableObject<Double> umbilicalLengthMeters = new ObservableObject<>(8.0, new RangeValidator("umbilicalLength", 8.0, 4.0, 20.0, this));

    private ObservableObject<Double> cableLengthOffset = new ObservableObject<>(1.0);

    /**
     * Drum position counts, 0 to 100, default 32.
     */
    private ObservableObject<Integer> overshootTolerance = new ObservableObject<>(32, new RangeValidator("overshootTolerance", 32, 0, 100, this));

    private ObservableObject<Integer> undershootTolerance = new ObservableObject<>(32, new RangeValidator("undershootTolerance", 32, 0, 100, this));

    /**
     * Meters, 0.05 to 50, default 1.
     */
    private ObservableObject<Double> depthTolerance = new ObservableObject<>(1.0, new RangeValidator("depthTolerance", 1.0, 0.05, 50.0, this));

    /**
     * Meters, 0 to 510, default 50.
     */
    private ObservableObject<Double> maximumSegmentLengthM = new ObservableObject<>(50.0, new RangeValidator("segmentLengthM", 50.0, 0.0, 510.0, this));

    private static final TimeInterval cmdCmpltNotifThreshMin = new TimeInterval("1m");
    private static final TimeInterval cmdCmpltNotifThreshMax = new TimeInterval("1h");
    private static final TimeInterval cmdCmpltNotifThreshDefault = new TimeInterval("5m");

    private static final TimeInterval announcementIntervalMin = new TimeInterval("5m");
    private static final TimeInterval announcementIntervalMax = new TimeInterval("1h");
    private static final TimeInterval announcementIntervalDefault = new TimeInterval("5m");

    // Maximum retries for each auto cast change depth event
    private ObservableObject<Integer> maxRetriesForAutoCast = new ObservableObject<>(3, new RangeValidator("maxRetriesForAutoCast", 3, 0, 20, this));

    private WinchWebStatus winchWebStatus = new WinchWebStatus(this);

    private ObservableObject<Boolean> autoPowerOnThinLine = new ObservableObject<>(false);

    protected ConcurrentSkipListMap<Integer, WinchModule> moduleMap = new ConcurrentSkipListMap<>();
    
    // -- websocket server --
    private final WinchWSEndpoint wsEndpoint = new WinchWSEndpoint(this, 19991);

    /**
     * Setting this to true makes the tickler exit at its next check.
     */
    private boolean ticklerTLPDCFutureInterrupt = false;
    /**
     * Two phases, each up to 120 tries 5 s apart (about 10 minutes). First it tickles the module
     * until it responds, then it waits for it to appear in moduleMap. If phase one fails, phase
     * two still runs.
     */
    private final Runnable ticklerPDCTLPC = () -> {
        AMPSPorts.WinchDeviceIndentifiers id = AMPSPorts.WinchDeviceIndentifiers.ThinLinePowerComs;
        boolean notDone = true;
        int maxIters = 120;
        long sleepTimeMs = 5000;
        boolean gotResponse = false;
        inform("Tickling the " + id.name());
        String out = null;
        for (int i = 0; i < maxIters; i++) {
            // Checked on every try so shutdown, loss of AMPS access, domain loss or
            // ticklerTLPDCFutureInterrupt ends the tickler within one 5 s sleep.
            if ((ampsAccess.get() == null) || !domainAvailable() || isShuttingDown() || this.ticklerTLPDCFutureInterrupt) {
                inform(id.name() + " Tickler: Told to give up tickling the " + id.name() + ". Exiting");
                return;
            }
            // Tickling is attempted only once the slot is enumerated. Otherwise the loop just
            // waits and retries.
            if (ampsAccess.get().isEnumerated(id.slotNumber)) {
                gotResponse = TickleModule(id, i);
                if (gotResponse) {
                    break;
                }
            }
            sleep(5000);
        }
        if (!gotResponse) {
            warn("Unable to tickle the " + id.name());
            // The minutes figure is 120 * 5000 / 60000 = 10.
            winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, "WARNING, unable to tickle the " + id.name() + " after " + (maxIters * sleepTimeMs) / 60000 + " minutes. Will be unable to power on the thin line until the " + id.name() + " is enumerated in Regulus (Winch \"slot 1\")");
        } else {
            inform("Succeeded: Tickled the " + id.name() + " module, should be available in Regulus shortly");
        }

        boolean success = false;
        for (int i = 0; i < maxIters; i++) {
            if ((ampsAccess.get() == null) || !domainAvailable() || isShuttingDown() || this.ticklerTLPDCFutureInterrupt) {
                inform(id.name() + " Tickler: Told to give up tickling the " + id.name() + ". Exiting");
                return;
            }
            inform("Attempt #" + (i + 1) + " to find the " + id.name() + " module");
            try {
                // A WinchException from GetAddress means the module is not found yet. It is logged
                // and the loop retries.
                if (moduleMap.containsKey(id.slotNumber) && ampsAccessForWinch.get() != null) {
                    ampsAccessForWinch.get().GetAddress(id, AMPSPorts.WinchAmpsPorts.ThinLinePowerControl, true);
                    winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "Winch Thin Line Power Comms module is available. " + ((autoPowerOnThinLine.get()) ? "Auto power on thin line enabled, will attempt to power on the thin line" : "Will not power on the thin line, as auto power on thin line is disabled"));
                    success = true;
                    break;
                }
            } catch (WinchException ex) {
                inform("Regulus didn't find the " + id.name() + " module yet");
            }
            sleep(5000);
        }
        if (!success) {
            winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, "Winch: Unable to find the " + id.name() + " module after the plugin succeeded in manually tickling it. It is not enumerated by Regulus after " + (maxIters * sleepTimeMs) / 60000 + " minutes. Will be unable to power on the thin line until the " + id.name() + " is enumerated in Regulus (Winch \"slot 1\")");
        } else {
            // Thin line power-on is attempted only when the module was found and
            // autoPowerOnThinLine is set.
            if (autoPowerOnThinLine.get()) {
                try {
                    this.powerOnThinLine();
                    winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "Winch: Automatically powered on the thin line. Will look for the PDC Sinker");
                } catch (WinchException ex) {
                }
            }
        }
    };

    /**
     * Guards the winchWebStatus drain and nwsPending together.
     */
    private final Object nwsSynch = new Object();
    private boolean nwsPending = false;
    private boolean useDeltaStatus = false;
    // a highly reusable Runnable to assemble and send this frame's Observable items
    private final Runnable nwsRunnable = () -> {
        String methodName = "rwsRunnable";
        String json = "";
        boolean done;
        do {
            synchronized (nwsSynch) {
                if (winchWebStatus.hasNewItems()) {
                    json = winchWebStatus.getJsonAndClear("status");
                    done = false;
                } else {
                    done = true;
                    // A requester that finds nwsPending still true can rely on this running loop
                    // to pick up its items.
                    nwsPending = false; // setup to accept more requests to setup the rwsRunnable
                }
            }

            if (!done) {
                Iterator<WebSocket> it = wsEndpoint.iterator();
                while (it.hasNext()) {
                    WebSocket ws = it.next();
                    try {
                        ws.send(json);
                    } catch (Throwable t) {
                        severe("rwsRunnable: while sending json to " + ws.getRemoteSocketAddress() + " caught " + ExceptionUtils.getStackTrace(t));
                    }
                }
            }
        } while (!done);
    };

    CompletableFuture<Boolean> correctionTask;
    private final SingleThreadSingleFail onMessageExecutor = new SingleThreadSingleFail();

    @Override
    public void init() {
        super.init();

        // Each setting is rebound to the observable that getObservable returns. Bounds passed to
        // getObservable2 only feed the description text. Range checks come from the validator
        // given when the field was built.
        autoPowerOffEnable = getObservable2("autoPowerOffEnable", autoPowerOffEnable, null, null, true,
                "enables or disables auto power off of motor controller");
        autoPowerOffTimeout = getObservable2("autoPowerOffTimeout", autoPowerOffTimeout, autoPowerOffTimeoutMin,
                autoPowerOffTimeoutMax, autoPowerOffTimeoutDefault,
                "how long to wait before turning off motor controller power after an eligible command completes");
        autoPowerOnThinLine = getObservable2("autoPowerOnThinLine", autoPowerOnThinLine, null, null, false,
                "Auto power on the thin line when the Winch is powered on?");
        autoPowerOnSinkerPayload = getObservable2("autoPowerOnSinkerPayload", autoPowerOnSinkerPayload, null, null, false, "Auto power-on the Sinker Payload port");
        depthSensorRequired = getObservable2("depthSensorRequired", depthSensorRequired, null, null, false,
                "configures whether external depth sensor feedback is required when pausing to allow winch line to acheive target depth");
        depthTolerance = getObservable2("depthTolerance", depthTolerance, 0.05, 50.0, 1.0,
                "how close an external depth sensor reading has to be to the target depth to be considered equivalent",
                o -> StdNumberFormat.metersFmt.format(o));

        motionTimeout = getObservable2("motionTimeout", motionTimeout, motionTimeoutMin, motionTimeoutMax,
                motionTimeoutDefault,
                "the maximum time to wait for completion of a motion");
        pollingInterval = getObservable2("pollingInterval", pollingInterval, pollingIntervalMin, pollingIntervalMax,
                pollingIntervalDefault,
                "pollingInterval: the time delay between status readings");

        overshootTolerance = getObservable2("overshootTolerance", overshootTolerance, 0, 100, 32,
                "the number of drum position counts by which moves can overshoot (go beyond  target position) without flagging an error");
        undershootTolerance = getObservable2("undershootTolerance", undershootTolerance, 0, 100, 32,
                "the number of drum position counts by which moves are allowed to miss their target before generating an error");

        maximumSegmentLengthM = getObservable2("maximumSegmentLengthM", maximumSegmentLengthM,
                0.0, 510.0, 50.0, "Segment length maximum value in meters.",
                o -> StdNumberFormat.metersFmt.format(o));

        shortTimeout = getObservable2("shortTimeout", shortTimeout, shortTimeoutMin, shortTimeoutMax,
                shortTimeoutDefault, "the maximum time to wait for completion of a short-duration command");
        umbilicalLengthMeters = getObservable2("umbilicalLength", umbilicalLengthMeters, 4.0, 20.0, 8.0,
                "the length of the installed umbilical (meters), used to calculate minimum winch depth",
                o -> StdNumberFormat.metersFmt.format(o));
        xpPortName = getObservable2("xpPortName", xpPortName, null, null, "T1", "name of the device that controls power to the winch");
        cmdCmpltNotifThresh = getObservable2("cmdCmpltNotifThresh", cmdCmpltNotifThresh, cmdCmpltNotifThreshMin,
                cmdCmpltNotifThreshMax, cmdCmpltNotifThreshDefault,
                "minimum time a command must run in order to get an event announcment when it completes");
        announcementInterval = getObservable2("announcementInterval", announcementInterval, announcementIntervalMin,
                announcementIntervalMax, announcementIntervalDefault, "minimum interval between event announcements");
        maxRetriesForAutoCast = getObservable2("maxRetriesForAutoCast", maxRetriesForAutoCast, 0, 20, 3, "maxRetriesForAutoCast: maximum retries for each auto cast change depth event");

        cableLengthOffset = getObservable2("cableLengthOffset", cableLengthOffset, null, null, 1.0, "any additional offset required to estimate depth from surface using lenghts of umbilical and stop collar ");

        baudRate = getObservable2("Serial Baud Rate", baudRate, null, null, 9600, "User serial baud rate used from Thruster up the Umbilical");
        // Allowed values run from the one-stop-bit value to the two-stop-bit value.
        stopBits = getObservable2("Stop Bits", stopBits, SerialConfiguration.StopBitsInfo.OneStopBit.value, SerialConfiguration.StopBitsInfo.TwoStopBits.value, SerialConfiguration.StopBitsInfo.OneStopBit.value, "User serial stop bits either 1 or 2");
        dataSizeAndParityType = getObservable2("Serial Data Size And Parity Type", dataSizeAndParityType, null, null, 0, "User serial data size and parity type (0 -> 8 BitsNoParity, 1 -> 7 BitsWithParity, 2 -> 9 BitsNoParity, 3 -> 8 BitsWithParity)");
        parityType = getObservable2("Serial Parity Type", parityType, null, null, 9600, "User serial parity type: 0 -> Even, 1 -> Odd");
        
        domainWait = getObservable2("domainWait", domainWait, null, null, DEFAULT_DOMAIN_WAIT, "Time to wait for domain to enumerate when using payload on feature");
        modemWait = getObservable2("modemWait", modemWait, null, null, DEFAULT_MODEM_WAIT, "Time to wait for modemWait to enumerate when using payload on feature");
        payloadWait = getObservable2("payloadWait", payloadWait, null, null, DEFAULT_PAYLOAD_WAIT, "Time to wait for payload to enumerate when using payload on feature");

        debugSinker = getObservable2("debugSinker", debugSinker, null, null, Boolean.FALSE, "Toggle on to bypass auto configuration (routing and baud) of winch and sinker aggregator");
    
        shutdownOnFailureEnabled = getObservable2("shutdownOnFailureEnabled", shutdownOnFailureEnabled, null, null, Boolean.TRUE, "Setting to enable/disable auto power off of winch when failure has occured (e.g. polling failures)");
        shutdownOnFailureWait = getObservable2("shutdownOnFailureWait", shutdownOnFailureWait, null, null, DEFAULT_DOMAIN_WAIT, "Time to wait for domain to recover from a failure");

        expansionSwitchReset = getObservable2("expansionSwitchReset", expansionSwitchReset, null, null, Boolean.TRUE, "Re-apply expansion port switch configuration upon domain discovery");
    }

    private <T> ObservableObject<T> getObservable2(String name, ObservableObject<T> observable, T minVal, T maxVal, T defVal,
            String description) {
        // The default formatter turns a null bound into the text "null".
        return getObservable2(name, observable, minVal, maxVal, defVal, description, obj -> String.valueOf((Object) obj));
    }

    // Appends the range (for non-boolean, non-string values) and default to the description
    private <T> ObservableObject<T> getObservable2(String name, ObservableObject<T> observable, T minVal, T maxVal, T defVal,
            String description, Formatter formatter) {
        String desc;
        // Boolean and String settings show only their default. Every other type shows min...max,
        // so one registered with null bounds shows them as "null".
        if ((defVal instanceof Boolean) || (defVal instanceof String)) {
            desc = description + " (default: " + formatter.format(defVal) + ")";
        } else {
            desc = description + " (" + formatter.format(minVal) + "..." + formatter.format(maxVal)
                    + ", default: " + formatter.format(defVal) + ")";
        }

        return getObservable(name, observable, desc);
    }

}
