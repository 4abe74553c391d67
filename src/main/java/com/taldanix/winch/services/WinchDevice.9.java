package com.taldanix.winch.services;

import com.fasterxml.jackson.jr.ob.JSON;
import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.logging.Logger;
import com.taldanix.regulus.amps.AMPSDomainListener;
import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.util.Dependency;
import com.taldanix.util.ExceptionUtils;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.web.WinchWSEndpoint;
import com.taldanix.winch.web.WinchWebStatus;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.java_websocket.WebSocket;

@WGDevice
@Scriptable("winch")
public class WinchDevice extends Device
        implements WinchWSEndpoint.ServerOperations
{
    @Dependency @StartWhen(ServiceState.Running)
    AMPSManager ampsManager;
    
    @Dependency @StartWhen(ServiceState.Running)
    DeviceManager deviceManager;
    
    @Dependency
    ScheduledExecutorService executor;
    
    private final AtomicBoolean executing = new AtomicBoolean(false);
    private LogToDisk winchLog;
    private final AtomicReference<AMPSAccess> ampsAccess = new AtomicReference<>();
    private ObservableObject<String> xpPortName =
            new ObservableObject<>("T1", new BlankValidator("xpPortName", "T1", this));
    private ObservableObject<TimeInterval> pollingInterval =
            new ObservableObject<>(pollingIntervalDefault,
                    new RangeValidator("pollingInterval", pollingIntervalDefault, pollingIntervalMin, pollingIntervalMax, this));
    private ObservableObject<Double> umbilicalLengthMeters =
            new ObservableObject<>(8.0,
                    new RangeValidator("umbilicalLength", 8.0, 4.0, 20.0, this));
    private ObservableObject<Double> cableLengthOffset = new ObservableObject<>(1.0);
    private WinchWebStatus winchWebStatus = new WinchWebStatus(this);
    private ObservableObject<Boolean> autoPowerOnThinLine = new ObservableObject<>(false);

    // Shutdown on failure
    private ObservableObject<Boolean> shutdownOnFailureEnabled = new ObservableObject<>(true);
    private ObservableObject<TimeInterval> shutdownOnFailureWait = new ObservableObject<>(DEFAULT_DOMAIN_WAIT);

    private final WinchWSEndpoint wsEndpoint = new WinchWSEndpoint(this, 19991);

    private final RegCache winchConfigCache = new RegCache();
    private final AtomicReference<Map<Integer, WinchModelConfig>> winchModels = new AtomicReference<>();
    private final AtomicReference<WinchModelConfig> winchModel = new AtomicReference<>();

    ScheduledFuture<?> shutdownTask;
    
    final AMPSDomainListener domainListener = (domain) -> checkForNewDomain(domain);

    private final SingleThreadSingleFail onMessageExecutor = new SingleThreadSingleFail();
    
    /**
     * Removes the WinchModelConfig associated with the provided modelName.
     * Sends the update over all websockets.
     *
     * @param modelName used to find the associated WinchModelConfig.
     *
     * @return string result indicating what was removed.
     *
     * @throws IllegalArgumentException if no modelName found.
     */
    public String deleteWinchModelByName (String modelName) throws IllegalArgumentException {
        final String methodName = "deleteWinchModelByName";
        inform("deleteWinchModelByName modelName=" + modelName);
        verifyStarted(methodName);
        Val.notNullOrBlank(modelName, "modelName");
        Map<Integer, WinchModelConfig> models = winchModels.get();
        List<Integer> toRemove = new ArrayList<>();
        models.forEach((modelCode, model) -> {
            if (modelName.equalsIgnoreCase(model.getModelName())) {
                toRemove.add(modelCode);
            }
        });
        if (toRemove.isEmpty()) {
            throw new IllegalArgumentException("No winch model found for model name " + modelName);
        }
        toRemove.forEach((modelCode) -> { WinchModelConfig config = models.remove(modelCode); });
        saveWinchModels(models.values());
        distributeWinchModels();
        final String result;
        if (models.isEmpty()) {
            result = "OK: removed model codes " + Arrays.toString(toRemove.toArray(new Integer[0])) +
                    ", but there are no models remaining!";
            warn("deleteWinchModelByName: " + result);
        } else {
            result = "OK: removed model codes " + Arrays.toString(toRemove.toArray(new Integer[0]));
            inform("deleteWinchModelByName: " + result);
        }
        return result;
    }

    private void distributeWinchModels() {
        String json  = getWinchModelJSONMessage("models");
        for (Iterator<WebSocket> it = wsEndpoint.iterator(); it.hasNext();) {
            WebSocket ws = it.next();
            try {
                inform("sending to " + ws.getRemoteSocketAddress() + ": "+ json);
                ws.send(json);
            } catch (Throwable t) {
                severe("While sending json to " + ws.getRemoteSocketAddress() + " caught " + ExceptionUtils.getStackTrace(t));
            }
            
        }
    }
    
    @Override
    public void onMessage(WebSocket source, String msg) throws Throwable
    {
        final String methodName = "onMessage";
        inform(methodName, "onMessage msg=" + msg);
        Map<String, Object> map;
        try {
            map = JSON.std.mapFrom(msg);
        } catch (IOException ex) {
            severe("onMessage: while parsing JSON string caught " + ExceptionUtils.getStackTrace(ex));
            return;
        }
        Object val = map.get("op");
        if (!isShuttingDown() && val != null) {
            String func = val.toString();
            try {
                Boolean successfulEnqueue = null;
                switch (func.toLowerCase()) {
                    case "autocastcycle" :
                        autoCastCycle(
                            getDoubleParam(map, "payoutdepth"),
                            getParam(map, "sleepatdepth"),
                            getDoubleParam(map, "payindepth"),
                            getParam(map, "repeatdelay")
                        );
                        break;
                    case "autocastschedule" :
                        autoCastSchedule(
                            getParam(map, "schedule"),
                            getDoubleParam(map, "payoutdepth"),
                            getParam(map, "sleepatdepth"),
                            getDoubleParam(map, "payindepth")
                        );
                        break;
                    case "autopayin"              :
                        autoPayIn(getParam(map, "idletimeout"));
                        break;
                    case "autopoweronthinline"    :
                        boolean autoPower = getBooleanParam(map, "Auto Power On Thin Line");
                        autoPowerOnThinLine(autoPower);
                        break;
                    case "brakerelease"           :
                        start_releaseBrake(source, true);
                        break;
                    case "disableautopayin"       :
                        disableAutoPayIn();
                        break;
                    case "forcepoweroff"       :
                        winchOff();
                        break;
                    case "gohome"                 :
                        start_goHome(source, true); break;
                    case "gotodepth"              :
                        start_goToDepth(getDoubleParam(map, "targetdepth"), source, true);
                        break;
                    case "payintostop"            :
                        start_payInToStop(false, source, true);
                        break;
                    case "zerocount"              :
                        start_zeroCount(source, true);
                        break;
                    case "loadtsmccode" :
                        start_LoadMCCode(source, true);
                        break;
                    case "poweronthinline"        :
                        CompletableFuture.runAsync(()->{
                            try {
                                powerOnThinLine();
                            } catch (Throwable t) {
                                warn(Logger.hereThread(), t.getMessage());
                            }
                        }, executor);
                        break;
                    case "poweroffthinline"       :
                        CompletableFuture.runAsync(()->{
                            try {
                                powerOffThinLine();
                            } catch (Throwable t) {
                                warn(Logger.hereThread(), t.getMessage());
                            }
                        }, executor);
                        break;
                    case "pilotrequest"           :
                        winchOn();
                        break;
                    case "pilotrelease"           :
                        winchOff();
                        break;
                    case "requiredepthsensor"     :
                        boolean required = getBooleanParam(map, "required");
                        successfulEnqueue = onMessageExecutor.enqueueRunnable((status) -> requireDepthSensor(required), "requireDepthSensor(" + required + ")", source);
                        break;
                    case "brakehold"              :
                    case "stop"                   :
                        try {
                            stopAndBrake();
                        } catch (Throwable t) {
                            throw new WinchException(WinchException.Subtype.EXECUTION_ERROR, t.toString(), t);
                        }
                        break;
                    case "toggleenable"           :
                        final boolean newEnableState = enabled().isFalse();
                        successfulEnqueue = onMessageExecutor.enqueueRunnable((status) -> {
                            Boolean b = enabled().set(newEnableState);
                        }, "enabled().set(" + newEnableState + ")", source);
                        break;
                    case "togglepower"            :
                        switch ((PowerState) getActualPowerProperty().get()) {
                            case ON  :
                                winchOff();
                                break;
                            case OFF :
                                winchOn();
                                break;
                        }
                        break;
                    case "modelselect":
                        warn("web interface modelselect", map);
                        int modelCode = getIntParam(map, "cfgModelCode");
                        int toTrim = getIntParam(map, "cfgTrimInput");
                        setDefaultModel(modelCode);
                        if(toTrim == 1){
                            warn("web interface trim request", map);
                            trim();
                        }
                        break;
                    case "payloadon":
                        warn(Logger.hereLine(), func);
                        CompletableFuture.runAsync(()->{
                            try {
                                integratorPayloadPowerOn();
                            } catch (Throwable t) {
                                warn(Logger.hereThread(), t.getMessage());
                            }
                        }, executor);
                        break;
                    case "payloadoff":
                        warn(Logger.hereLine(), func);
                        CompletableFuture.runAsync(()->{
                            try {
                                powerOffSinkerPayload();
                            } catch (Throwable t) {
                                warn(Logger.hereThread(), t.getMessage());
                            }
                        }, executor);
                        break;
                    case "trim":
                        warn(Logger.hereLine(), func);
                        CompletableFuture.runAsync(()->{
                            try {
                                trim();
                            } catch (Throwable t) {
                                warn(Logger.hereThread(), t.getMessage());
                            }
                        }, executor);
                        break;
                }
                if (successfulEnqueue != null && ! successfulEnqueue) {
                    api.forwardExceptionToRequester(new WinchException(WinchException.Subtype.EXECUTION_ERROR, "Error: Unable to execute " + val + " because it failed to enqueue for some unknown reason."), source);
                }
            } catch (Throwable t) {
                severe("onMessage: caught while handling op=" + func + ": " + ExceptionUtils.getStackTrace(t));
                api.forwardExceptionToRequester(t, source);
            }
        }
    }

    /*
     * Adjusts the current model so that its usable line length matches the standard
     * configuration of its model code, if the reserve length and total turns stay
     * within limits, then applies the adjusted model.
     */
    public String trim() throws WinchException {
        WinchModelConfig currentModel = winchModel.get();
        if (currentModel != null) {
            WinchModelConfig standardConfiguration = winchModels.get()
                    .get(currentModel.getModelCode());
            if (standardConfiguration != null) {
                WinchModelConfig currentCopy = new WinchModelConfig(currentModel.toMap());
                double desiredUsableLengthM = standardConfiguration.getUsableLineLength();
                double newReservedM = currentModel.getTotalLength() - desiredUsableLengthM;

                if (!(newReservedM > standardConfiguration.getReserveLengthMin())) {
                    return String.format(
                            "Cannot adjust because total minimum length %f required is not met with current model length %f",
                            WinchModelConfig.forceTo10ths(desiredUsableLengthM + standardConfiguration.getReserveLengthMin()),
                            WinchModelConfig.forceTo10ths(currentModel.getTotalLength())
                    );
                }

                currentCopy.updateTotalWithLength(newReservedM, desiredUsableLengthM);

                if (!(Math.abs(currentCopy.getTotalTurns() - currentModel.getTotalTurns()) < 0.1)) {
                    return String.format(
                            "Unable to adjust due to intolerance in total turns current:%f proposed:%f tolerance:%f actual:%f",
                            currentModel.getTotalTurns(),
                            currentCopy.getTotalTurns(),
                            0.1,
                            Math.abs(currentCopy.getTotalTurns() - currentModel.getTotalTurns())
                    );
                }

                correctWinchModel(currentCopy);
            }
        }
        return printWinchModel();
    }

    public String setDefaultModel(int code) throws WinchException {
        WinchModelConfig wmc = winchModels.get().get(code);
        if (wmc == null){ //invalid value
            return "invalid code:" + code;
        }
        if (!winchConfigCache.isEmpty()){
            if (WinchModelConfig.isValidConfig(winchConfigCache)){
                winchConfigCache.put(new RegCache.Reading(WinchPortField.WINCH_MODEL, 0));
                wmc = new WinchModelConfig(wmc, winchConfigCache);
            }
        }
        correctWinchModel(wmc);
        return printWinchModel();
    }

    private static boolean getBooleanParam (Map<String, Object> map, String paramName)
    throws IllegalArgumentException {
        String str = getParam(map, paramName);
        boolean result;
        if (str.equalsIgnoreCase("true")) {
            result = true;
        } else if (str.equalsIgnoreCase("false")) {
            result = false;
        } else {
            try {
                result = Integer.decode(str) != 0;
            } catch (NumberFormatException nfx) {
                throw new IllegalArgumentException("parameter \"" + paramName + "\" could not be converted to boolean");
            }
        }
        return result;
    }

    private static int getIntParam (Map<String, Object> map, String paramName)
    throws IllegalArgumentException {
        String str = getParam(map, paramName);
        try {
            return Integer.decode(str);
        } catch (NumberFormatException nfx) {
            throw new IllegalArgumentException("parameter \"" + paramName + "\" could not be converted to integer (" + nfx.getMessage() + ")");
        }
    }

    private static double getDoubleParam (Map<String, Object> map, String paramName)
    throws IllegalArgumentException {
        String str = getParam(map, paramName);
        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException nfx) {
            throw new IllegalArgumentException("parameter \"" + paramName + "\" could not be converted to double (" + nfx.getMessage() + ")");
        }
    }

    private static String getParam (Map<String, Object> map, String paramName)
    throws IllegalArgumentException {
        Object result;
        if ((result = map.get(paramName)) == null) {
            throw new IllegalArgumentException("Missing parameter: " + paramName);
        }
        return result.toString();
    }
    
    /*
     * Stops execution and forces power off of this device, then of the expansion port if its power is on.
     */
    private String forceExpansionPortPowerOff() {
        StringBuilder result = new StringBuilder();
        if (isOnOrPowered()) {
            stopExecution();
            result.append("StopExecution: OK");
        }
        result.append(" forcePowerOff=").append(forcePowerOff());
        if (expansionPortPowerIsOn()) {
            if (deviceManager != null) {
                Device xp = deviceManager.getDevice((String) xpPortName.get());
                if (xp != null) {
                    result.append(" xp.forcePowerOff=").append(xp.forcePowerOff());
                } else {
                    result.append(" \"" + xpPortName.get() + "\" is not a valid device");
                }
            } else {
                result.append(" deviceManager reference is null");
            }
        }
        return result.toString();
    }
    
    private boolean expansionPortPowerIsOn() {
        boolean result = false;
        if (deviceManager != null) {
            Device xp = deviceManager.getDevice((String) xpPortName.get());
            if (xp != null) {
                result = xp.isOn();
            }
        }
        return result;
    }

    public synchronized RegCache getRegCache() {
        return winchConfigCache;
    }

    @Override
    public void onOpen(WebSocket ws) {
        final String methodName = "onOpen";
        inform(methodName, "onOpen from " + ws.getRemoteSocketAddress());
        try {
            ws.send(getWinchModelJSONMessage("models"));
        } catch (Throwable t) {
            severe("onOpen: while sending winch models to " + ws.getRemoteSocketAddress() + " caught " + ExceptionUtils.getStackTrace(t));
        }
        notifyWebStatus(winchWebStatus.markAllForRetransmission());
    }

    private String getWinchModelJSONMessage(String messageName) {
        Map<String, Object> map = new TreeMap<>();
        map.put("message", messageName);
        Map<String, Object> models = new TreeMap<>();
        winchModels.get().values().forEach(model -> {
            models.put(String.valueOf(model.getModelCode()), model.toMap());
        });
        map.put("models", models);
        String result;
        try {
            result = JSON.std.without(JSON.Feature.PRETTY_PRINT_OUTPUT).asString(map);
        } catch (IOException ex) {
            severe("getWinchModelJSON: caught " + ex.getClass().getSimpleName() + ": " + ex.toString());
            result = "{}";
        }
        return result;
    }
    
    public double getUmbilicalLengthMeters(){
        return umbilicalLengthMeters.get();
    }
    
    public double getCableLengthOffset(){
        return cableLengthOffset.get();
    }
    
    public String writeConfigBits() throws WinchException {
        verifyStartedAndAccessible("writeConfigBits");
        note("Overwriting CONFIG field with default: " + defaultConfigBits);
        AMPSAccess access = ampsAccess.get();
        access.writeIntFieldChecked(WinchPortField.CONFIG, defaultConfigBits.getBits());
        return defaultConfigBits.toString();
    }
    
    public String readConfigBits() throws WinchException {
        verifyStartedAndAccessible("readConfigBits");
        note("Overwriting CONFIG field with default: " + defaultConfigBits);
        AMPSAccess access = ampsAccess.get();
        WinchConfigBits bits = new WinchConfigBits(access.readIntField(WinchPortField.CONFIG));
        return bits.toString();
    }

    // schedules a one-time winch power-off after the failure wait, if shutdown on failure is enabled
    public void schedulePowerOffWinch(){
        if (shutdownOnFailureEnabled.isTrue() && shutdownTask == null) {
            shutdownTask = executor.schedule(()->{
                shutdownTask = null;
                if (shutdownOnFailureEnabled.isTrue()) {
                    warn(Logger.hereThread(), "schedulePowerOffWinch: powering off winch");
                    String result = winchOff();
                    winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "failure on shutdown executed result=" + result);
                    warn(Logger.hereThread(), "schedulePowerOffWinch: powering off result", result);
                } else {
                    note(Logger.hereThread(), "schedulePowerOffWinch: bypassing autoshutdown on failure");
                }
            }, shutdownOnFailureWait.get().getMilliseconds(), TimeUnit.MILLISECONDS);
        }
    }

    // cancels a scheduled call to power off winch
    public void stopScheduledPowerOffWinch(){
        note((Supplier<String>) () -> "calling stopScheduledPowerOffWinch");
        if (shutdownTask != null) {
            inform("stopping auto power-off winch callback");
            shutdownTask.cancel(false);
            shutdownTask = null;
        }
    }


    public String setPollingInterval(String ti) {
        TimeInterval update = pollingInterval.set(new TimeInterval(ti));
        return update.toString();
    }
    
    public final CommandAPI GetCommandAPI(){
        return api;
    }
    
    // whether the expansion port name refers to a known device
    private boolean goodDevice(){
        String xp = ((String) xpPortName.get()).trim().toUpperCase();      
        return deviceManager != null &&  
            xp != null &&
            deviceManager.getDevice(xp) != null;
    }


    private void correctPowerDependencies() {
        final String methodName = "correctPowerDependencies";
        String xp = ((String) xpPortName.get()).trim().toUpperCase();
        xpPortName.set(xp);
        inform("correctPowerDependencies xpPortName=" + xp);
        if (!Arrays.asList(getPowerDependencies()).contains(xp)) {
            addPowerDependency(xp);
        }
        String[] dependencies = getPowerDependencies();
        for (String dep : dependencies) {
            if (!xp.equals(dep)) {
                removePowerDependency(dep);
            }
        }
    }

    private ServiceState getNewState() {
        final ServiceState newState;
        if (getState().stage != ServiceState.Stage.Alive) {
            newState = ServiceState.Unchanged;
        } else if (!enabled().get()) {
            newState = ServiceState.ExitedHappy;
        } else if (isOn() && null != ampsAccess.get()) {
            newState = ServiceState.Happy;
        } else {
            newState = ServiceState.Unhappy;
        }
        return newState;
    }

    private void startExecution() {
        final String methodName = "startExecution";
        ServiceState currentState = getState();
        if (currentState.stage != ServiceState.Stage.Alive) {
            warn(methodName, "Not starting execution: device is not alive (" + currentState + ")");
        } else if (!isOn()) {
            warn(methodName, "Power is not on: cannot start execution");
        } else if (ampsManager == null) {
            warn(methodName, "AMPSManager reference is null");
        } else if (executing.compareAndSet(false, true)) {
            inform(methodName, "starting");
            notifyWebStatus(winchWebStatus.setPowerOffValues());
            ampsManager.GetDomains().forEach(domain -> checkForNewDomain(domain));
            ampsManager.subscribeToAddedDomains(domainListener);
        }
        setState(getNewState());
    }

}
