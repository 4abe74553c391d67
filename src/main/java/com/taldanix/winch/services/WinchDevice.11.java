package com.taldanix.winch.services;

import com.taldanix.logging.Logger;
import com.taldanix.regulus.MapToJSON;
import com.taldanix.regulus.config.CFHashMap;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.ExpansionPortSwitchMatrixService;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.regulus.services.Service;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.util.Dependency;
import com.taldanix.util.ExceptionUtils;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.amps.AMPSAccessForWinch;
import com.taldanix.winch.web.WinchWSEndpoint;
import com.taldanix.winch.web.WinchWebStatus;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * The winch device tracks the sinker, thin line and power state, keeps the web status in step with
 * them, and writes winch model settings through AMPS. Many ServerOperations methods throw
 * UnsupportedOperationException.
 */
@WGDevice
@Scriptable ("winch")
public class WinchDevice extends Device implements WinchWSEndpoint.ServerOperations {
    private final AtomicReference<AMPSAccess> ampsAccess = new AtomicReference<>();
    @Dependency ScheduledExecutorService executor;
    @Dependency ExpansionPortSwitchMatrixService expSwitchService;
    
    protected final AtomicReference<AMPSAccessForWinch> ampsAccessForWinch  = new AtomicReference<>();
    
    // These track the state of the sinker port, thin-line port, and the
    // external sinker power switch.
    
    // The port of the sinker modem, or null while no sinker modem is known.
    protected final AtomicReference<WinchPort> sinkerModemAgg = new AtomicReference<>();
    
    // The port of the sinker payload power switch, if any.
    protected final AtomicReference<WinchPort> sinkerPowerPort = new AtomicReference<>();   
    // true while the thin line port is powered.
    private final ObservableObject<Boolean>thinLinePowerState = new ObservableObject(false);    
    
    private final ObservableObject<Boolean>pdcSinkerAvailable = new ObservableObject(false); // Signals that a sinker is available.
    private final ObservableObject<Boolean> sinkerPayloadPowerState = new ObservableObject(false);    
    // true while the external sinker power is on
    private WinchWebStatus winchWebStatus = new WinchWebStatus(this);
    
    // The module map shows the winch layout, keyed by module index.
    
    protected ConcurrentSkipListMap<Integer, WinchModule> moduleMap = new ConcurrentSkipListMap<>();
    private volatile ScheduledFuture<?> pollingFuture = null;
    private final RegCache winchConfigCache = new RegCache(); // Result of reading/writing our configuration value.
    
    protected static final WinchModelConfig[] defaultModels = {
        thinLinePowered
    };
    
    private final AtomicReference<WinchModelConfig> winchModel = new AtomicReference<>();
    
    // Requested enable states of the thin line and sinker power ports.
    
    volatile boolean enableThinlinePowerPort = false;
    volatile boolean enableSinkerPowerPort = false;
    
    // Guards nwsPending, so that only one web status update is queued at a time.
    
    private final Object nwsSynch = new Object();
    private boolean nwsPending = false;
    // Null until the first model correction. Afterwards it holds the most recent task.
    CompletableFuture<Boolean> correctionTask;

    // Throws IllegalStateException if the device is not alive or is disabled.
    public void verifyStarted(String methodName) {
        verifyStarted(methodName, false);
    }
    
    // The device must be Alive. A disabled device is rejected unless okIfDisabled is true; the
    // public form never allows it.
    private void verifyStarted(String methodName, boolean okIfDisabled) throws IllegalStateException {
        ServiceState currentState = getState();
        if (currentState.stage != ServiceState.Stage.Alive) {
            throw new IllegalStateException(methodName + ": device is not alive (" + currentState + ")");
        }
        if (!okIfDisabled && enabled().isFalse()) {
            throw new IllegalStateException(methodName + ": device is disabled");
        }
    }
    
    // Checks run in order: alive, enabled, powered on, and AMPS access resolved. The returned
    // access is never null.
    private AMPSAccess verifyStartedAndAccessible(String methodName) throws IllegalStateException { 
        verifyStarted(methodName);
        if (!isOn()) {
            throw new IllegalStateException(methodName + ": the winch device is powered off");
        }
        AMPSAccess access = ampsAccess.get();
        if (access == null) {
            throw new IllegalStateException(methodName + ": AMPS access to winch has not been resolved");
        }
        return access;
    }
    
    /** notifyWebStatus(Boolean ...flag)
     * 
     * notifyWebStatus makes sure that the web status gets an update after
     * condition(s) that might call for it were met. 
     * 
     * It queues the nwsRunnable on the executor, unless one is already
     * pending, so that only one runs.
     * 
     * @param flag (optional) If flag is not given, or if any flag is "true" then 
     * an update is queued. If flags are given and all false, the request is
     * ignored.
     */

    private void notifyWebStatus(Boolean ... flag) {
        // Each flag is usually the result of a winchWebStatus.set call. All of those calls have
        // already run before this method starts, so stopping at the first true only skips the
        // checking.
        boolean notify;
        // Look at Boolean arguments. If there aren't any, we force an update. If
        // there are any, we only force it if at least one of them is true.
        if (flag.length != 0) {
            notify = false;
            for (Boolean f: flag) {
                if (f) {notify = true; break;}
            }
        }
        else {
            notify = true;
        }
        if (notify) {
            // While nwsPending is true, further requests are dropped rather than queued, so a
            // burst of changes leads to one queued run.
            synchronized (nwsSynch) {
                if (!nwsPending) {
                    nwsPending = true;
                    executor.execute(nwsRunnable);
                }
            }
        }
    }
    
    private WinchDevice getDevice() {
        return this;
    }
    
    /** A test of whether no model correction task is running.
     * 
     * @return correctionTask == null || correctionTask.isDone();
     */
    
    public boolean isUpdatingModel() {
        if (correctionTask != null && !correctionTask.isDone()) {
            return false;
        }
        return true;
    }
    
    /** correctWinchModel(WinchModelConfig wmc)
     * 
     * This processes a given model, writing its register values to the winch
     * where they differ from the current configuration, and updates the model
     * and the web status from the resulting values.
     * 
     * @param wmc
     * @return If it succeeds, we return true.
     * @throws WinchException 
     */
    
    
    protected boolean correctWinchModel(WinchModelConfig wmc) throws WinchException {
        String methodName = "correctWinchModel";
        Objects.requireNonNull(wmc, "model");
        // We'll only work with a model, and that's if we're not busy.
        if (correctionTask != null && !correctionTask.isDone()) {
            warn(methodName, "busy loading model", wmc.toString());
            return false;
        }
        // The task runs on the executor while the caller blocks on join below. An
        // IllegalStateException from the start check escapes the supplier, and join rethrows it
        // wrapped in a CompletionException. A WinchException is caught inside the task and turns
        // into a false result.
        correctionTask = CompletableFuture.supplyAsync(() -> { 
            boolean changed = false;
            verifyStartedAndAccessible(methodName);
            note((Supplier<String>) ()-> methodName, ": new WMC:", wmc.toString());
            // The model is recorded before any register is written, so it stays set even when the
            // write fails and false is returned.
            winchModel.set(wmc);
            note((Supplier<String>) ()-> methodName, "Model set WMC:", wmc.toString());
            try {
                WinchModelConfig newConfig = wmc;
                RegCache portFields = newConfig.toRegisters();
                note((Supplier<String>) ()-> methodName, "Model register values:", portFields.toString());
                RegCache cache = writeThroughCache(portFields);
                // The model is updated in place from the values actually in the winch, so later
                // logging and the web status show what was written, not only what was asked for.
                newConfig.updateFromRegisters(cache);
                note((Supplier<String>) ()-> methodName, "Model updated WMC:", wmc.toString());
            } catch (WinchException t) {
                severe(methodName, ": caught while setting length from config cache (using default): ", t, System.lineSeparator(), ExceptionUtils.getStackTrace(t));
                return false;
            }
            // The result reports whether the web status changed, not whether any register was
            // written.
            changed |= winchWebStatus.updateWith(wmc);
            winchWebStatus.markAllForRetransmission();
            notifyWebStatus();
        return changed;
        }, executor);
        // Waits for the task to finish.
        boolean result = correctionTask.join();
        inform(methodName, ": using model WMC:", wmc.toString(), "update succeeded:", result);
        return result;
    }
    
    /** writeThroughCache(RegCache toWrite)
     * 
     * Reads the current configuration values, then writes each requested value
     * that doesn't already match. When the line length flag is requested, the
     * working length limits are first reset, and then written in a fixed order.
     * 
     * @param toWrite
     * @return the configuration values after writing.
     * @throws WinchException
     */
    private RegCache writeThroughCache(RegCache toWrite) throws WinchException {
        String methodName = "writeThroughCache";
        AMPSAccess access = verifyStartedAndAccessible(methodName);
        // Compare against the values read from the winch, and write through
        // only where they differ.
        RegCache currentValues = readAllConfigs();
        note((Supplier<String>) ()-> methodName, ": current config values", currentValues);

        // Requesting the line length flag first narrows the working limits to min 0 and max 1,
        // then changes the flag, and only then writes the requested limits. Max is written before
        // min, so with a requested min of 10 and max of 50 the steps go 0/1, 0/50, 10/50, and min
        // never rises above max, provided the requested min is not above the requested max.
        if (toWrite.hasReading(WinchPortField.USE_LINE_LENGTH)) {
            access.writeIntFieldChecked(WinchPortField.MIN_WORKING_LENGTH, 0);
            currentValues.put(new RegCache.Reading(WinchPortField.MIN_WORKING_LENGTH, 0));
            access.writeIntFieldChecked(WinchPortField.MAX_WORKING_LENGTH, 1);
            currentValues.put(new RegCache.Reading(WinchPortField.MAX_WORKING_LENGTH, 1));
            if (toWrite.get(WinchPortField.USE_LINE_LENGTH).value != currentValues.get(WinchPortField.USE_LINE_LENGTH).value) {
                access.writeIntFieldChecked(WinchPortField.USE_LINE_LENGTH, toWrite.get(WinchPortField.USE_LINE_LENGTH).value);
                currentValues.put(toWrite.get(WinchPortField.USE_LINE_LENGTH));
            }
            if (toWrite.hasReading(WinchPortField.MIN_WORKING_LENGTH) && toWrite.hasReading(WinchPortField.MAX_WORKING_LENGTH)) {
                access.writeIntFieldChecked(WinchPortField.MAX_WORKING_LENGTH, toWrite.get(WinchPortField.MAX_WORKING_LENGTH).value);
                currentValues.put(toWrite.get(WinchPortField.MAX_WORKING_LENGTH));
                access.writeIntFieldChecked(WinchPortField.MIN_WORKING_LENGTH, toWrite.get(WinchPortField.MIN_WORKING_LENGTH).value);
                currentValues.put(toWrite.get(WinchPortField.MIN_WORKING_LENGTH));
            }
        }
        // Every field written above has already been put into currentValues, so this loop skips
        // it. If only one of the two working limits was requested, it is compared against the
        // reset value (0 or 1) and written only if it differs.
        for (RegCache.Reading reading: toWrite.getAll()) {
            if (!currentValues.hasMatch(reading.field, reading.value)) {
                access.writeIntFieldChecked(reading.field, reading.value);
                currentValues.put(reading);
            }
        }
        note((Supplier<String>) ()-> methodName, ": updated config values", currentValues);
        return currentValues;
    }
    
    
    private RegCache.Reading readConfig(WinchPortField field) throws WinchException {
        String methodName = "readConfig";
        Val.notNull(field, methodName+": field is not null");
        // Only configuration fields are read here. This checks only that AMPS access exists, not
        // whether the device is alive, enabled or powered.
        if (!field.isConfig) {
            throw new WinchException(WinchException.Subtype.INTERNAL_BAD_PARAMETER, methodName+": "+field+" is not a configuration value");
        }
        AMPSAccess amps = ampsAccess.get();
        if (amps == null) {
            throw new WinchException(WinchException.Subtype.DOMAIN_NOT_ENUMERATED, methodName+": AMPS access to winch has not been resolved");
        }
        RegCache.Reading result = new RegCache.Reading(field, amps.readIntField(field));
        return result;
    }

    
    public RegCache readAllConfigs() throws WinchException {
        // Configuration fields, read in index order.
        Queue<WinchPortField> pq = new PriorityQueue<>((a, b)-> Integer.compare(a.index, b.index));
        RegCache result = new RegCache();
        
        for (WinchPortField field: WinchPortField.values()) {  
            if (field.isConfig) {
                pq.offer(field);
            }
        }
        while (!pq.isEmpty()) {
            WinchPortField field = pq.poll();
            result.put(readConfig(field));
        }
        note((Supplier<String>) ()-> Logger.hereMethod(), result);
        return result;
    }
    
    public String dumpConfig() throws WinchException {
        // Returns the current configuration values as text, read in index order.
        RegCache result = readAllConfigs();
        return result.toString(true);
    }
    

    private Map<String, Object> getVariableMap(String configName) {
        Object ob = getParameters().get(configName);
        // A missing or non-map value gives a new empty map that is not stored back. Callers must
        // use putVariableMap to keep changes.
        return (ob instanceof Map) ? (Map<String, Object>) ob : new TreeMap<>();
    }
    
    private void putVariableMap(String configName, Map<String, Object> map) {
        getParameters().put(configName, new CFHashMap(map));
    }
    
    protected Map<Integer, WinchModelConfig> getDefaultWinchModels() {
        Map<Integer, WinchModelConfig> result = new ConcurrentSkipListMap<>();
        for (WinchModelConfig wmc: defaultModels) {
            // A later default with the same code replaces an earlier one.
            result.put(wmc.getModelCode(), wmc);
        }
        return result;
    }
    

    private Map<Integer, WinchModelConfig> loadWinchModels() {
        Map<Integer, WinchModelConfig> result = new ConcurrentSkipListMap<>();
        Map <String, Object> modelMap = getVariableMap("models");
        Set<String> configNames = new HashSet<>();
        modelMap.entrySet().forEach( ent -> {
            try {
                WinchModelConfig wmc = new WinchModelConfig(ent.getValue());
                // The first definition of a name or code wins, and a later duplicate is logged and
                // skipped. A model dropped for a duplicate code does not reserve its name. Map
                // keys are not used; the code comes from the model itself.
                if (configNames.contains(wmc.getModelName())) {
                    throw new IllegalStateException("Duplicate definition for model name "+wmc.getModelName());
                }
                if (result.containsKey(wmc.getModelCode())) {
                    throw new IllegalStateException("Duplicate definition for model code "+wmc.getModelCode());
                }
                configNames.add(wmc.getModelName());
                result.put(wmc.getModelCode(), wmc);
            }
            catch(Throwable t) {
                // A bad entry is logged and skipped, so one bad model does not stop the others
                // from loading.
                severe("loadWinchModels: caught "+t.getClass().getSimpleName()+": "+t+" (model will be ignored)");
            }
        });
        return result;
    }
    
    private void saveWinchModels(Collection<WinchModelConfig> models) {
        Map<String, Object> copy = new TreeMap<>();
        // Models are keyed by their code as a decimal string, so code 7 is stored under "7". A
        // later model with the same code replaces the earlier one.
        models.forEach( model -> { copy.put(Integer.toString(model.getModelCode()), model.toMap());
        });
        putVariableMap("models", copy);
    }
    
    /** 
     * printAllModelSettings()
     *
     * Get the current model settings, including the web status and config cache 
     * that are normally only accessible by code.
     * 
     * @return JSON with the device settings.
     */
   
    public String printAllModelSettings() {
        try {
            AMPSAccess access = verifyStartedAndAccessible("printAllModelSettings");
            Map <String, Object> all = new TreeMap<> ();
            Optional<WinchModelConfig> model = Optional.ofNullable(winchModel.get());
            if (model.isPresent()) {
                all.put("model", model.get().toMap());
            }
            try {
                // A failure here leaves out only the eeprom section. Any other failure, including
                // a device that is not started, gives "{}".
                RegCache response = access.readFieldGroup(WinchPortField.FULL_STATUS_MANUALLY_DEFINED);
                all.put("eeprom", response.getStatusRecord());
            }
            catch(Throwable t) {
                // Move on.
            }
            all.put("configcache", winchConfigCache.getStatusRecord());
            all.put("webstatus", winchWebStatus.toString());
            return MapToJSON.mapToJSON(all);
        }
        catch(Throwable t) {
            return "{}";
        }
    }

    /**   printFullStatus()
     * 
     * Get the current status as defined by reading values from the FULL_STATUS
     * fields that are manually defined.
     */
    
    public String printFullStatus() {
        try {
            // Only WinchException and IllegalStateException are turned into "{}". Any other
            // exception reaches the caller.
            AMPSAccess access = verifyStartedAndAccessible("readConfig");
            RegCache response = access.readFieldGroup(WinchPortField.FULL_STATUS_MANUALLY_DEFINED);
            return MapToJSON.mapToJSON(response.getStatusRecord());
        }
        catch (WinchException | IllegalStateException t) {
            return "{}";
        }
    }
    
    /** printWinchModel
     * 
     * printWinchModel returns the model config, or "{}" if it's not defined.
     * 
     * @return The stored model as JSON.
     */
    public String printWinchModel() throws WinchException  {
        Optional<WinchModelConfig> model = Optional.ofNullable(winchModel.get());
        if (model.isPresent()) {
            return MapToJSON.mapToJSON(model.get().toMap());
        }
        return "{}";
    }
    
    /**
     * debugWriteModel(int model)
     * 
     * Sends a command to set the given model, right now! Don't use this as a 
     * feature.
     * 
     * @param model
     * @throws WinchException 
     */   
    public String debugWriteModel(int model) throws WinchException {
        AMPSAccess access = verifyStartedAndAccessible("writeModel");
        access.writeIntFieldChecked(WinchPortField.WINCH_MODEL, model);
        return printFullStatus();
    }
    
    public String getDefaultModelsJSON () {
        Map<String, Object> ret = new TreeMap<>();
        getDefaultWinchModels().entrySet().forEach( e -> ret.put(String.valueOf(e.getKey()), e.getValue().toMap()));
        return MapToJSON.mapToJSON(ret);
        
    }
    /**
     * Write a value to a UTP register by looking for the register by name.
     * 
     * @param name
     * @param val
     * @return
     * @throws WinchException 
     */  

    public String writeFieldName(String name, int val) throws WinchException {
        StringBuilder sb = new StringBuilder();
        // The name must match the enum constant exactly, including case. With no match nothing is
        // written, no state check is made, and an empty string is returned.
        for (WinchPortField port: WinchPortField.values()) {
        if (port.name().equals(name)) {
            warn(Logger.hereMethod(), port, val);
            sb.append("writing {").append(port.describe()).append("} val:").append(val);
            AMPSAccess access = verifyStartedAndAccessible("writeModel");
            access.writeIntFieldChecked(port, val);
            // Reading the same field as both start and end reads back just that one field.
            int[] result = access.readIntFields(port, port);
            sb.append(" result:").append(Arrays.toString(result));
        }}
        return sb.toString();
    }    
    /**
     * Write a value to a UTP register by looking for the register by index.
     * 
     * @param idx
     * @param val
     * @return
     * @throws WinchException 
     */  

    public String writeFieldIndex(int idx, int val) throws WinchException {
        StringBuilder sb = new StringBuilder();
        for (WinchPortField port: WinchPortField.values()) {
        // Every field with this index is written and read back. With no match nothing is written
        // and an empty string is returned.
        if (port.index== idx) {
            warn(Logger.hereMethod(), port, val);
            sb.append("writing {").append(port.describe()).append("} val:").append(val);
            AMPSAccess access = verifyStartedAndAccessible("writeModel");
            access.writeIntFieldChecked(port, val);
            int[] result = access.readIntFields(port, port);
            sb.append(" result:").append(Arrays.toString(result));
        }}
        return sb.toString();
    }          
    public String getFieldsJson () {
        return MapToJSON.mapToJSON(getWinchPortFields());
    }
    
    public Map<String, Object> getWinchPortFields() {
        Map<String, Object> res = new TreeMap<>();
        for (WinchPortField port: WinchPortField.values()) {
        // Only read-write fields are listed, mapped from name to index and sorted by name.
        if (port.rwState == WinchPortField.RWState.RW) {
            res.put(port.name(), port.index);
        }}
        return res;
    }
            
    /** clearWebConfig()
     * 
     * Clear the stored web config. It doesn't do anything to the winch itself.
     * 
     * @return The result of clearing the configs.
     */
    public String clearWebConfig() {
        return winchWebStatus.clearConfigs();
    }
    
    @Override
    public String getDeviceConnectionInfo() {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public synchronized String powerCycle() {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public boolean setPowerCycleDelayPeriod(String ti) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public float getAutoOffPowerThresholdWattHours() {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    @Override
    public float getAutoOnPowerThresholdWattHours() {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    @Override
    public String clearAutoPowerThresholdsWattHours() {
        throw new UnsupportedOperationException("Not supported.");
    }
     @Override
    public String setAutoOffPowerThresholdWattHours(float nv) {
        throw new UnsupportedOperationException("Not supported.");
    }
    @Override
    public String setAutoOnPowerThresholdWattHours(float nv) {
        throw new UnsupportedOperationException("Not supported.");
    }
    /**
     * Returns the AMPS domain information of the winch.
     * 
     * @return the domain information, or "ampsAccess is null" if AMPS access
     * has not been resolved.
     */
    
    @Override
    public String getDomainInfo() {
        // Returns the domain information text when access exists, and a fixed message otherwise.
        if (ampsAccess.get() != null) {
            note((Supplier<String>) () -> ampsAccess.get().toString(), ampsAccess.get().getDomain().GetDomainInformation()  );             
            return ampsAccess.get().getDomain().GetDomainInformation();
        }
        else {
            return "ampsAccess is null";
        }
    }
    
//=============== STATE TRACKING AND MANIPULATION ==============================

    /**
     * getObservableStates()
     * 
     * Use this, when available, to get the current state for logging or 
     * external instruction.
     * 
     * @return Everything that can be observed in terms of service state.
     */
    
    
    public Map<String, Object> getObservableStates() {
        // References appear only as present or absent, so the map holds nothing but booleans.
        Map<String, Object> result = new TreeMap<>();
        result.put("thinLinePower", thinLinePowerState.isTrue());
        result.put("sinkerPayloadPower", sinkerPayloadPowerState.isTrue());     
        result.put("sinkerAvailable", pdcSinkerAvailable.isTrue());    
        result.put("sinkerModemAgg", sinkerModemAgg.get() != null);   
        result.put("sinkerPowerPort", sinkerPowerPort.get() != null);
        result.put("ampsAccess", ampsAccess.get() != null);
        result.put("ampsAccessForWinch", ampsAccessForWinch.get() != null);
        result.put("enableSPP", enableSinkerPowerPort);
        result.put("enableTL", enableThinlinePowerPort);
        return result;
    }
    
    /**
     * debugReadPort(int module, int port, int field, int count)
     * 
     * Reads count values starting at field from the given port of the given
     * module. Throws if there's a comm problem. This is just a test method.
     * 
     * @param module
     * @param port
     * @param field
     * @param count
     * @return the values read, or "map empty" if no modules are known.
     * @throws WinchException 
     */
    
    public String debugReadPort(int module, int port, int field, int count) throws WinchException, Exception {
        warn(Logger.hereMethod(), module, port, field, count);
        // An empty map is reported as text, not thrown.
        if (moduleMap.isEmpty()) return "map empty";
        warn(Logger.hereMethod(), "Searching...");
            WinchModule m = moduleMap.get(module);
            warn(Logger.hereMethod(), "module", m);
            WinchPort p = m.getPort(port);
            warn(Logger.hereMethod(), "port", p);
            

        int[] values = p.readIntFields(field, count);
        warn(Logger.hereMethod(), "values", Arrays.toString(values));
        return Arrays.toString(values);
    }
    
    
    /**
     * debugRedoSwitch() 
     * 
     * This resets the expansion switch with the settings already in the config.
     */
    
    public void debugRedoSwitch() {
        ExpansionPortSwitchMatrixService.ConfigSet obj = expSwitchService.getConfigObject();


        try {
            warn(Logger.hereMethod(), "going to reset expansion switch with its current settings");
            // The current switch settings are applied again unchanged. An IOException is only
            // logged, and other exceptions reach the caller.
            ExpansionPortSwitchMatrixService.ConfigSet result = expSwitchService.setConfigObject(obj);
            warn(Logger.hereMethod(), "set expansion switch complete, equals=", obj.equals(result));
        } catch (IOException ex) {
            warn(Logger.hereMethod(), "failed trying to redo expansion switch matrix");
            }
    }
    
    
    /**
     * onPowerOffFlagChanged(observable, old, new)
     * 
     * Stops a scheduled power off of the winch when the flag becomes false.
     */
    
    private void onPowerOffFlagChanged(ObservableObject observable, Boolean oldValue, Boolean newValue) {
        if (!newValue) {
            stopScheduledPowerOffWinch();               
        }
    }
    
    /**
     * onPollingIntervalChanged(service, observable, old interval, new interval)
     * 
     * Restarts polling with the new interval if polling is active.
     * 
     * @param service
     * @param observable
     * @param currentValue
     * @param newValue 
     */
    
    private void onPollingIntervalChanged(Service service, ObservableObject observable, TimeInterval currentValue, TimeInterval newValue) {
        service.note((Supplier<String>) ()-> "polling interval "+currentValue+" => "+newValue);
        // Polling restarts only if it has already been started. A new interval does not start
        // polling by itself.
        if (pollingFuture != null) {
            api.startPolling(newValue.getMilliseconds());
        }
    }
    
    private void onWinchStateChanged(Service service, ObservableObject observable, ServiceState currentValue, ServiceState newValue) {
        service.note((Supplier<String>) ()-> "winch state "+currentValue+" => "+newValue);
        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.winchState, newValue));
    }
    
    /**
     * onWinchEnabledChanged(service, observable, old, new)
     * 
     */
    private void onWinchEnabledChanged(Service service, ObservableObject observable, Boolean currentValue, Boolean newValue) {
        service.note((Supplier<String>) ()-> "winch enabled "+currentValue+" => "+newValue);
        // Any change of the enabled flag clears the found flag, in both directions.
        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.winchEn, newValue),
        winchWebStatus.set(WinchWebStatus.Setting.winchFnd, false));
        // Execution is stopped before the state is worked out again, so the new state sees it
        // stopped.
        if (!newValue) {
            stopExecution();
        }
        setState(getNewState());
    }
    
    /**
     * onWinchPowerChanged(service, observable, old, new)
     * 
     * @param service
     * @param observable
     * @param currentValue
     * @param newValue 
     */
    
    private void onWinchPowerChanged(Service service, ObservableObject observable, PowerState currentValue, PowerState newValue) {
        service.note((Supplier<String>) ()-> "winch power "+currentValue+" => "+newValue);
        if (newValue == PowerState.OFF) {
            // The state is reset before clearFields is set and the new state is worked out.
            resetState();
        }
        // The clearFields result does not decide whether to notify. Only a change in winchPower
        // does.
        winchWebStatus.set(WinchWebStatus.Setting.clearFields, newValue == PowerState.OFF);
        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.winchPower, newValue));
        setState(getNewState());
    }
    
    /**
     * onExpansionPortChanged(observable, old, new)
     * 
     * @param observable
     * @param currentValue
     * @param newValue 
     */
    private void onExpansionPortChanged(ObservableObject observable, String currentValue, String newValue) {
        // Power dependencies are corrected before the web status shows the new port.
        correctPowerDependencies();
        notifyWebStatus(winchWebStatus.setWinchExpansionPort(newValue));
    }
    
    /**
     * onSinkerPayloadPowerChanged(obs, old, new)
     * 
     */
    private void onSinkerPayloadPowerChanged(ObservableObject observable, Boolean currentValue, Boolean newValue) {
        // Only a change to off clears the port reference. A change to on leaves it as it is.
        if (!newValue) {
            // clear the port reference
            WinchPort powerPort = sinkerPowerPort.get();
            // The reference always ends up null. The forced set covers a change made by another
            // thread between the get and the compareAndSet.
            if (!sinkerPowerPort.compareAndSet(powerPort, null)) {
                warn("unable to clear sinker payload reference, will force");
                sinkerPowerPort.set(null);
            }
        }
        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.payloadPower,
                newValue ? PowerState.ON.toString() : PowerState.OFF.toString()));
    }
    

    /**
     * onSinkerAvailableChanged(obs, old, new)
     * 
     * Called whenever the sinker becomes available or not. If it's not, the
     * sinker modem reference is cleared (forced if the compareAndSet fails),
     * the sinker payload power state is cleared and the web status fields for
     * the sinker are emptied. If it has just become available, the post
     * enumeration actions are run.
     * @param observable
     * @param currentValue
     * @param newValue 
     */
    
    private void onSinkerAvailableChanged(ObservableObject observable, Boolean currentValue, Boolean newValue) {
        if (!newValue) {
            // Wipe the Sinker Modem Aggregate port from memory if it was no longer available, so things that need it can be forced to wait for its return.
            WinchPort modem = sinkerModemAgg.get();
            // The reference always ends up null, even if another thread changes it between the get
            // and the compareAndSet.
            if (!sinkerModemAgg.compareAndSet(modem, null)) {
                warn("unable to clear sinker modem reference, will force");
                sinkerModemAgg.set(null);
            }
            // newValue is false here, so the payload power state is cleared together with the
            // modem reference.
            sinkerPayloadPowerState.set(newValue);
            // The leading true forces an update even if both fields were already empty.
            notifyWebStatus(true, 
            winchWebStatus.set(
                        WinchWebStatus.Setting.externalDepthM, ""),
            winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, ""));
        }
        else if (!currentValue) {
            // The sinker has just been found.
            postSinkerEnumerationActions();
        }
        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.winchSinkerFnd, newValue));
    }

}
