package com.taldanix.winch.services;
import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.InWaterMonitor;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.util.Dependency;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.amps.AMPSAccessForWinch;
import com.taldanix.winch.amps.AMPSPorts;
import com.taldanix.winch.amps.SerialConfiguration;
import com.taldanix.winch.amps.SinkerModemAggregator_0x6010_2100;
import com.taldanix.winch.amps.WinchModemAggregator_0x6010_2000;
import com.taldanix.winch.web.WinchWSEndpoint;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.java_websocket.WebSocket;

/**
 * A winch device exposed to scripts as "winch". Pilot commands hold the winch model, the serial
 * settings and the thin line state, and send motion commands through commandExecutor.
 */
@WGDevice
@Scriptable("winch")
public class WinchDevice extends Device implements WinchWSEndpoint.ServerOperations {

    @Dependency ScheduledExecutorService executor;
    @Dependency InWaterMonitor inWaterMonitor;

    private LogToDisk winchLog;
    private final AtomicReference<AMPSAccess> ampsAccess = new AtomicReference<>();
    protected final AtomicReference<AMPSAccessForWinch> ampsAccessForWinch = new AtomicReference<>();
    private CommandExecutor commandExecutor;

    private ObservableObject<TimeInterval> shortTimeout
            = new ObservableObject<>(shortTimeoutDefault, new RangeValidator("shortTimeout",
            shortTimeoutDefault, shortTimeoutMin, shortTimeoutMax, this));

    /**
     * Default 8 m, valid 4 to 20 m, the same bounds enforced by setUmbilicalLength.
     */
    private ObservableObject<Double> umbilicalLengthMeters
            = new ObservableObject<>(8.0, new RangeValidator("umbilicalLength",
            8.0, 4.0, 20.0, this));

    /**
     * This caps the segment length accepted by setSegmentConfiguration, together with the model's
     * usable line length.
     */
    private ObservableObject<Double> maximumSegmentLengthM
            = new ObservableObject<>(50.0, new RangeValidator("segmentLengthM",
            50.0, 0.0, 510.0, this));

    /**
     * Unlike the lengths above, the serial settings have no validator and are only changed through
     * setUserSerialPortConfiguration.
     */
    private ObservableObject<Integer> baudRate = new ObservableObject<>(9600);
    private ObservableObject<Integer> stopBits
            = new ObservableObject<>(SerialConfiguration.StopBitsInfo.OneStopBit.value);
    private ObservableObject<Integer> dataSizeAndParityType
            = new ObservableObject<>(SerialConfiguration.Parity.NoParity.firmwareType);
    private ObservableObject<Integer> parityType
            = new ObservableObject<>(SerialConfiguration.DataSize.EightBits.firmwareType);

    private final ObservableObject<Boolean> thinLinePowerState = new ObservableObject<>(false);
    private final ObservableObject<Boolean> pdcSinkerAvailable = new ObservableObject<>(false);

    private volatile PollingData lastPollingData = null;
    private final AtomicReference<Map<Integer, WinchModelConfig>> winchModels
            = new AtomicReference<>();
    private final AtomicReference<WinchModelConfig> winchModel
            = new AtomicReference<>();

    /**
     * Cleared by powerOffThinLine before it triggers module enumeration.
     */
    volatile boolean enableThinlinePowerPort = false;

    /**
     * Both fields are volatile because the scheduled task and the pilot commands run on different
     * threads.
     */
    private volatile ScheduledFuture<?> ticklerSinkerFuture = null;
    private volatile boolean ticklerSinkerFutureInterrupt = false;

    CompletableFuture<String> shutdownFuture;
    ScheduledFuture<?> shutdownTask;

    @UsedByPilots(label = "Power Off Thin Line",tooltip="Power off the Winch Thin Line and Modem", expert = false)
    public String powerOffThinLine() throws WinchException {
        final String methodName = "powerOffThinLine";
        verifyStarted(methodName);
        if (thinLinePowerState.get() == false) {
            return "Thin Line was already off";
        }

        // The flag is set before cancel(true) interrupts the task, and it stops a second call from
        // cancelling again.
        if (ticklerSinkerFuture != null && ticklerSinkerFutureInterrupt == false) {
            ticklerSinkerFutureInterrupt = true;
            ticklerSinkerFuture.cancel(true);
        }

        enableThinlinePowerPort = false;
        ampsAccess.get().enumerateModules();
        return "Powering off thin line power port, enableThinlinePowerPort=" + Boolean.toString(enableThinlinePowerPort);
    }

    @UsedByPilots(label = "Set Segment Configuration", tooltip="Set the winch's segment length (meters, floating point, min zero, max usable line length or max segment length) and inter segment wait time (seconds, integer, min zero, max 18.2 hours (65535 seconds)). A segment length of zero or an inter segment wait time of zero will mean it ignores segments during a pay out command. NOTE: These only affect pay out commands. Pay in doesn't pause",
            paramLabels = {"Segment Length (meters)","Inter Segment Wait Time (seconds)"})
    public String setSegmentConfiguration(double segmentLength, int waitTime) throws WinchException {
        // Every setter below follows the same pattern: fail with WINCH_MODEL_NULL_OR_BROKEN if no
        // model is held, update that model object in place, pass it to correctWinchModel, and
        // return its description.
        WinchModelConfig model = Optional.ofNullable(winchModel.get()).orElseThrow(
            () -> new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN,
                    "Model has not been constructed"));
        double usableLineLengthM = winchModel.get().getUsableLineLength();
        double maxSegmentLengthM = maximumSegmentLengthM.get();
        // The upper bound is the smaller of the model's usable line length and
        // maximumSegmentLengthM. For example, with 300 m usable and a 50 m maximum, 0 to 50 m is
        // accepted. waitTime is not checked here.
        if (!(segmentLength >= 0 && segmentLength <= usableLineLengthM && segmentLength <= maxSegmentLengthM)) {
            throw new IllegalArgumentException("Segment Length needs to be between 0 and "
                    + ( Double.min(usableLineLengthM, maxSegmentLengthM)
                    + ", but was " + segmentLength) );
        }
        model.updateSegmentInfoWithLength(segmentLength, waitTime);
        correctWinchModel(model);
        return model.toString();
    }

    @UsedByPilots(label = "Set Min and Max Working Lengths", tooltip="Set the winch's minimum (meters, float) and maximum working (meters, float) lengths. These lengths are based on the cable length from the base of the winch. Minimum working length is between zero and the maximum working length. Maximum working length is between 0.1m and the usable line length (configured on Winch vehicle page only). Usable line length may be view from Get Winch Configuration",
            paramLabels = {"Minimum Working Length (meters)","Maximum Working Length (meters)"},
            expert = true)
    public String setMinAndMaxWorkingLengths(double minLengthM, double maxLengthM) throws WinchException {
        // The arguments may come in either order. For example, (30, 10) becomes min 10 and max 30.
        // Equal values are passed on unchanged.
        double min = minLengthM < maxLengthM ? minLengthM : maxLengthM;
        double max = minLengthM < maxLengthM ? maxLengthM : minLengthM;
        WinchModelConfig model = Optional.ofNullable(winchModel.get()).orElseThrow(
            () -> new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN,
                    "Model has not been constructed")
            );

        model.updateWorkingLengthWithLengths(min, max);
        correctWinchModel(model);
        return model.toString();
    }

    public String setMinAndMaxWorkingCounts(int minCount, int maxCount) throws WinchException {
        // For example, (9, 3) becomes 3 and 9, and (5, 5) becomes 4 and 5.
        int min = minCount < maxCount ? minCount : maxCount;
        int max = minCount < maxCount ? maxCount : minCount;
        WinchModelConfig model = Optional.ofNullable(winchModel.get()).orElseThrow(
            () -> new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN,
                    "Model has not been constructed")
            );

        // Equal counts are widened so the minimum stays below the maximum
        model.updateWorkingLengthWithCounts(min == max ? min - 1 : min, max);
        correctWinchModel(model);
        return model.toString();
    }

    public String setTotalLengths(double reservedLengthM, double usableLengthM) throws WinchException {
        WinchModelConfig model = Optional.ofNullable(winchModel.get()).orElseThrow(
            () -> new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN,
                    "Model has not been constructed")
            );

        // No range check happens here; the model update gets the values as given.
        model.updateTotalWithLength(reservedLengthM, usableLengthM);
        correctWinchModel(model);
        return model.toString();
    }

    public String setTotalCounts(int reservedCount, int usableCount) throws WinchException {
        WinchModelConfig model = Optional.ofNullable(winchModel.get()).orElseThrow(
            () -> new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN,
                    "Model has not been constructed")
            );

        // No range check happens here; the model update gets the values as given.
        model.updateTotalWithCount(reservedCount, usableCount);
        correctWinchModel(model);
        return model.toString();
    }


    @UsedByPilots(label = "Set Reel in Torque Power", tooltip="Set the winch's reel in torque power (does not persist after power cycle)",
            paramLabels = {"torque power (mA) [default = 8000]"}, expert = true)
    public String setReelinTorque(int powerMilliAmps) throws WinchException {
        WinchModelConfig model = Optional.ofNullable(winchModel.get()).orElseThrow(
            () -> new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN,
                    "Model has not been constructed")
            );

        // Nothing here persists the value.
        model.updateReelinTorque(powerMilliAmps);
        correctWinchModel(model);
        return model.toString();
    }

    public String setUmbilicalLength(int length) throws IllegalArgumentException {
        // These bounds match the 4.0 to 20.0 m range given to umbilicalLengthMeters' validator.
        // Only whole meters can be passed.
        if (length < 4) {
            throw new IllegalArgumentException("Umbilical length configuration must be greater than or equal to 4.0 meters. Was given " + length + " meters");
        } else if (length > 20) {
            throw new IllegalArgumentException("Umbilical length configuration must be less than or equal to 20.0 meters. Was given " + length + " meters");
        }

        this.umbilicalLengthMeters.set(length);
        return "Set the plugin's configured umbilical length to " + length + " meters";
    }

    @UsedByPilots(label = "Set User Serial Configuration",
            tooltip="Set user serial port configuration settings in the winch firmware",
            paramLabels = {
                "Baud Rate (int) (matches internal clock as close as possible)",
                "Stop Bits (1,2)",
                "Data Size and Parity (0 -> 8 BitsNoParity, 1 -> 7 BitsWithParity, "
                + "2 -> 9 BitsNoParity, 3 -> 8 BitsWithParity)",
                "Parity (0->Even, 1->Odd) (If no parity, then will be ignored)"
            }, expert = true)
    public String setUserSerialPortConfiguration(int baud, int stopBits, int dataSizeAndParity, int parity)
            throws WinchException {

        // The sinker modem aggregator is constructed here but not used further
        new SinkerModemAggregator_0x6010_2100(ampsAccessForWinch.get(),
                AMPSPorts.WinchDeviceIndentifiers.PDCSinker);

        SerialConfiguration.StopBitsInfo sbInfo;
        // An invalid stop-bit value is rejected before any setting is stored, so all four settings
        // stay as they were.
        switch (stopBits) {
            case 1:
                sbInfo = SerialConfiguration.StopBitsInfo.OneStopBit;
                break;
            case 2:
                sbInfo = SerialConfiguration.StopBitsInfo.TwoStopBits;
                break;
            default:
                throw new IllegalArgumentException("Stop bits must be 1 or 2, but was " + stopBits);
        }

        this.baudRate.set(baud);
        this.stopBits.set(sbInfo.value);
        // The data size/parity and parity codes are stored without a range check here. They are
        // converted through FromInt only afterwards, when the returned description is built.
        this.dataSizeAndParityType.set(dataSizeAndParity);
        this.parityType.set(parity);

        // Sinker actions run only once the PDC sinker is available. Otherwise the stored values
        // are just kept.
        if (this.pdcSinkerAvailable.get()) {
            postSinkerEnumerationActions();
        }
        // The returned text is built from the stored values, not from the arguments.
        final SerialConfiguration pluginUserConfig = new SerialConfiguration(this.baudRate.get(),
                SerialConfiguration.StopBitsInfo.fromStopBits(this.stopBits.get()),
                SerialConfiguration.Parity.FromInt(this.parityType.get()),
                SerialConfiguration.DataSize.FromInt(this.dataSizeAndParityType.get()));
        return pluginUserConfig.toString();
    }
    
    public String toggleChannelRouting( boolean state ) throws WinchException {
        // A new aggregator is made for each call, always for the PDCWinch identifier.
        WinchModemAggregator_0x6010_2000 agg = new WinchModemAggregator_0x6010_2000(
                ampsAccessForWinch.get(), AMPSPorts.WinchDeviceIndentifiers.PDCWinch);
        return agg.ToggleChannelRouting(state);
    }
    
    public String toggleChannelRoutingGetter( ) throws WinchException {
        WinchModemAggregator_0x6010_2000 agg = new WinchModemAggregator_0x6010_2000(
                ampsAccessForWinch.get(), AMPSPorts.WinchDeviceIndentifiers.PDCWinch);
        return agg.GetToggleChannelRouting();
    }

    @UsedByPilots(label = "Winch On", tooltip = "Pilot requests power on and wait for the Winch AMPS domain to enumerate", expert = false)
    public String winchOn() {
        final String methodName = "winchOn";
        verifyStarted(methodName);
        inform(methodName, methodName + ": Turning on the Winch");
        StringBuilder out = new StringBuilder();
        out.append(requestedByPilot(true));
        notifyWebStatus(true, updateWebStatus());
        return out.toString();
    }

    /**
     * True only while a shutdown future exists and has not yet completed.
     */
    private boolean isShuttingDown() {
        return shutdownFuture != null && !shutdownFuture.isDone();
    }

    @UsedByPilots(label = "Winch Off", tooltip = "Pilot requests power off. Brake automatically engages when power is off", expert = false)
    public String winchOff() {
        final String methodName = "winchOff";
        // A second request while a shutdown is still running returns at once, so the shutdown does
        // not run twice at the same time.
        if (isShuttingDown()) {
            return "Winch already in process of shutting down";
        }

        // The caller blocks on join() until the shutdown task finishes on the executor. Any
        // exception from the task comes back as a string prefixed with the method name rather than
        // being thrown.
        shutdownFuture = CompletableFuture.supplyAsync(() -> shutdownTask(), executor)
                .exceptionally((t) -> methodName + " " + t.getMessage());
        String response = shutdownFuture.join();
        return response;
    }

    public String shutdownTask() {
        final String methodName = "shutdownTask";
        StringBuilder output = new StringBuilder();
        // A thin line failure is only logged, so the winch power-off below still runs.
        try {
            String thinLineOut = powerOffThinLine();
            output.append(thinLineOut);
        } catch (WinchException ex) {
            warn(ex.toString());
            output.append("Ignored: Trouble powering off the thin line and modem, but the entire winch will be powered off just now");
        }
        // The finally block makes sure the pilot power-off request is still made if isOn() throws.
        try {
            if (!isOn()) {
                output.append(". Winch was already Off.");
            }
        } finally {
            inform(methodName, methodName + ": Turning off the Winch.");
            output.append(requestedByPilot(false));
        }
        // Forced expansion port power-off runs after the pilot request on every path that gets
        // this far.
        output.append(" forcePowerOff: ").append(forceExpansionPortPowerOff());
        return output.toString();
    }

    @UsedByPilots(label = "Get Plug-In Version", tooltip = "Get the plugin version, e.g. Winch-2.0.0-beta1-reg2beta2_4", expert = false)
    public String getVersion() {
        final String methodName = "getVersion";
        String result = Version.getPlugInVersionString();
        inform(methodName, "getVersion: " + result);
        return result;
    }

    @Override
    public TSMCHwBits getMCStatus() throws WinchException {
        final String methodName = "getMCStatus";
        // Unlike getLastWinchStatus, this requires the device to be started and accessible before
        // it reads the cache.
        verifyStartedAndAccessible(methodName);
        TSMCHwBits result = (lastPollingData == null) ? null : lastPollingData.tsmcHwBits;
        if (result == null) {
            throw new WinchException(WinchException.Subtype.NO_POLLING_DATA, "There is no cached polling data");
        }
        inform(methodName, result.toString());
        return result;
    }

    @Override
    @UsedByPilots(label = "Get Last Winch Status", tooltip = "Returns the last status read from the winch", expert = false)
    public PollingData getLastWinchStatus() throws WinchException {
        final String methodName = "getLastWinchStatus";
        // The volatile field is read once, so the null check and the return see the same snapshot.
        PollingData result = lastPollingData;
        if (result == null) {
            throw new WinchException(WinchException.Subtype.NO_POLLING_DATA, "There is no cached polling data");
        }
        inform(methodName, "getLastWinchStatus: " + result);
        return result;
    }

    @Override
    public String getWinchConfiguration() throws WinchException {
        final WinchModelConfig model = Optional.ofNullable(winchModel.get()).orElseThrow(
                () -> new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN,
                        "Model has not been constructed"));
        // The same separator is used in the logged event and in the returned text, which starts
        // with a separator.
        final char sep = ' ';
        try {
            winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, model.modelInfoWithSeparator(sep));
            winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, model.configuredInfoWithSeparator(sep));
            StringBuilder sb = new StringBuilder();
            sb.append(sep).append("segmentLengthM=").append(StdNumberFormat.metersFmt.format(model.getSegmentLengthM()))
                    .append(sep).append("interSegmentWaitTimeSec=").append(model.getI_s_waitSec())
                    .append(sep).append("minWorkingLenM=").append(StdNumberFormat.metersFmt.format(model.getMinWorkingLengthM()))
                    .append(sep).append("maxWorkingLenM=").append(StdNumberFormat.metersFmt.format(model.getMaxWorkingLengthM()))
                    .append(sep).append("reelInTorque_mA=").append(model.getReelInTorque());
        return sb.toString();
        } catch (NullPointerException ex) {
            throw new WinchException(WinchException.Subtype.DOMAIN_NOT_ENUMERATED,
                    "Winch model and/or winch config cache not yet available. Maybe Winch AMPS domain hasn't registered yet.");
        }
    }

    @UsedByPilots(label = "Stop and Brake", tooltip = "Stop motion, abort command or autocast, power off the motor controller, and apply brakes")
    public PollingData stopAndBrake() throws  WinchException, Throwable {
        final String methodName = "stopAndBrake";
        boolean succeeded = false;
        inform("stopAndBrake: initiated");
        AMPSAccess access = verifyStartedAndAccessible("stopAndBrake");
        inform("stopAndBrake: executing abort command");
        try {
            commandExecutor.abort(new AbortCommand(shortTimeout.get(), "stop", this, access, this.api, null),
                    new WinchException(WinchException.Subtype.ABORTED_BY_USER, "Aborted by user command"));
            inform("stopAndBrake: abort succeeded");
            succeeded = true;
        } catch (WinchException | InterruptedException ex) {
            warn("stopAndBrake: failed to abort: ", ex);
            succeeded = false;
        }

        try {
            inform("stopAndBrake: powering off the motor controller");
            String.valueOf(commandExecutor.runCommand( new PowerCommand(false, shortTimeout.get(), "",
                    this, access, this.api, null ), false));
            inform("stopAndBrake: powered off motor controller");
            succeeded = true;
        } catch (WinchException | InterruptedException ex) {
            warn("stopAndBrake: failed to power off the motor controller: ", ex);
            succeeded = false;
        }

        if (!succeeded) {
            final StringBuilder sb = new StringBuilder("ERROR: Failed to abort and failed to power off the motor controller. Powering off the winch to engage the brake!");
            warn("stopAndBrake: " + sb.toString());
            // winchOff() blocks until the full shutdown has finished. The depth report comes after
            // that and uses whatever polling data is cached at that point.
            winchOff();
            // Report the estimated depth from surface on fault power down
            PollingData last = lastPollingData;
            Double dp = (last == null) ? null : last.getDepthBasedOnCableLength();
            // Prints "?" when there is no cached polling data or no depth estimate.
            sb.append(" EstimatedDepthFromSurface=").append((dp==null) ? "?" : StdNumberFormat.metersFmt.format(dp) );
            throw new WinchException(WinchException.Subtype.FAULT_OR_ERROR_REPORT, sb.toString());
        }
        // Even after a successful stop, the call throws if no polling data has ever been cached.
        PollingData result = lastPollingData;
        if (result == null) {
            throw new WinchException(WinchException.Subtype.NO_POLLING_DATA, "There is no cached polling data");
        }
        inform("stopAndBrake: " + result);
        return result;
    }

    public String setMotorCtlPower( boolean power ) throws Throwable {
        final String methodName = "setMotorCtlPower";
        inform("setMotorCtlPower", "setMotorCtlPower()");
        AMPSAccess access = verifyStartedAndAccessible("setMotorCtlPower");
        return String.valueOf(commandExecutor.runCommand( new PowerCommand(power, shortTimeout.get(), "",
                this, access, this.api, null ), false));
    }

    public String releaseBrake() throws  WinchException, IllegalStateException, InterruptedException {
        final String methodName = "releaseBrake";
        // No requester is passed, and throwIfBusy is false.
        Command command = start_releaseBrake(null, false);
        // Waits for the command to finish. The cast assumes a SetBitsCommand completes with
        // PollingData.
        PollingData result = (PollingData) command.awaitCompletion();
        inform(methodName + ": " + result);
        return result.toString();
    }

    public Command start_releaseBrake(WebSocket requester, boolean throwIfBusy)
            throws WinchException, IllegalStateException {
        final String methodName = "start_releaseBrake";
        // The in-water check comes before the started/accessible check, so an in-water refusal
        // wins over every other failure.
        if (inWaterMonitor.isInWater()) {
            throw new WinchException(WinchException.Subtype.IN_WATER_THIS_COMMAND_IS_FORBIDDEN,
                "In Water: Refusing to release the brake");
        }
        inform(methodName, methodName + " requester=" + requester + " throwIfBusy=" + throwIfBusy);
        AMPSAccess access = verifyStartedAndAccessible(methodName);
        // Brake release is sent together with power on.
        WinchControlBits bits = new WinchControlBits().setPower(true).setWinchControllerCommand(WinchControllerCommand.BRAKE_RELEASE);
        Command command = new SetBitsCommand(bits, shortTimeout.get(), "brakeRelease", this, access, this.api, requester) {
            @Override
            public String toString() {
                return toString("BrakeRelease");
            }
        };

        return commandExecutor.startCommand(command, throwIfBusy);
    }

    public String deleteWinchModelByCode(int modelCode) throws IllegalArgumentException {
        final String methodName = "deleteWinchModelByCode";
        inform("deleteWinchModelByCode modelCode=" + modelCode);
        verifyStarted("deleteWinchModelByCode");
        Map<Integer, WinchModelConfig> models = winchModels.get();
        // The entry is removed from the shared map in place. Saving and distribution only happen
        // when a model with that code existed. Requires winchModels to be populated.
        WinchModelConfig existing = models.remove(modelCode);
        if (existing == null) {
            throw new IllegalArgumentException("No winch model found for model code " + modelCode);
        }

        saveWinchModels(models.values());
        distributeWinchModels();
        String result = "OK: removed winch model code " + modelCode + " named " + existing.getModelName();
        inform("deleteWinchModelByCode: " + result);
        return result;
    }
}
