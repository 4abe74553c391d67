package com.taldanix.winch.services;

import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.logging.Logger;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.regulus.services.Service;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.VehicleAlarmReporter;
import com.taldanix.util.Dependency;
import com.taldanix.util.ExceptionUtils;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.amps.AMPSAccessForWinch;
import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000;
import com.taldanix.winch.web.WinchWSEndpoint;
import com.taldanix.winch.web.WinchWebStatus;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Winch service exposed to scripts as "winch" and serving the web-socket clients. start() wires
 * the listeners, close() and cleanupThis() release them, and the power hooks start and stop
 * command execution.
 */
@WGDevice
@Scriptable("winch")
public class WinchDevice extends Device implements WinchWSEndpoint.ServerOperations {

    @Dependency
    ScheduledExecutorService executor;

    @Dependency
    VehicleAlarmReporter alarmReporter;

    private LogToDisk winchLog, polledDataLog;

    private final AtomicReference<AMPSAccess> ampsAccess = new AtomicReference<>();
    protected final AtomicReference<AMPSAccessForWinch> ampsAccessForWinch = new AtomicReference<>();
    protected final AtomicReference< EnumMap<PressureAndTemperature_0x600A_0000.PressAndTempLocation, PressureAndTemperature_0x600A_0000 >>
        PDCPressAndTemp = new AtomicReference<>();

    /**
     * Holds at most 20 pending commands. It is the same queue handed to the CommandExecutor built
     * in start().
     */
    private final BlockingQueue<Command> commandQueue = new LinkedBlockingQueue<>(20);
    private CommandExecutor commandExecutor;

    private ObservableObject<String> xpPortName = new ObservableObject("T1", new BlankValidator("xpPortName", "T1", this));

    /**
     * Static, so one value is shared by every WinchDevice instance.
     */
    private static ObservableObject<Boolean> autoPowerOffEnable = new ObservableObject(true);

    private ObservableObject<TimeInterval> shortTimeout = new ObservableObject(shortTimeoutDefault,
            new RangeValidator("shortTimeout", shortTimeoutDefault, shortTimeoutMin, shortTimeoutMax, WinchDevice.this));
    private ObservableObject<TimeInterval> motionTimeout = new ObservableObject(motionTimeoutDefault,
            new RangeValidator("motionTimeout", motionTimeoutDefault, motionTimeoutMin, motionTimeoutMax, WinchDevice.this));
    private ObservableObject<TimeInterval> pollingInterval = new ObservableObject(pollingIntervalDefault,
            new RangeValidator("pollingInterval", pollingIntervalDefault, pollingIntervalMin, pollingIntervalMax, WinchDevice.this));
    /**
     * Default 8.0 m, accepted range 4.0 to 20.0. It feeds the depth estimate in
     * convertCableLengthToEstimatedDepthFromSurface().
     */
    private ObservableObject<Double> umbilicalLengthMeters = new ObservableObject(8.0,
            new RangeValidator("umbilicalLength", 8.0, 4.0, 20.0, WinchDevice.this));
    private ObservableObject<Double> cableLengthOffset = new ObservableObject<Double>(1.0);
    /**
     * Default 32, accepted range 0 to 100. The undershoot tolerance below uses the same bounds.
     */
    private ObservableObject<Integer> overshootTolerance = new ObservableObject(32,
            new RangeValidator("overshootTolerance", 32, 0, 100, WinchDevice.this));
    private ObservableObject<Integer> undershootTolerance = new ObservableObject(32,
            new RangeValidator("undershootTolerance", 32, 0, 100, WinchDevice.this));
    private ObservableObject<TimeInterval> announcementInterval = new ObservableObject(announcementIntervalDefault,
            new RangeValidator("announcementInterval", announcementIntervalDefault,
                    announcementIntervalMin, announcementIntervalMax, WinchDevice.this));
    private final AtomicReference<IntervalEnforcer<String>> announcementEnforcer = new AtomicReference<>();
    private final ObservableObject<Boolean> thinLinePowerState = new ObservableObject(false);
    private final ObservableObject<Boolean> pdcSinkerAvailable = new ObservableObject(false);

    private final ObservableObject<Boolean> sinkerPayloadPowerState = new ObservableObject(false);

    private WinchWebStatus winchWebStatus = new WinchWebStatus(this);

    private ObservableObject<Boolean> depthSensorRequired = new ObservableObject<>(false);

    private ObservableObject<Boolean> autoPowerOnThinLine = new ObservableObject<>(false);


    private final ObservableObject<DepthUpdate> lastDepthUpdate = new ObservableObject(new DepthUpdate());

    private ObservableObject<Boolean> shutdownOnFailureEnabled = new ObservableObject<>(Boolean.TRUE);

    protected ConcurrentSkipListMap<Integer, WinchModule> moduleMap = new ConcurrentSkipListMap<>();


    /**
     * Web-socket endpoint on port 19991. It is subscribed and started in start(), and unsubscribed
     * and stopped in cleanupThis().
     */
    private final WinchWSEndpoint wsEndpoint = new WinchWSEndpoint(this, 19991);

    /**
     * Stays null until polling data arrives, so getStatusRecord() skips it while it is null.
     */
    private volatile PollingData lastPollingData = null;

    private final RegCache winchConfigCache = new RegCache();

    private final AtomicReference< Map<Integer, WinchModelConfig> > winchModels = new AtomicReference<>();

    private final AtomicReference <WinchModelConfig> winchModel = new AtomicReference<>();

    /**
     * Holds the model that was in place before the last resetState(). It is empty if none was
     * loaded.
     */
    Optional<WinchModelConfig> lastModel;

    volatile boolean enableThinlinePowerPort = false, enableSinkerPowerPort = false;

    public ObservableObject<Boolean> debugSinker = new ObservableObject(Boolean.FALSE);

    private final SingleThreadSingleFail onMessageExecutor = new SingleThreadSingleFail();

    @Override
    public ServiceState start()
            throws IllegalStateException
    {
        inform("start()");
        // Both logs are created before the state check, so close() can roll them even if start()
        // threw.
        winchLog = new LogToDisk(this, "Winch", alarmReporter);
        polledDataLog = new LogToDisk(this, "WinchPolledData", null);
        ServiceState initialState = getState();
        // start() requires the state to already be Running and throws otherwise.
        if (initialState != ServiceState.Running) {
            throw new IllegalStateException("start() unexpectedly called with state=" + initialState);
        }
        super.start();
        // c is the number of announcements the enforcer dropped. It is appended only when nonzero,
        // e.g. "X (3 messages dropped)".
        IntervalEnforcer.Callback<String> cb = (s, c) -> winchLog
                .reportEventAndLog(Regulus32AlarmTypeIds.WINCH,
                        c == 0 ? String.valueOf(s) : String.valueOf(s) + " (" + c + " messages dropped)");

        IntervalEnforcer<String> ie = new IntervalEnforcer<>(this, "announcementEnforcer", true,
                executor, announcementInterval, cb);
        // Published before start(), so cleanupThis() can find and close it.
        announcementEnforcer.set(ie);
        ie.start();

        // announces each completed command, or logs an event with the estimated depth when it faulted
        commandExecutor = new CommandExecutor(this, executor, commandQueue, api, cmdCmpltNotifThresh, (d, dt) ->

        {
            String dstr = d.toString();
            // Long command texts are cut to 20 characters plus "+". A 30-character text becomes 21
            // characters, while a 21-character text is kept whole.
            if (dstr.length() > 21)
            {
                dstr = dstr.substring(0, 20) + "+";
            }
            StringBuilder ms = new StringBuilder().append("Winch command \"").append(dstr).append("\"");
            try
            {
                // Throws if the command faulted. That case is logged as a winch event rather than
                // announced.
                Object sl = d.awaitCompletion();
                ms.append(" completed in ").append(dt)
                        .append(": ").append(sl);
                api.announceEvent(ms.toString());
            } catch (Throwable ox)
            {
                // faulted
                Double dp = api.getLastPollingData().getDepthBasedOnCableLength();
                ms.append(" faulted in ").append(dt)
                        .append(": ").append(ox.getClass().getSimpleName())
                        .append(": ").append(ox.getMessage())
                        .append(dp == null ? " with an unknown estimated depth from the surface" :
                                (" with an estimated depth from the surface of "
                                        + WinchModelConfig.forceTo10ths(dp) + "m"));
                winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, ms.toString());
            }
            this.inform(ms.toString());
        });

        Map<Integer, WinchModelConfig> tmpModels;
        // When no models are stored, the defaults are used and saved, so the next load finds them.
        if ( (tmpModels = loadWinchModels()).isEmpty()) {
            tmpModels = getDefaultWinchModels();
            saveWinchModels(tmpModels.values());
        }
        winchModels.set(tmpModels);

        lastDepthUpdate.addListener( (oo, oldVal, newVal) -> _lambda$start$7(oo, (DepthUpdate) oldVal,
                (DepthUpdate) newVal));

        initWebStatus();

        api.noteExecuting("","");

        autoPowerOnThinLine.addListener( (oo, oldVal, newVal) -> _lambda$start$8(oo, (Boolean) oldVal,
                (Boolean) newVal));

        thinLinePowerState.addListener( (oo, oldVal, newVal) -> _lambda$start$9(oo, (Boolean) oldVal,
                (Boolean) newVal));

        depthSensorRequired.addListener( (oo, oldVal, newVal) -> _lambda$start$10(oo, (Boolean) oldVal,
                (Boolean) newVal));

        umbilicalLengthMeters.addListener( (oo, oldVal, newVal) -> _lambda$start$11(oo, (Double) oldVal,
                (Double) newVal));

        pdcSinkerAvailable.addListener( (oo, oldVal, newVal) -> _lambda$start$12(oo, (Boolean) oldVal,
                (Boolean) newVal));

        sinkerPayloadPowerState.addListener( (oo, oldVal, newVal) -> _lambda$start$13(oo, (Boolean) oldVal,
                (Boolean) newVal));

        xpPortName.addListener( (oo, oldVal, newVal) -> _lambda$start$14(oo, (String) oldVal, (String) newVal));

        wsEndpoint.subscribe(this);
        wsEndpoint.start();

        final Service self = this;
        getActualPowerProperty().addListener((oo, oldVal, newVal) -> _lambda$start$16(self, oo,
                (Device.PowerState) oldVal, (Device.PowerState) newVal));

        enabled().addListener( (oo, oldVal, newVal) -> _lambda$start$18(self, oo, (Boolean) oldVal,
                (Boolean) newVal));

        state().addListener((oo, oldVal, newVal) -> _lambda$start$20(self, oo, (ServiceState) oldVal,
                (ServiceState) newVal));

        pollingInterval.addListener((oo, oldVal, newVal) -> _lambda$start$22(self, oo, (TimeInterval) oldVal,
                (TimeInterval) newVal));

        // Starts with an empty per-location map on every start().
        PDCPressAndTemp.set(new EnumMap<>(PressureAndTemperature_0x600A_0000.PressAndTempLocation.class));
        shutdownOnFailureEnabled.addListener((oo, oldVal, newVal) -> _lambda$start$23(oo, (Boolean) oldVal,
                (Boolean) newVal));

        setVerbose(false);

        // Unchanged leaves the state at the Running value checked above.
        return ServiceState.Unchanged;
    }

    /** Clears the cached winch configuration, model, modules and power flags, and resets the web status. */
    public void resetState()
    {
        winchConfigCache.clear();
        // Keeps the outgoing model before winchModel is cleared.
        lastModel = Optional.ofNullable(winchModel.get());
        winchModel.set(null);
        moduleMap.clear();

        thinLinePowerState.set(false);
        pdcSinkerAvailable.set(false);
        sinkerPayloadPowerState.set(false);

        // Chained assignment clears both port flags.
        enableSinkerPowerPort = enableThinlinePowerPort = false;
        cancelAllFutures();
        resetWinchWebStatus();
    }

    public void resetWinchWebStatus()
    {
        // A fresh status object drops all old values. Then all settings are marked so connected
        // clients receive the full state again.
        winchWebStatus = new WinchWebStatus(this);
        initWebStatus();
        winchWebStatus.markAllForRetransmission();
        notifyWebStatus(true);
    }

    /**
     * called on start() and on resetWinchWebStatus()
     */
    private void initWebStatus()
    {
        winchWebStatus.set(WinchWebStatus.Setting.cmdArg_autoPowerOnThinLineArg, autoPowerOnThinLine.get());
        winchWebStatus.set(WinchWebStatus.Setting.autoPowerOnThinLineDisplay, autoPowerOnThinLine.get());

        winchWebStatus.set(WinchWebStatus.Setting.cmdArg_rdsRequired, false);
        winchWebStatus.set(WinchWebStatus.Setting.winchEn, isEnabled());
        winchWebStatus.set(WinchWebStatus.Setting.winchState, getState());
        // Reports false while no AMPS access has been set.
        winchWebStatus.set(WinchWebStatus.Setting.winchFnd,  (ampsAccess.get() == null) ? false:
                ampsAccess.get().domainAvailable());

        winchWebStatus.set(WinchWebStatus.Setting.thinLinePower, Device.PowerState.OFF.toString());
        winchWebStatus.set(WinchWebStatus.Setting.autoPowerOnThinLineDisplay, autoPowerOnThinLine.isTrue());
        winchWebStatus.set(WinchWebStatus.Setting.cmdArg_autoPowerOnThinLineArg, autoPowerOnThinLine.isTrue());

        winchWebStatus.set(WinchWebStatus.Setting.winchPower, Device.PowerState.OFF);
    }



    @Override
    public void close()
    {
        inform("close()");
        // Each log roll has its own try, so one failing log does not stop the other from rolling.
        try {
            winchLog.rollLog();
            inform("Rolled over Winch Log");
        } catch (IOException ox) {
            warn("Unable to roll over Winch Log: " + ox);
        }

        try {
            polledDataLog.rollLog();
            inform("Rolled over WinchPolledData Log");
        } catch (IOException ox) {
            warn("Unable to roll over WinchPolledData Log: " + ox);
        }

        // Cleanup runs only once, while the stage is not yet Terminal. super.close() sits in
        // finally so it runs even if cleanup throws.
        if (getState().stage != ServiceState.Stage.Terminal)
            try {
                cleanupThis();
            } finally {
                super.close();
            }
    }

    private void cleanupThis()
    {
        String ldn = "cleanupThis";
        // Command execution is stopped first, before the enforcer, executors and endpoint are
        // closed.
        stopExecution();

        try
        {
            // getAndSet(null) hands the enforcer to exactly one closer, so a second cleanup sees
            // null.
            final IntervalEnforcer<String> ie = announcementEnforcer.getAndSet(null);
            if (ie != null)
                ie.close();
        }
        catch(Throwable iox)
        {
            severe("cleanupThis: caught exception while closing announcement enforcer (ignored): "
                    + ExceptionUtils.getStackTrace(iox));
        }
        try
        {
            onMessageExecutor.close();
        }
        catch(Throwable iox)
        {
            severe("cleanupThis: caught exception while closing on message executor (ignored): "
                            + ExceptionUtils.getStackTrace(iox));
        }
        // These two calls sit outside a try, so an exception here ends cleanup before the endpoint
        // stop and power-off steps.
        commandExecutor.close();
        wsEndpoint.unsubscribe(this);
        try {
            wsEndpoint.stop();
        } catch (Throwable x) {
            severe("cleanupThis: caught on stop (ignored): " + ExceptionUtils.getStackTrace(x));
        }
        // Expansion-port power is forced off only while some requester still holds it.
        if (getCurrentPowerRequesters().length != 0) {
            try {
                inform("cleanupThis: forcing power off on close since there are still requesters");
                forceExpansionPortPowerOff();
            } catch (Throwable x) {
                severe("cleanupThis: caught exception while forcing power off (ignored): "
                                        + ExceptionUtils.getStackTrace(x));
            }
        }
    }

    @Override
    public void undeploy()
    {
        inform("undeploy()");
        try {
            // With no context, close() is skipped, and super.undeploy() still runs through
            // finally.
            if (context != null) {
                try {
                    if (getState().stage != ServiceState.Stage.Terminal) {
                        this.close();
                    }
                } finally {
                    // With assertions on, undeploying a service that is not Terminal fails here.
                    assert getState().stage == ServiceState.Stage.Terminal : "Undeploying non-dead service";
                }
            }
        } finally {
            super.undeploy();
        }
    }

    @UsedByPilots( label = "Status", tooltip = "Get human-readable status" )
    @Override
    public String getInfoString() {
        StringBuilder sb = new StringBuilder();

        // A WinchException means no cached status exists, which is reported as a hint to power on.
        try {
            sb.append(getLastWinchStatus());
        } catch (WinchException wx) {
            sb.append("No cached data from Winch. Must power on to check pay out length");
        }

        sb.append(" ").append(super.getInfoString());

        String xp = xpPortName.get();
        sb.append(" xp=").append(xp);

        if (!goodDevice()) {
            sb.append(" (not found!)");
        }

        AMPSAccessForWinch a = ampsAccessForWinch.get();
        if (a == null) {
            sb.append(", winch amps domain not found");
        } else {
            sb.append(", ").append(a.toString());
        }


        sb.append(", ").append(wsEndpoint);

        sb.append(", ").append(state().toString());

        sb.append(", serialRouting=").append(debugSinker.isTrue() ? "console" : "user");

        return sb.toString();
    }

    @Override
    public Map<String, Object> getStatusRecord()
    {
        Map<String, Object> map = super.getStatusRecord();
        AMPSAccess ax = ampsAccess.get();
        if (ax != null)
            ax.addStatusInformation(map);

        AMPSAccessForWinch ampsAccess = ampsAccessForWinch.get();
        if (ampsAccess != null) {
            ampsAccess.addStatusInformation(map);
        }

        map.put("clients", wsEndpoint.getStatusRecord());
        map.put("configCache", winchConfigCache.getStatusRecord());
        Collection<Map> modelsMaps = new ArrayList<>();
        // Relies on start() having set winchModels.
        winchModels.get().forEach( (code, model) -> modelsMaps.add(model.toMap()));
        map.put("models", modelsMaps);
        map.put("modelLoaded", winchModel.get() != null);
        map.put("announcementInterval", announcementInterval.get());
        map.put("autoPowerOffEnable", autoPowerOffEnable.get());
        map.put("autoPowerOffTimeout", autoPowerOffTimeout.get());
        map.put("autoPowerOnThinLine", autoPowerOnThinLine.get());
        map.put("autoPowerOnSinkerPayload", autoPowerOnSinkerPayload.get());
        map.put("cmdCmpltNotifThresh", cmdCmpltNotifThresh.get());
        map.put("depthSensorRequired", depthSensorRequired.get());
        map.put("depthTolerance", depthTolerance.get());
        map.put("lastDepthUpdate", lastDepthUpdate.get().getStatusRecord());
        if (lastPollingData != null) {
            map.put("lastPollingData", lastPollingData.getStatusRecord());
        }
        map.put("motionTimeout", motionTimeout.get());
        map.put("overshootTolerance", overshootTolerance.get());
        map.put("pollingInterval", pollingInterval.get());
        map.put("shortTimeout", shortTimeout.get());
        map.put("undershotTolerance", undershootTolerance.get());
        map.put("umbilicalLength", umbilicalLengthMeters.get());
        map.put("xpPortName", xpPortName.get());
        map.put("cableLengthOffset", cableLengthOffset.get());

        map.put("domainWait", domainWait.get());
        map.put("modemWait", modemWait.get());
        map.put("payloadWait", payloadWait.get());

        map.put("debugSinker", debugSinker.isTrue());
        map.put("scheduledShutdown", shutdownTask != null);
        map.put("expansionSwitchReset", expansionSwitchReset.get());
        return map;
    }

    @Override
    public void prePowerOnAction() throws Exception {
        super.prePowerOnAction();
    }

    @Override
    public void postPowerOnAction() throws Exception
    {
        // Base power-on handling runs first. Then execution starts, the monitor is told, and a
        // power-off is scheduled in case the domain does not become functional.
        super.postPowerOnAction();
        startExecution();
        winchMonitor.winchWasTurnedOn();
        warn(Logger.hereMethod(), "scheduling power off winch if domain isn't functional after", shutdownOnFailureWait.get());
        schedulePowerOffWinch();
    }

    @Override
    public void prePowerOffAction() throws Exception
    {
        // The monitor is told and execution stopped before the base power-off handling.
        winchMonitor.winchWasTurnedOff();
        stopExecution();
        super.prePowerOffAction();
    }

    @Override
    public void postPowerOffAction() throws Exception
    {
        super.postPowerOffAction();
        // Cached config, model, modules and power flags are cleared only after power is off. AMPS
        // settings are cleared after that.
        resetState();
        clearAMPSSettings();
    }

    @UsedByPilots( label = "Sinker Available", tooltip = "Query if the sinker module is available")
    public boolean isSinkerAvailable()
    {
        return pdcSinkerAvailable.isTrue();
    }


    @UsedByPilots( label = "Auto Cast Cycle", tooltip = "Begin executing pay out/pay in cycle with time delay and repeat interval. "
            + "Stops any other auto cast functions. Will report events to shore indicating status or an error if it fails. If it fails, "
            + "the auto cast cycle will stop, the brake will engage, and the cable will stay payed out wherever it is. "
            + "User may abort auto cast at any time with Stop",
    paramLabels = {
            "Pay Out Depth (m) (Estimated From Surface)",
            "Sleep at Depth (for example, \"5m\" for 5 minutes or \"1h\" for one hour)",
            "Pay In Depth (m) (Estimated From Surface)",
            "Repeat Delay (for example, \"1h\" for 1 hour, 0=no repeat)",
    },
    expert = false)
    public String autoCastCycle(double depthToPayOut, String delayTimeAtEnd, double depthToPayIn, String delayTimeUntilRepeat) throws WinchException, IllegalArgumentException
    {
        start_autoCastCycle(depthToPayOut, delayTimeAtEnd, depthToPayIn, delayTimeUntilRepeat, null, false);
        return "Auto cast cycle initiated. Will report status to shore";
    }

    /**
     * Estimated depth from surface = cable + umbilical + stop collar + offset. For example, 50 m
     * of cable with the default 8.0 m umbilical, a 0.5 m collar and the default 1.0 m offset gives
     * 59.5 m.
     */
    public double convertCableLengthToEstimatedDepthFromSurface(double cableLengthMeters){
        final double umb = umbilicalLengthMeters.get();
        final double offset = cableLengthOffset.get();
        // Returns NaN rather than throwing when no model is loaded.
        if(winchModel.get() == null) return Double.NaN;//model not yet set, cannot give an estimate

        WinchModelConfig model = winchModel.get();
        final double stop = model.getStopCollarLengthM();

        final double calculatedDepthFromSurface = cableLengthMeters + umb + stop + offset;

        return calculatedDepthFromSurface;
    }

    public double getMinWorkingWorkingLengthEstimatedFromSurface() throws WinchException
    {
        // Throws WINCH_MODEL_NULL_OR_BROKEN when no model is loaded. The two methods below follow
        // the same rule.
        WinchModelConfig model = Optional.ofNullable(winchModel.get())
                .orElseThrow(()->new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN, "Model has not been constructed"));

        return convertCableLengthToEstimatedDepthFromSurface(model.getMinWorkingLengthM());
    }

    public double getMaxWorkingWorkingLengthEstimatedFromSurface() throws WinchException
    {
        WinchModelConfig model = Optional.ofNullable(winchModel.get())
                .orElseThrow(()->new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN, "Model has not been constructed"));

        return convertCableLengthToEstimatedDepthFromSurface(model.getMaxWorkingLengthMTruncated());
    }

    public double getUseableLineLengthEstimatedFromSurface() throws WinchException
    {
        WinchModelConfig model = Optional.ofNullable(winchModel.get())
                .orElseThrow(()->new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN, "Model has not been constructed"));

        return convertCableLengthToEstimatedDepthFromSurface(model.getUsableLineLengthMTruncated());
    }

}
