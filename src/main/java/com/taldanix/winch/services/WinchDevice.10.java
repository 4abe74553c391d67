package com.taldanix.winch.services;
import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.logging.Logger;
import com.taldanix.math.LLT;
import com.taldanix.regulus.amps.AMPSDomain;
import com.taldanix.regulus.amps.AMPSDomainListener;
import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.amps.AMPSModule;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.LocationService;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.util.Dependency;
import com.taldanix.util.ExceptionUtils;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.amps.AMPSAccessForWinch;
import com.taldanix.winch.amps.AMPSPorts;
import com.taldanix.winch.amps.AMPSPorts.WinchDeviceIndentifiers;
import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000;
import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000.PressAndTempLocation;
import com.taldanix.winch.amps.SinkerModemAggregator_0x6010_2100;
import com.taldanix.winch.amps.SinkerPayloadPower_0x4002_0000;
import com.taldanix.winch.amps.ThinLinePower_0x600D_0000;
import com.taldanix.winch.amps.ThinLine_Ground_Fault_Detection_0x6012_0000;
import com.taldanix.winch.amps.WaterDetect_0x6009_0000;
import com.taldanix.winch.amps.WinchModemAggregator_0x6010_2000;
import com.taldanix.winch.amps.WinchModemControl_0x6010_1000;
import com.taldanix.winch.amps.WinchModemHW_0x6010_0000;
import com.taldanix.winch.web.WinchWSEndpoint;
import com.taldanix.winch.web.WinchWebStatus;
import java.util.EnumMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TransferQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.javatuples.Pair;

@WGDevice
@Scriptable("winch")
public class WinchDevice extends Device implements WinchWSEndpoint.ServerOperations
{
    @Dependency
    @StartWhen(ServiceState.Running)
    AMPSManager ampsManager;
    
    @Dependency
    ScheduledExecutorService executor;
    
    @Dependency
    @StartWhen(ServiceState.Running)
    LocationService location;
    
    private final AtomicBoolean executing = new AtomicBoolean(false);
    private LogToDisk winchLog;

    private final AtomicReference<AMPSAccess> ampsAccess = new AtomicReference<>();
    protected final AtomicReference<AMPSAccessForWinch> ampsAccessForWinch = new AtomicReference<>();
    
    protected final AtomicReference<WinchPort> sinkerModemAgg = new AtomicReference<>();
    protected final AtomicReference<WinchPort> sinkerPowerPort = new AtomicReference<>();
    
    protected TransferQueue<AMPSAccess> ampsAccessBQ = new LinkedTransferQueue<>();
    protected TransferQueue<WinchPort> sinkerModemPortBQ = new LinkedTransferQueue<>();
    protected TransferQueue<WinchPort> sinkerPowerPortBQ = new LinkedTransferQueue<>();
    
    // Pressure Temp status and monitoring
    protected final AtomicReference<EnumMap<PressAndTempLocation ,PressureAndTemperature_0x600A_0000>> PDCPressAndTemp = new AtomicReference<>();
    
    // Command processing and queues
    private CommandExecutor commandExecutor;
    /**
     * Values outside shortTimeoutMin..shortTimeoutMax are handled by RangeValidator. This timeout
     * bounds the abort issued at domain detection.
     */
    private ObservableObject<TimeInterval> shortTimeout = new ObservableObject(shortTimeoutDefault, new RangeValidator("shortTimeout", shortTimeoutDefault, shortTimeoutMin, shortTimeoutMax, this));
    
    // PDC Sinker power state
    private final ObservableObject<Boolean> thinLinePowerState = new ObservableObject(false);
    private final ObservableObject<Boolean> pdcSinkerAvailable = new ObservableObject(false);

    // barebone Web Stuff
    private WinchWebStatus winchWebStatus = new WinchWebStatus(this);
    /**
     * While true, every newly detected winch domain triggers debugRedoSwitch.
     */
    private ObservableObject<Boolean> expansionSwitchReset = new ObservableObject(Boolean.TRUE);

    private volatile ScheduledFuture<?> ticklerSinkerFuture = null;
    private volatile boolean ticklerSinkerFutureInterrupt = false;

    public ObservableObject<Boolean> debugSinker = new ObservableObject(Boolean.FALSE);

    CompletableFuture<Boolean> payloadOnTask = null;

    /**
     * Keep this as a single field: unsubscribing needs the same listener instance that was
     * subscribed.
     */
    final AMPSDomainListener domainListener = (domain) -> checkForNewDomain(domain);

    private volatile ScheduledFuture<?> ticklerTLPCFuture = null;
    private boolean ticklerTLPDCFutureInterrupt = false;

    /**
     * Callbacks and polling are stopped before the references are cleared. Each compareAndSet
     * clears a reference only if no other thread replaced it after it was read. Clearing the
     * queues drops stale handoffs.
     */
    private void clearAMPSSettings(){
        
        api.stopAutoPowerOffCtrlCallback();
        api.stopPolling();

        AMPSAccess access = ampsAccess.get();
        ampsAccess.compareAndSet(access, null);

        AMPSAccessForWinch winchAccess = ampsAccessForWinch.get();
        ampsAccessForWinch.compareAndSet(winchAccess, null);

        WinchPort agg = sinkerModemAgg.get();
        sinkerModemAgg.compareAndSet(agg, null);

        WinchPort payloadPower = sinkerPowerPort.get();
        sinkerPowerPort.compareAndSet(payloadPower, null);

        ampsAccessBQ.clear();
        sinkerModemPortBQ.clear();
        sinkerPowerPortBQ.clear();
    }


    
    /**
     * Unsubscribe from listening for new domains, stop and brake the winch and cancel the scheduled tasks.
     */
    private void stopExecution() {
        // The compareAndSet makes the unsubscribe happen at most once, even if stopExecution runs
        // repeatedly. Braking, state update and future cancellation still run on every call.
        if (executing.compareAndSet(true, false) && ampsManager != null) {
            ampsManager.unsubscribeToAddedDomains(domainListener);
        }
        AMPSAccess access = ampsAccess.get();
        if (access != null) {
            // Any Throwable from braking is only logged, so the state update, future cancellation
            // and web power-off status below always run.
            try {
                stopAndBrake();
            } catch (Throwable t) {
                warn("StopExecution: Failed to stop and brake with an unknown throwable: ", t);
            }
        }
        setState(getNewState());
        cancelAllFutures();
        notifyWebStatus(winchWebStatus.setPowerOffValues());
    }

    public void cancelAllFutures(){
        if(payloadOnTask != null)
            payloadOnTask.cancel(true);
        // Each interrupt flag is set before its cancel, so it is already true by the time the
        // cancellation takes effect.
        ticklerSinkerFutureInterrupt = true;
        if(ticklerSinkerFuture != null)
            ticklerSinkerFuture.cancel(true);

        ticklerTLPDCFutureInterrupt = true;
        if(ticklerTLPCFuture != null)
            ticklerTLPCFuture.cancel(true);

        stopScheduledPowerOffWinch();
    }

    private void checkForNewDomain(AMPSDomain domain) {
        // A negative PDC address marks the domain invalid, so it is ignored.
        if (domain.GetPDCAddress() < 0) {
            warn(Logger.hereMethod(), "invalid domain CAN node", domain.GetDomainInformation());
            return;
        }
        String methodName = "checkForNewDomain";
        inform(methodName, domain.GetDomainInformation());
        boolean foundWinchModule = false;
        for (AMPSModule module : domain.GetModules()) {
            // Only domains containing a PDCWinch module go on to be set up.
            if (module.GetModuleType() == AMPSPorts.WinchDeviceIndentifiers.PDCWinch.type) {
                foundWinchModule = true;
                break;
            }
        }
        if (!foundWinchModule) {
            inform("New domain wasn't a Winch domain");
            return;
        }
        AMPSAccess access;
        try {
            // Replacing an existing access resets all earlier state first, so nothing from the
            // previous domain carries over.
            if(ampsAccess.get() != null){
                warn(Logger.hereMethod(), "ampsAccess is being overwritten, so resetting all previous states");
                resetState();
            }
            access = new AMPSAccess(this, ampsManager, domain, executor);
            // Subscribe to module availability changes.
            access.addModuleStateHandler(this::handleModuleUpdates);
        } catch (WinchException | IllegalArgumentException ex) {
            // A failed construction leaves access null. The method still goes on to build
            // ampsAccessForWinch, restart the tickler and look up pressure/temperature.
            warn(methodName, ex.getMessage());
            access = null;
        }

        inform(methodName, "Access is " + ((access == null) ? "null" : "set") + "");
 
        if (access != null) {
            // Polling is stopped before the access is swapped, and restarted with no delay only
            // after the power state is set.
            api.stopPolling();
            ampsAccess.set(access);
            inform("Winch found at", access,"shutting down bootup watchdog");
            // The winch answered, so the scheduled boot-up power-off is cancelled.
            stopScheduledPowerOffWinch();

            if(expansionSwitchReset.isTrue())
                debugRedoSwitch();
            getActualPowerProperty().set(Device.PowerState.ON);
            notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.winchPower, Device.PowerState.ON));
            notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.winchFnd, access.domainAvailable()));
            api.startPolling(0L);
            
            setState(getNewState());
            
            // The access is handed over only if a consumer is already blocked on the queue.
            // Otherwise it is not queued, which is why a non-empty queue is reported below.
            if(ampsAccessBQ.hasWaitingConsumer())
                ampsAccessBQ.offer(access);

            // The initial abort is best effort. Its failure is logged and ignored so that domain
            // setup still completes.
            try {
                inform("Starting abort and power on command at recognition of the domain");
                commandExecutor.abort(new AbortCommand(shortTimeout.get(), "stop", this, access, api, null),
                        new WinchException(WinchException.Subtype.ABORTED_BY_USER, "Aborted by user command"));
            } catch (WinchException | InterruptedException ex) {
                severe("checkForNewDomain: caught exception while executing initial abort and power ON command (ignored): " + ExceptionUtils.getStackTrace(ex));
            }

        } else {
            warn(methodName, "Access is null! AMPS access is not available to " + domain.GetDomainInformation());
        }

        // Created even when access is null, so the module helpers below can still reach the
        // domain.
        AMPSAccessForWinch accessForWinch = new AMPSAccessForWinch(this, ampsManager);
        ampsAccessForWinch.set(accessForWinch);

        // Start the TL PC PDC Tickler
        if(ticklerTLPCFuture != null){
            ticklerTLPDCFutureInterrupt = true;
            ticklerTLPCFuture.cancel(true);

            while(!ticklerTLPCFuture.isDone()){
                inform("Waiting for the Thin Line Power Coms PDC Tickler to complete before powering off the thin line: cancelled?->"+ticklerTLPCFuture.isCancelled()+" done?->"+ticklerTLPCFuture.isDone());
                sleep(1000);
            }
        }
        // The flag must be cleared after the old task has finished and before scheduling, or the
        // new tickler would start with the stale interrupt request still set.
        ticklerTLPDCFutureInterrupt = false;
        ticklerTLPCFuture = executor.schedule(ticklerPDCTLPC, 0, TimeUnit.MILLISECONDS);

        if(ampsAccessBQ.isEmpty() == false)
            warn("winch blocking queue is not empty, odd");
        
        // searchForPressTemp throws NullPointerException while the map in PDCPressAndTemp is
        // unset. Both errors are only warned about here.
        try{
            // Init the pressure and temperature read
            searchForPressTemp(PressAndTempLocation.PDCWinchInternal);
        }catch(WinchException|NullPointerException ex){
            warn("Added new Winch domain, but couldn't find the "+ PressAndTempLocation.PDCWinchInternal.name()+" pressure and temperature 0x600A_0000 sensor");
        }
        
        if (access != null){
            try{
                winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "Winch Detected: "+getLastWinchStatus().toString());
                winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "Winch Configuration: "+getWinchConfiguration());

                WinchModemAggregator_0x6010_2000 winchModem = new WinchModemAggregator_0x6010_2000(ampsAccessForWinch.get(), WinchDeviceIndentifiers.PDCWinch);

                // With debugSinker set, the aggregator is left unconfigured.
                if(debugSinker.isFalse())
                    configureAggregator(winchModem);
            }catch(WinchException ex){
                warn("ERROR: Unable to get the winch configuration after AMPS Access was resolved");
            }
        }
    }



    /*
     *      SECTION: AMPS & WINCH INTERFACING
     */
    
    public boolean domainAvailable(){
        // True only when an access is set and reports its domain available.
        return ampsAccess.get() != null && ampsAccess.get().domainAvailable();
    }

    /**
     * Returns the cached sensor for this location. The entry is dropped and rebuilt when its
     * domain is no longer known to ampsManager, so a cached sensor from a departed domain is never
     * returned. Throws NullPointerException if the map is unset.
     */
    private PressureAndTemperature_0x600A_0000 searchForPressTemp(PressAndTempLocation location) throws WinchException, NullPointerException{
        
        if(this.PDCPressAndTemp.get().containsKey(location)){
            if(this.ampsManager.GetDomain(this.PDCPressAndTemp.get().get(location).address.GetDomainName()) == null)
                this.PDCPressAndTemp.get().remove(location);
        }
        if(this.PDCPressAndTemp.get().containsKey(location) == false)
            this.PDCPressAndTemp.get().put(location, new PressureAndTemperature_0x600A_0000(this.ampsAccessForWinch.get(), location));
        PressureAndTemperature_0x600A_0000 localPressTemp = this.PDCPressAndTemp.get().get(location);

        return localPressTemp;
    }
    
    /**
     * Never throws. Lookup and read errors become the returned text, and print only controls
     * whether it is also logged.
     */
    public String GetPressureAndTemperatureStatus(boolean print, boolean simpleStatus, PressAndTempLocation location){
        StringBuilder sb = new StringBuilder();
        
        try{
            PressureAndTemperature_0x600A_0000 localPressTemp = searchForPressTemp(location);
            try{
                int[] statusAndPT = localPressTemp.GetStatusAndNow();
    
                // An empty reading is reported as text, not treated as an error.
                if(statusAndPT.length > 0){
                    if(simpleStatus) sb.append(localPressTemp.StringOfStatusAndNowSimple(statusAndPT,  location.name()));
                    else sb.append(localPressTemp.StringOfStatusAndNow(statusAndPT, false));
                    
                    if(print)
                        inform(sb);
                }else{
                    sb.append("Couldn't get status from the "+ location +" Pressure and Temperature: returned no data");
                    if(print) inform(sb);
                }
            }catch(WinchException ex){
                sb.append("Couldn't get the "+ location + " Pressure and temperature status: Winch Exception: "+ex);
                if(print) inform(sb);
            }
        }catch(WinchException|NullPointerException ex){
            sb.append(ex.getMessage());
            if(print) warn(sb);
        }
        
        return sb.toString();
    }

    /**
     * Returns {depth, temperature, kPa, decibars} from the sinker's external sensor. Depth uses
     * the current GPS latitude. The raw temperature is in tenths, so 215 becomes 21.5. Fails with
     * MODULE_NOT_AVAILABLE unless the thin line is powered and the sinker has enumerated.
     */
    public double[] GetPressureDepthAndTemp() throws WinchException{
        
        ObservableObject<LLT> gpsLoc = location.getLocation();
            
        double latitude = gpsLoc.get().getLatitude();
                
        if(thinLinePowerState.get()){
            if(pdcSinkerAvailable.get() == false)
                throw new WinchException(WinchException.Subtype.MODULE_NOT_AVAILABLE, "PDC Sinker has not enumerated. External pressure is not available");
            
            try{
                PressureAndTemperature_0x600A_0000 localPressTemp = searchForPressTemp(PressAndTempLocation.PDCSinkerExternal);
    
                // The returned status is discarded. Only the values from GetPressAndTemp are used.
                localPressTemp.GetStatusAndNow();

                int[] out = localPressTemp.GetPressAndTemp();

                return new double[]{PressureToDepth.pressureToDepth(out[0], latitude), out[1]*.1d, PressureToDepth.pressureTokPa(out[0]), PressureToDepth.pressureToDecibars(out[0])};
            }catch(WinchException ex){
                throw new WinchException(WinchException.Subtype.MODULE_NOT_AVAILABLE, "Unable to reach the sinker's external pressure and temperate sensor", ex);
            }catch(NullPointerException ex){
                throw new WinchException(WinchException.Subtype.DOMAIN_NOT_AVAILABLE, "Unable to reach the Winch Regulus domain because the AMPSAccessForWinch was null");
            }
        }else{
            throw new WinchException(WinchException.Subtype.MODULE_NOT_AVAILABLE, "Thin Line is not powered on. PDC Sinker external pressure is not available");
        }
        
    }
    
    /**
     * The sinker is read from its high-sensitivity sensor, and only once it has enumerated.
     */
    @UsedByPilots(label = "Get Internal Pressure",
        tooltip = "Report the internal P&T status for the PDC Winch. If the PDC Sinker is available, do the same",
        expert = true)
    public String getInternalPTStatus(){
        StringBuilder sb = new StringBuilder();

        if(isOn()){
            sb.append(GetPressureAndTemperatureStatus(false, true, PressAndTempLocation.PDCWinchInternal));

            if(pdcSinkerAvailable.get())
                sb.append(" ").append(GetPressureAndTemperatureStatus(false, true, PressAndTempLocation.PDCSinkerHighSensitivity));
            else
                sb.append(" PDC Sinker not available");
        }else{
            sb.append("Winch was off");
        }

        return sb.toString();
    }

    public String getWaterLeakDetectionStatus(){
        StringBuilder sb = new StringBuilder();

        if(isOn()){
            try{
                WaterDetect_0x6009_0000 waterDetect = GetWaterDetect(WinchDeviceIndentifiers.PDCWinch);
                Pair<Boolean, String> out = waterDetect.CheckForLeaks();
                sb.append(out.getValue1());
            }catch(WinchException ex){
                sb.append("Couldn't talk to "+ WinchDeviceIndentifiers.PDCWinch.name() +"'s leak detect: "+ex.toString());
            }
        }else{
            sb.append("Winch was off");
        }

        return sb.toString();
    }

    public String GetWaterDetectStatus(boolean print, WinchDeviceIndentifiers location){
        try{
            WaterDetect_0x6009_0000 waterDetect = GetWaterDetect(location);
            return waterDetect.GetAllInfo();
        }catch(WinchException|NullPointerException ex){
            String msg = "Unable to get "+WaterDetect_0x6009_0000.class.getName()+" full status: "+ex.getMessage();
            if(print) inform(msg);
            return msg;
        }
    }

    /**
     * A new wrapper is built on every call around the current ampsAccessForWinch. No instance is
     * cached.
     */
    public WaterDetect_0x6009_0000 GetWaterDetect(WinchDeviceIndentifiers location) throws WinchException{
        return new WaterDetect_0x6009_0000(this.ampsAccessForWinch.get(), location);
    }

    public ThinLine_Ground_Fault_Detection_0x6012_0000 GetThinLineGroundFault(WinchDeviceIndentifiers location) throws WinchException{
        return new ThinLine_Ground_Fault_Detection_0x6012_0000(ampsAccessForWinch.get(), location);
    }

    public String GetWinchModemHwStatus(boolean print, WinchDeviceIndentifiers location){
        try{
            WinchModemHW_0x6010_0000 winchModemHW = new WinchModemHW_0x6010_0000(ampsAccessForWinch.get(), location);
            return winchModemHW.GetAllInfo();
        }catch(WinchException|NullPointerException ex){
            String msg = "Unable to get "+WinchModemHW_0x6010_0000.class.getName()+" full status: "+ex.getMessage();
            if(print) inform(msg);
            return msg;
        }
    }
    public String GetWinchModemControlStatus(boolean print, WinchDeviceIndentifiers location){
        try{
            WinchModemControl_0x6010_1000 winchModemHW = new WinchModemControl_0x6010_1000(ampsAccessForWinch.get(), location);
            return winchModemHW.GetAllInfo();
        }catch(WinchException|NullPointerException ex){
            String msg = "Unable to get "+WinchModemControl_0x6010_1000.class.getName()+" full status: "+ex.getMessage();
            if(print) inform(msg);
            return msg;
        }
    }

    public String GetWinchModemAggregatorStatus(boolean print, WinchDeviceIndentifiers location){
        try{
            WinchModemAggregator_0x6010_2000 winchModemAggr = new WinchModemAggregator_0x6010_2000(ampsAccessForWinch.get(), location);
            return winchModemAggr.GetAllInfo();
        }catch(WinchException|NullPointerException ex){
            String msg = "Unable to get "+WinchModemAggregator_0x6010_2000.class.getName()+" full status: "+ex.getMessage();
            if(print) inform(msg);
            return msg;
        }
    }

    public String GetWinchThinLinePowerStatus(boolean print, WinchDeviceIndentifiers location){
        try{
            ThinLinePower_0x600D_0000 thinLine = new ThinLinePower_0x600D_0000(ampsAccessForWinch.get(), location);
            return thinLine.GetAllInfo();
        }catch(WinchException|NullPointerException ex){
            String msg = "Unable to get "+ThinLinePower_0x600D_0000.class.getName()+" full status: "+ex.getMessage();
            if(print) inform(msg);
            return msg;
        }
    }

    public String GetWinchSinkerPayloadPowerStatus(boolean print, WinchDeviceIndentifiers location){
        try{
            SinkerPayloadPower_0x4002_0000 thinLine = new SinkerPayloadPower_0x4002_0000(ampsAccessForWinch.get(), location);
            return thinLine.GetAllInfo();
        }catch(WinchException|NullPointerException ex){
            String msg = "Unable to get "+SinkerPayloadPower_0x4002_0000.class.getName()+" full status: "+ex.getMessage();
            if(print) inform(msg);
            return msg;
        }
    }

    /**
     * Always queries the sinker, never the winch.
     */
    public String GetSinkerGroundFaultDetectionStatus(boolean print){
        WinchDeviceIndentifiers location = WinchDeviceIndentifiers.PDCSinker;
        try{
            ThinLine_Ground_Fault_Detection_0x6012_0000 gf = new ThinLine_Ground_Fault_Detection_0x6012_0000(ampsAccessForWinch.get(), location);
            return gf.GetAllInfo();
        }catch(WinchException|NullPointerException ex){
            String msg = "Unable to get "+ThinLine_Ground_Fault_Detection_0x6012_0000.class.getName()+" full status: "+ex.getMessage();
            if(print) inform(msg);
            return msg;
        }
    }

    /**
     * Errors are logged only in verbose mode, and the message is returned either way.
     */
    public String GetSinkerModemAggregatorStatus(){

        
        try{
            SinkerModemAggregator_0x6010_2100 sinkerModemAggr = new SinkerModemAggregator_0x6010_2100(ampsAccessForWinch.get(), WinchDeviceIndentifiers.PDCSinker);
            return sinkerModemAggr.GetAllInfo();
        }catch(WinchException|NullPointerException ex){
            String msg = "Unable to get "+SinkerModemAggregator_0x6010_2100.class.getName()+" full status: "+ex.getMessage();
            if(isVerbose()) inform(msg);
            return msg;
        }
    }

}
