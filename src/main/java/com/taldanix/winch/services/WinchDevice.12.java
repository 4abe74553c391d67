package com.taldanix.winch.services;

import com.taldanix.logging.Logger;
import com.taldanix.regulus.amps.AMPSCmdPorts;
import com.taldanix.regulus.amps.AMPSCmdResponse;
import com.taldanix.regulus.amps.AMPSCommsResponse;
import com.taldanix.regulus.amps.AMPSDomain;
import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.amps.AMPSModule;
import com.taldanix.regulus.amps.AMPSPort;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.util.Dependency;
import com.taldanix.util.ExceptionUtils;
import com.taldanix.util.ISO8601Date;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.web.WinchWSEndpoint;
import com.taldanix.winch.web.WinchWebStatus;
import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.java_websocket.WebSocket;

@WGDevice
@Scriptable(value = "winch")
public class WinchDevice extends Device implements WinchWSEndpoint.ServerOperations {

    @Dependency
    @StartWhen(ServiceState.Running)
    AMPSManager ampsManager;

    @Dependency
    ScheduledExecutorService executor;

    private LogToDisk polledDataLog;

    private final AtomicReference<AMPSAccess> ampsAccess = new AtomicReference<>();

    //reference to the current PDC sinker port, if available
    protected final AtomicReference<WinchPort> sinkerModemAgg = new AtomicReference<>();

    private ObservableObject<TimeInterval> pollingInterval
            = new ObservableObject<>(
            pollingIntervalDefault,
            new RangeValidator("pollingInterval", pollingIntervalDefault, pollingIntervalMin, pollingIntervalMax, this));

    private final ObservableObject<Boolean> thinLinePowerState = new ObservableObject<>(false);

    private final ObservableObject<Boolean> pdcSinkerAvailable = new ObservableObject<>(false);

    private WinchWebStatus winchWebStatus = new WinchWebStatus(this);

    private final ObservableObject<DepthUpdate> lastDepthUpdate = new ObservableObject<>(new DepthUpdate());

    private final AtomicReference<WinchModelConfig> winchModel = new AtomicReference<>();

    /**
     * Set to true to use delta status for web transmission
     */
    private boolean useDeltaStatus = false;

    //listener that intentionally does nothing
    private static void onValueChanged(
            ObservableObject oo,
            Double currentValue,
            Double newValue) {
    }

    private void onRdsRequiredChanged(
            ObservableObject oo,
            Boolean currentValue,
            Boolean newValue) {

        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.cmdArg_rdsRequired, newValue));
    }

    private void onThinLinePowerChanged(ObservableObject oo, Boolean currentValue, Boolean newValue) {
        // Only power-off clears sinker state; power-on updates just the display, and sinker
        // availability is left to be set elsewhere.
        if (!newValue) {
            //sanity check - make sure the reference is cleaned out if ever
            //needed
            WinchPort modem = sinkerModemAgg.get();
            // The compare fails only if the reference changed between the get and the compare, and
            // in that case it is cleared unconditionally.
            if (!sinkerModemAgg.compareAndSet(modem, null)) {
                warn("unable to clear sinker modem reference, will force");
                sinkerModemAgg.set(null);
            }

            // newValue is false here, so the sinker is marked unavailable and its depth is
            // blanked.
            pdcSinkerAvailable.set(newValue);
            winchWebStatus.set(WinchWebStatus.Setting.externalDepthM, "");
        }

        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.thinLinePower,
                newValue ? PowerState.ON.toString() : PowerState.OFF.toString()));
    }

    private void onAutoPowerOnThinLineChanged(ObservableObject oo, Boolean currentValue, Boolean newValue) {

        notifyWebStatus(
                winchWebStatus.set(WinchWebStatus.Setting.autoPowerOnThinLineDisplay, newValue),
                winchWebStatus.set(WinchWebStatus.Setting.cmdArg_autoPowerOnThinLineArg, newValue));
    }

    private void onDepthUpdated(
            final ObservableObject oo,
            DepthUpdate oldValue,
            final DepthUpdate newValue) {

        final double depth = newValue.getDepth();

        final String txt;
        // Non-finite depths bypass the meters format and show as "NaN" or "Infinity".
        if (Double.isFinite(depth)) {
            txt = StdNumberFormat.metersFmt.format(depth);
        } else {
            txt = String.valueOf(depth);
        }

        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.externalDepthM, txt));
    }

    private class SingleThreadSingleFail implements Closeable {

        private AtomicBoolean closed = new AtomicBoolean(false);

        private AtomicBoolean busy = new AtomicBoolean(false);

        private String desc = "none";

        /**
         * Runs the runnable on the executor. If a runnable is already
         * scheduled, the incoming request is refused by throwing
         * IllegalStateException.
         *
         * @param runnable  what to run (may throw exception which then gets forwarded to the socket)
         * @param runnableDesc description of the runnable
         * @param socket the requester (may be null, in which case an exception is only logged)
         *
         * @return true if the runnable has been enqueued for execution,
         * false if there is no executor
         */
        public boolean enqueueRunnable(
                final RunnableThrows runnable,
                final String runnableDesc,
                final WebSocket socket) {

            Val.notNull(runnable, "runnable");

            Val.notNull(runnableDesc, "runnableDesc");

            boolean result;
            // With no executor the flag is never claimed, so a later call can still succeed once
            // an executor is present.
            if (executor == null) {
                warn("enqueueRunnable: executor is null, "
                        + runnableDesc + " will not be enqueued");
                result = false;

            } else {
                // At most one task may be pending or running at a time. The flag is claimed
                // atomically here and released only in the task's own finally block, so a second
                // request made before the first has finished is refused with an exception rather
                // than queued behind it.
                if (!busy.compareAndSet(false, true)) {

                    final String msg =
                            "enqueueRunnable: executor has scheduled task ("
                                    + desc + "): ignoring " + runnableDesc;

                    warn(msg);
                    throw new IllegalStateException(msg);
                }

                inform("enqueueRunnable: scheduling " + runnableDesc);

                desc = runnableDesc;

                // The caller returns as soon as the task is handed over. A failure inside the task
                // never reaches the caller; it goes only to the log and, when a socket was given,
                // back to that requester.
                executor.execute(() -> {
                    try (final TemporaryThreadName ttn =
                                 new TemporaryThreadName(
                                         WinchDevice.class.getSimpleName() + " SingleThreadSingleFail")) {

                        inform("enqueueRunnable: starting " + runnableDesc);
                        runnable.run(null);

                    } catch (Throwable t) {

                        severe("caught execption while executing "
                                + runnableDesc + " (ignored): " + ExceptionUtils.getStackTrace(t));

                        if (socket != null) {

                            api.forwardExceptionToRequester(t, socket);
                        }

                    } finally {
                        inform("enqueueRunnable: finally for " + runnableDesc);
                        // Releasing the flag in finally means a task that throws still frees the
                        // slot for the next request.
                        busy.set(false);
                        desc = "none";
                    }
                });

                result = true;
            }

            return result;
        }

        @Override
        public void close() throws IOException {
            this.closed.set(true);
        }
    }

    /**
     * immutable data collected during polling
     */
    public class PollingData {

        public final long nanoTimestamp = System.nanoTime();

        public final long timestamp;

        public final RegCache cache = new RegCache();

        public final WinchStatus winchStatus;

        public final TSMCHwBits tsmcHwBits;

        /**
         * Powered + brake commanded
         */
        public final boolean readyToPowerDown;

        /**
         * Powered + brake not commanded
         */
        public final boolean stopPowerDown;

        /**
         * The model is captured once, so lengths from this record use the model that was current
         * when polling took place, even if it is replaced later.
         */
        public final WinchModelConfig wmc = winchModel.get();

        public final double pressureDepthMeters;

        public final double pressurekPa;

        public final double pressureDecibars;

        public final double externalSinkerTemperature;

        public PollingData(
                AMPSAccess access,
                WinchStatus winchStatus,
                TSMCHwBits tsmcHwBits) throws WinchException {
            this(access, winchStatus, tsmcHwBits, false);
        }

        public PollingData(
                AMPSAccess access,
                WinchStatus winchStatus,
                TSMCHwBits tsmcHwBits,
                boolean getFullStatus) throws WinchException {

            // Readings supplied by the caller are seeded into the cache first, and the field group
            // read below is merged on top of them.
            if (winchStatus != null) {

                cache.put(new RegCache.Reading(WinchPortField.CONTROL_OR_STATUS, winchStatus.getStatus()));
            }

            if (tsmcHwBits != null) {

                cache.put(new RegCache.Reading(WinchPortField.TSMC_HW_BITS, tsmcHwBits.getBits()));
            }

            // By default only the status set is read; getFullStatus widens the read to the full
            // field group.
            WinchPortField statusField = WinchPortField.STATUS_SET;

            if (getFullStatus) {

                statusField = WinchPortField.FULL_STATUS_MANUALLY_DEFINED;
            }

            RegCache statusReadings = access.readFieldGroup(statusField);

            // A null result means the winch did not answer. The cache then holds only the seeded
            // readings, and any scheduled power off stays in place.
            if (statusReadings != null) {

                cache.mergeFields(statusReadings);

                //the winch answered, so cancel any scheduled power off
                stopScheduledPowerOffWinch();
            }

            double[] externalPressTemp = null;

            try {
                // The array is read by position: depth in meters, sinker temperature, kPa,
                // decibars. If the read fails, all four become NaN so that the record can still be
                // built.
                externalPressTemp = GetPressureDepthAndTemp();

            } catch (final WinchException ex) {

                //defaults to nans
                externalPressTemp = new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN};
            }

            pressureDepthMeters = externalPressTemp[0];
            externalSinkerTemperature = externalPressTemp[1];
            pressurekPa = externalPressTemp[2];
            pressureDecibars = externalPressTemp[3];

            // Observers keep the last known depth across polls with no pressure depth, because a
            // NaN never replaces it.
            if (!Double.isNaN(pressureDepthMeters)) {
                lastDepthUpdate.set(
                        new DepthUpdate(
                                pressureDepthMeters,
                                System.nanoTime(),
                                pollingInterval.get()));
            }

            timestamp = System.currentTimeMillis();

            RegCache.Reading reading;

            //if we got the control register, update with new winch status data
            if ((reading = cache.get(WinchPortField.CONTROL_OR_STATUS)) != null) {

                winchStatus = new WinchStatus(reading.value, timestamp);

                winchWebStatus.updateWith(winchStatus);
            }

            reading = null;

            if ((reading = cache.get(WinchPortField.TSMC_HW_BITS)) != null) {

                tsmcHwBits = new TSMCHwBits(reading.value, timestamp);

                winchWebStatus.updateWith(tsmcHwBits);
            }

            reading = null;

            winchWebStatus.updateWith(cache, winchModel.get());

            this.tsmcHwBits = tsmcHwBits;

            this.winchStatus = winchStatus;

            // With delta status off, every poll marks all fields, so the web side receives the
            // full status each time.
            if (!useDeltaStatus) {
                //resend everything (no deltas)
                winchWebStatus.markAllForRetransmission();
            }

            // When either reading is missing, both flags are false. The two flags are never true
            // together.
            final boolean missingReading = (winchStatus == null || tsmcHwBits == null);

            //powered and brake not commanded
            stopPowerDown = !missingReading && winchStatus.isPowered() && !tsmcHwBits.isBrakeCommanded();

            //powered and brake commanded
            readyToPowerDown = !missingReading && !stopPowerDown && winchStatus.isPowered() && tsmcHwBits.isBrakeCommanded();

            // This call must stay last, because it reads the final fields and the cache assigned
            // above.
            writeToCSV();
        }

        /**
         * @return the mechanical depth, e.g. drum/depth conversion
         */
        public Double getDepthBasedOnCableLength() {
            Double result = null;
            Double drum;

            if ((drum = getLength()) != null) {
                result = convertCableLengthToEstimatedDepthFromSurface(drum);
            }

            return result;
        }

        /**
         * @return the PDC sinker pressure depth, or NaN if unavailable
         */
        public Double getDepthBasedOnPressure() {
            return pressureDepthMeters;
        }

        /**
         * @return the mechanical length one-way, or null if mechanical count
         * unavailable
         */
        public Double getLength() {
            Double result = null;
            RegCache.Reading reading = cache.get(WinchPortField.DRUM_POS);

            if (reading != null) {

                // Any failure in the count conversion, including the absence of a model, is
                // reported as null, meaning the length is unavailable.
                try {
                    result = wmc.lengthAtCounts(reading.value);
                } catch (Throwable t) {
                    //ok
                }
            }

            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();

            Double dp;

            sb.append("EstimatedDepthFromSurface=")
                    .append((dp = getDepthBasedOnCableLength()) == null ? "?" :
                            StdNumberFormat.metersFmt.format(dp));

            // Sinker temperature and kPa are printed only when a pressure depth is present.
            if (!Double.isNaN(pressureDepthMeters)) {
                sb.append(" PressureDepthAtSinker=")
                        .append(String.format("%.1f", pressureDepthMeters));

                if (!Double.isNaN(externalSinkerTemperature)) {
                    sb
                            .append(" TemperatureAtSinker=")
                            .append(String.format("%.1f", externalSinkerTemperature));
                }

                if (!Double.isNaN(pressurekPa)) {
                    sb
                            .append(" kPaPressureAtSinker=")
                            .append(String.format("%.1f", pressurekPa));
                }
            }

            sb.append(" CablePayOutLength=")
                    .append((dp = getLength()) == null ? "?" :
                            StdNumberFormat.metersFmt.format(dp));

            sb.append(" " + ISO8601Date.toString(timestamp));

            return sb.toString();
        }

        private void writeToCSV() {

            // Pressure columns are filled only while thin line power is on and the PDC sinker is
            // available. Otherwise they are left empty, whatever values were read.
            boolean available = false;
            if (!thinLinePowerState.get()) {
                available = false;
            } else {

                if (!pdcSinkerAvailable.get()) {
                    available = false;
                } else {
                    available = true;
                }
            }

            final String pressureDepthM;
            final String externalTemp;
            final String externalPres;

            final String emptyValue = "";

            if (available) {

                pressureDepthM = Double.toString(WinchModelConfig.forceTo10ths(pressureDepthMeters));
                externalTemp = Double.toString(WinchModelConfig.forceTo10ths(externalSinkerTemperature));
                externalPres = Double.toString(WinchModelConfig.forceTo10ths(pressurekPa));

            } else {
                pressureDepthM = emptyValue;
                externalTemp = emptyValue;
                externalPres = emptyValue;
            }

            final String drumPos;
            final Double dp = getLength();
            if (dp == null) {
                drumPos = emptyValue;
            } else {

                // getLength returned a value, so the DRUM_POS reading is present. The column takes
                // the second colon-separated piece of the reading's text form.
                String[] out = cache.get(WinchPortField.DRUM_POS).toString(false).split(":");
                drumPos = out[1];
            }

            polledDataLog.writeToLog("PolledDepth",
                    dp == null ? emptyValue : StdNumberFormat.metersFmt.format(
                            convertCableLengthToEstimatedDepthFromSurface(dp)),
                    dp == null ? emptyValue : StdNumberFormat.metersFmt.format(dp),
                    drumPos, pressureDepthM, externalTemp, externalPres);

            polledDataLog.writeToLog("PolledStatus", winchStatus.toString(','));
        }

        public Map<String, Object> getStatusRecord() {
            Map<String, Object> result = new TreeMap<>();

            result.put("cache", cache.getStatusRecord());

            result.put("timestamp", ISO8601Date.format(timestamp));

            return result;
        }
    }

    public class WinchPort {

        public static final int STATUS_FIELD = 0;
        public static final int IDX_AVAILABLE_OO = 0;
        public static final int IDX_STATUS_OO = 0;
        public static final int IDX_ERRORS_OO = 0;
        public static final int IDX_WARNINGS_OO = 0;

        /**
         * Only the sign bit is set (Integer.MIN_VALUE). Status, errors and warnings hold this
         * value until the first successful read.
         */
        public static final int DEFAULT_VALUE = 0x80000000;
        private int errorMask;
        private int warningMask;

        protected final ObservableObject<Integer> status = new ObservableObject<>(DEFAULT_VALUE);
        protected final ObservableObject<Integer> errors = new ObservableObject<>(DEFAULT_VALUE);
        protected final ObservableObject<Integer> warnings = new ObservableObject<>(DEFAULT_VALUE);
        protected final ObservableObject<Boolean> available = new ObservableObject<>(Boolean.FALSE);

        protected ObservableObject<?>[] observables = new ObservableObject<?>[]{
                available,
                status,
                errors,
                warnings
        };

        /* Framework that manages the network required to host the ports
         */
        private AMPSManager manager;
        /* domain the module belongs to
         */
        private AMPSDomain domain;

        /* module to which the port belongs
         */
        private AMPSModule module;

        /* the port
         */
        private AMPSPort port;

        /* cached address of the port
         */
        private AMPSAccess.Address address;

        public WinchPort(AMPSManager manager, AMPSDomain domain, AMPSModule module, AMPSPort port, int errorMask, int warningMask) {
            this.manager = manager;
            this.domain = domain;
            this.module = module;
            this.port = port;
            this.errorMask = errorMask;
            this.warningMask = warningMask;
        }

        /**
         * Domain, module and port never change after construction, so the address is built once
         * and reused. The first call needs ampsAccess to be set.
         */
        public AMPSAccess.Address getAddress() {
            if (address != null) {

                return address;
            }

            address = ampsAccess.get().buildAddress(domain, domain.GetDomainName(), module.GetModuleAddress(), port.portAddress, port.portType, false);

            return address;
        }

        public final boolean getStatus() {

            // Returning here leaves the availability flag at its previous value.
            if (!domainAvailable()) {
                return false;
            }

            boolean ret = false;

            //read operation
            //last arg: null for read
            AMPSCmdPorts cmdPort = new AMPSCmdPorts(
                    1,
                    8,
                    domain.GetPDCAddress(),
                    module.GetModuleAddress());

            //read one field starting at the status field
            cmdPort.AddPort(manager, port.GetPortAddress(),
                    STATUS_FIELD,
                    1, null);

            AMPSCommsResponse response = ampsManager.SendAMPSCommand(cmdPort);

            if (response.IsOK()) {
                AMPSCmdResponse cmdResp = new AMPSCmdResponse(manager, cmdPort, response);

                if (cmdResp.IsCmdAcked()) {

                    final int[] data = cmdResp.GetPortData(port.GetPortAddress());

                    if (data != null && data.length > 0) {

                        status.set(data[0]);

                        // Errors and warnings are the status bits selected by the masks given to
                        // the constructor. For example, status 0x00000105 with error mask
                        // 0x00000100 gives errors 0x00000100.
                        errors.set(status.intValue() & errorMask);

                        warnings.set(status.intValue() & warningMask);

                        ret = true;
                    }

                } else {
                    warn(Logger.hereMethod(),
                            "module", module.GetModuleAddress(),
                            "port", port.portAddress,
                            String.format("NACK seq:%d node:%d, dst:%d",
                                    response.GetSequence(),
                                    response.getNodeID(),
                                    response.GetDestination()));
                    ret = false;
                }

            } else {

                warn(
                        Logger.hereMethod(),
                        "module", module.GetModuleAddress(),
                        "port", port.portAddress,
                        "result from status was not ok",
                        "status", response.getResultStatus(),
                        "code", response.getResultCode()
                );

                ret = false;
            }

            // The flag ends up false on a send failure, a NACK, or an acked reply with no data.
            available.set(ret);

            return ret;
        }

        public ObservableObject<Integer> getPortStatus() {

            return status;
        }

        public ObservableObject<Integer> getPortError() {

            return errors;
        }

        public ObservableObject<Integer> getPortWarning() {

            return warnings;
        }

        public ObservableObject<Boolean> getPortAvailability() {

            return available;
        }

        /**
         * Normally called in response to an async event that indicates domain availability,
         * for example, the winch module is no longer accessible or has become accessible
         *
         * @param isAvailable new availability; when true the port status is read
         */
        public WinchPort setAvailability(boolean isAvailable) {

            note((Supplier<String>) () -> Logger.hereMethod(),
                    "module", module.GetModuleAddress(),
                    "port", port.portAddress,
                    "state", isAvailable);

            // Going unavailable only clears the flag. Status, errors and warnings keep their last
            // read values.
            if (!isAvailable) {

                available.set(isAvailable);

            } else {

                boolean result = getStatus();
                if (!result) {

                    warn(Logger.hereMethod(),
                            "module", module.GetModuleAddress(),
                            "port", port.portAddress,
                            "get status failed");
                }

                // This assignment is needed because getStatus returns early without touching the
                // flag when the domain is unavailable. Availability therefore follows the outcome
                // of the read, and a reachable port that does not answer stays unavailable.
                available.set(result);
            }

            return this;
        }

        public Map<String, Object> getStatusRecord() {
            Map<String, Object> record = new TreeMap<>();

            record.put("port", port.getStatusRecord());

            record.put("p_available", available.isTrue());

            record.put("status", String.format("0x%08X", status.intValue()));

            return record;
        }

        /**
         * This method never returns null; every failure, including an unavailable port, is thrown.
         * The array length is whatever the reply carries.
         */
        public int[] readIntFields(int startField, int numFieldsToRead) throws Exception {

            int[] data = null;

            if (available.get()) {

                AMPSCmdPorts cmdPort = new AMPSCmdPorts(
                        1,
                        8,
                        getAddress().domain.GetPDCAddress(),
                        getAddress().moduleAddress);

                cmdPort.AddPort(manager,
                        getAddress().portAddress,
                        startField,
                        numFieldsToRead,
                        null);

                AMPSCommsResponse response = manager.SendAMPSCommand(cmdPort);

                if (!response.IsOK()) {
                    throw new IllegalStateException(getAddress().toString(true) + " send=fail");
                }

                AMPSCmdResponse cmdResp = new AMPSCmdResponse(manager, cmdPort, response);

                if (!cmdResp.IsCmdAcked()) {
                    throw new IllegalStateException(getAddress().toString(true) + cmdResp.getErrString());
                }

                data = cmdResp.GetPortData(getAddress().portAddress);

                if (data == null) {
                    throw new NullPointerException(getAddress().toString(true) + " data=null");
                }

            } else {

                throw new IllegalStateException(getAddress().toString(true) + " available=false");
            }

            return data;
        }

        public int[] writeIntField(int field, int value) throws Exception {

            int[] data = null;

            if (available.get()) {

                AMPSCmdPorts cmdPort = new AMPSCmdPorts(
                        1,
                        7,
                        getAddress().domain.GetPDCAddress(),
                        getAddress().moduleAddress);

                cmdPort.AddPort(manager,
                        getAddress().portAddress,
                        field,
                        1,
                        new int[]{value});

                AMPSCommsResponse response = manager.SendAMPSCommand(cmdPort);

                if (!response.IsOK()) {
                    throw new IllegalStateException(getAddress().toString(true) + " send=fail");
                }

                AMPSCmdResponse cmdResp = new AMPSCmdResponse(manager, cmdPort, response);

                if (!cmdResp.IsCmdAcked()) {
                    throw new IllegalStateException(getAddress().toString(true) + cmdResp.getErrString());
                }

                // The field is read back after the acked write and that value is returned. The
                // read-back can throw even though the write itself succeeded.
                data = readIntFields(field, 1);

            } else {

                throw new IllegalStateException(getAddress().toString(true) + " availble=false");
            }

            return data;
        }

    }

    /**
     * The indexes follow the order of WinchPort.observables: available, status, errors, warnings.
     */
    public enum PortOO {

        AVAILABILITY(0),
        STATUS(1),
        ERRORS(2),
        WARNINGS(3);

        private final int idx;

        PortOO(int idx) {
            this.idx = idx;
        }

        public int getIdx() {
            return idx;
        }

    }

}
