package com.taldanix.winch.services;
import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.InWaterMonitor;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.util.Dependency;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.web.WinchWSEndpoint;
import com.taldanix.winch.web.WinchWebStatus;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.java_websocket.WebSocket;

/**
 * Pilot- and script-facing front end for the winch. Each blocking command (goToDepth, goHome,
 * payInToStop and so on) calls a start_ method and waits on the returned Command. Each start_
 * method checks its inputs, builds one Command bound to the current AMPSAccess and hands it to
 * commandExecutor to run in the background.
 */
@WGDevice
@Scriptable(value="winch")
public class WinchDevice extends Device implements WinchWSEndpoint.ServerOperations {

////////////////////////////////////////////////////////////////////////////////////    
/////// Injected ///////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////

    /** Executor for scheduling timers, injected as a dependency. */
    @Dependency 
    ScheduledExecutorService executor;

    /** Method for determining if we are in water or not */
    @Dependency
    InWaterMonitor inWaterMonitor;

////////////////////////////////////////////////////////////////////////////////////    
/////// Instance Data //////////////////////////////////////////////////////////////                                                                                                                                                                                                                                                                                                                                                                       
////////////////////////////////////////////////////////////////////////////////////
       
    /** This will point to our connection to the AMPS Motion Controller. 
      * We use an AtomicReference so we can safely read the value from
      * multiple outside threads without having to worry about a timing specific problem. 
      */
    private final AtomicReference<AMPSAccess> ampsAccess = new AtomicReference<>();
        
    /** Runs the commands. */     
    private CommandExecutor commandExecutor;
    
    /** When we poll the winch for status, we can specify a short timeout for the polling operation to fail within, to avoid hanging on a flaky serial connection.  */
    private ObservableObject<TimeInterval> shortTimeout = new ObservableObject<>(
       shortTimeoutDefault,
       new RangeValidator<TimeInterval>("shortTimeout",shortTimeoutDefault, shortTimeoutMin,shortTimeoutMax,this)
       );

    /** Most communication with the winch involves telling it to move and wait for the move to complete. This timeout controls how long we wait for a move. */
    private ObservableObject<TimeInterval> motionTimeout = new ObservableObject<>(
        motionTimeoutDefault,
       new RangeValidator<TimeInterval>("motionTimeout",motionTimeoutDefault, motionTimeoutMin,motionTimeoutMax,this)
       );  
    
    /** Maximum number of retries for an auto cast. */
    private ObservableObject<Integer> maxRetriesForAutoCast = new ObservableObject<>(3,new RangeValidator<Integer>("maxRetriesForAutoCast",3,0,20,this));

    /** Remember whether the thin line power port is on or not. */
    private final ObservableObject<Boolean> thinLinePowerState = new ObservableObject<>(false);
  
    /** Status model that is sent to the web clients */
    private WinchWebStatus winchWebStatus = new WinchWebStatus(this);

    /** Winch has a depth sensor on its sinker 
      * Is it required? 
      */
    private ObservableObject<Boolean> depthSensorRequired = new ObservableObject<>(false);
    
    /** Should we automatically power on the thin line when the winch is powered on? */
    private ObservableObject<Boolean> autoPowerOnThinLine = new ObservableObject<>(false);
 
    /** Currently loaded model, set through setModel. */
    private final AtomicReference<WinchModelConfig> winchModel = new AtomicReference<>();

    /** Whether an auto cast is running. */
    private final AtomicReference<Boolean> autoCastRunning = new AtomicReference<>(Boolean.FALSE);

    /** Whether the thin line power port should be enabled. */
    volatile boolean enableThinlinePowerPort = false;

    /** The currently scheduled PDC Sinker tickler, or null if none was scheduled. */
    private volatile ScheduledFuture<?> ticklerSinkerFuture = null;

    /** Set while the running PDC Sinker tickler is being cancelled. */
    private volatile boolean ticklerSinkerFutureInterrupt = false;

    //////////////////////////////
    //// Methods for New Model ///
    //////////////////////////////
    
    
    /**
     * Verifies if the given <code>cableLength</code> meets the currently loaded model's minimum/maximum
     * working length and usable line length. 
     * Case 1: If <code>cableLength</code> is less than or equal to the maximum working length and the usable line length of the loaded model - PASS
     * Case 2: If <code>cableLength</code> is greater than the maximum working length or the usable line length of the loaded model - FAIL
     * Case 3: If <code>cableLength</code> is greater than or equal to the minimum working length of the loaded model - PASS
     * Case 4: If <code>cableLength</code> is less than the minimum working length of the loaded model - FAIL
     * 
     * @param cableLength cable length in meters
     * @throws IllegalArgumentException if cable length is less than the minimum working length 
     * or greater than the maximum working length or the usable line length of the Winch
     * @throws WinchException if the currently loaded winch model is <code>null</code>
     */   
    public void testIfCableLengthIsBetweenMinAndMaxWorkingLengths(double cableLength) throws IllegalArgumentException, WinchException {
        // A missing model is reported as WINCH_MODEL_NULL_OR_BROKEN before any length is compared,
        // so callers can tell a configuration problem from a bad length.
        WinchModelConfig model = Optional.ofNullable(winchModel.get())
                    .orElseThrow(() -> new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN,"Model has not been constructed"));   
        // The limits are taken from the model on every call, so a later setModel takes effect on
        // the next check with no other reset.
        double maxWorkingLength = model.getMaxWorkingLengthMTruncated();
        double minWorkingLength = model.getMinWorkingLengthM();
        double usableLength = model.getUsableLineLengthMTruncated();     
       
        // The checks run in the order max, usable, min, and every bound is inclusive. With max
        // 100, usable 95 and min 5, a length of 100 fails on usable length, 95 and 5 pass, and 4.9
        // fails on min. When both max and usable are exceeded, the message names only the maximum.
        if (cableLength > maxWorkingLength) throw new IllegalArgumentException("The cable length " + StdNumberFormat.metersFmt.format(cableLength) + " must be less than or equal to the maximum cable length "+StdNumberFormat.metersFmt.format(maxWorkingLength));
        if (cableLength > usableLength) throw new IllegalArgumentException("The cable length " + StdNumberFormat.metersFmt.format(cableLength) + " must be less than or equal to the usable cable length " + StdNumberFormat.metersFmt.format(usableLength));
        if (cableLength < minWorkingLength) throw new IllegalArgumentException("The cable length " + StdNumberFormat.metersFmt.format(cableLength) + " must be greater than or equal to the minimum cable length " + StdNumberFormat.metersFmt.format(minWorkingLength));
    }
    
    /**
     * Stored atomically so command threads see the new model at once. Setting null makes later
     * length checks and start_goHome fail with WINCH_MODEL_NULL_OR_BROKEN.
     */
    protected void setModel(WinchModelConfig model) {
        winchModel.set(model);
    }

    /**
     * Verifies if the given <code>depthFromSurface</code> meets the minimum/maximum working length 
     * and usable line length, as estimated from the surface.
     * Case 1: If <code>depthFromSurface</code> is less than or equal to the maximum working length and the usable line length - PASS
     * Case 2: If <code>depthFromSurface</code> is greater than the maximum working length or the usable line length - FAIL
     * Case 3: If <code>depthFromSurface</code> is greater than or equal to the minimum working length - PASS
     * Case 4: If <code>depthFromSurface</code> is less than the minimum working length - FAIL
     * 
     * @param depthFromSurface depth in meters
     * @throws IllegalArgumentException if depth is outside the working lengths or greater than the usable line length of the Winch
     * @throws WinchException if the limits cannot be calculated
     */         
    public void testIfDepthIsBetweenMinAndMaxWorkingLengths(double depthFromSurface) throws IllegalArgumentException, WinchException {
        // These limits are estimated from the surface rather than read straight from the model, so
        // they can differ from the cable-length limits. Any WinchException from computing them
        // passes through unchanged.
        double minWorkingLengthM = getMinWorkingWorkingLengthEstimatedFromSurface();
        double maxWorkingLengthM = getMaxWorkingWorkingLengthEstimatedFromSurface();
        double useLineLengthM = getUseableLineLengthEstimatedFromSurface();
        
        // Same order and inclusive bounds as the cable-length check: max, then usable, then min.
        if (depthFromSurface > maxWorkingLengthM) throw new IllegalArgumentException("The depth from surface " + StdNumberFormat.metersFmt.format(depthFromSurface) + " must be less than or equal to the maximum working length "+StdNumberFormat.metersFmt.format(maxWorkingLengthM));
        if (depthFromSurface > useLineLengthM) throw new IllegalArgumentException("The depth from surface " + StdNumberFormat.metersFmt.format(depthFromSurface) + " must be less than or equal to the usable line length " + StdNumberFormat.metersFmt.format(useLineLengthM));
        if (depthFromSurface < minWorkingLengthM) throw new IllegalArgumentException("The depth from surface " + StdNumberFormat.metersFmt.format(depthFromSurface) + " must be greater than or equal to the minimum working length " + StdNumberFormat.metersFmt.format(minWorkingLengthM));
    }


    /////////////////////////////////
    //// Start the AutoCast Cycle ///
    /////////////////////////////////
    
    // The sleep and repeat delays are passed as strings and converted to TimeIntervals here.
    // A running auto cast is stopped before the new one is started.
    private Command start_autoCastCycle(
            double payOutDepth,
            String sleepAtDepth,
            double payInDepth,
            String repeatDelay,
            WebSocket requester,
            boolean throwIfBusy)
            throws WinchException, IllegalArgumentException {
        String methodName = "start_autoCastCycle";
        inform(new Object[]{methodName,methodName
            +" payOutDepth="+payOutDepth
            +" sleepAtDepth="+sleepAtDepth
            +" payInDepth="+payInDepth
            +" repeatDelay="+repeatDelay
        });
        // Access is verified first, so a stopped or unreachable winch is reported before any
        // argument problem.
        AMPSAccess access = verifyStartedAndAccessible(methodName);
        
        // These intervals are parsed directly, without the range and 1..99 ms checks that
        // getTimeInterval applies. A parse failure propagates as thrown by TimeInterval.
        TimeInterval sleepAtDepthInterval = new TimeInterval(Val.notNull(sleepAtDepth,"sleepAtDepth").trim());
        TimeInterval repeatDelayInterval = new TimeInterval(Val.notNull(repeatDelay,"repeatDelay").trim());
        
        // Both depths are validated before a running auto cast is touched, so a rejected request
        // leaves the current cast running.
        testIfDepthIsBetweenMinAndMaxWorkingLengths(payOutDepth); // does the payOutDepth meet limits?
        testIfDepthIsBetweenMinAndMaxWorkingLengths(payInDepth); // does the payInDepth meet limits?
        
        // A running cast is braked before the replacement is built.
        if (autoCastRunning.get()) {
            try {
                stopAndBrake();
            } catch (Throwable t) {
                // Only the message of the original failure is carried over. autoCastRunning stays
                // true in this case.
                throw new WinchException(WinchException.Subtype.RETHROWN_EXCEPTION,"Auto cast was already running, but unable to stop it. Error: "+t.getMessage());
            }
            // Cleared only after stopAndBrake returned normally.
            autoCastRunning.set(false);
        }
        
        // maxRetriesForAutoCast is read once here. Changing it later does not affect a cast that
        // has already been built.
        Command command = new AutoCastNowCommand(
                payOutDepth,
                maxRetriesForAutoCast.get(),
                sleepAtDepthInterval,
                payInDepth,
                repeatDelayInterval,
                "autoCastCycle",
                this,
                access,
                api,
                requester);
        // The web status is updated before startCommand, so clients see these arguments even if
        // the executor then refuses the command.
        notifyWebStatus(
           winchWebStatus.set(WinchWebStatus.Setting.cmdArg_accPayOutDepth,payOutDepth),
           winchWebStatus.set(WinchWebStatus.Setting.cmdArg_accSleepAtDepth,sleepAtDepthInterval.toString()),
           winchWebStatus.set(WinchWebStatus.Setting.cmdArg_accPayInDepth,payInDepth),
           winchWebStatus.set(WinchWebStatus.Setting.cmdArg_accRepeatDelay,repeatDelayInterval.toString())
        );                   
        return commandExecutor.startCommand(command,throwIfBusy);
    }

    /** 
      * Validates and converts a string parameter, known by the Parameter Name <code>paramName</code>, to a TimeInterval given the limits.
      * Values of 1..99 milliseconds are rejected.
      * @param timeInterval string containing the provided UI-derived TimeInterval
      * @param paramName the name of the parameter this is for 
      * @param lowerLimit the lowest allowed value (inclusive). Parsable by TimeInterval constructor
      * @param upperLimit the highest allowed value (inclusive). Parsable by TimeInterval constructor
      */
    private static TimeInterval getTimeInterval(String timeInterval, String paramName, String lowerLimit, String upperLimit) throws IllegalArgumentException {
            // Any parse failure, including the null rejected by Val.notNull, becomes an
            // IllegalArgumentException that keeps the original as its cause.
            TimeInterval ti;
            try {
                ti = new TimeInterval(Val.notNull(timeInterval,paramName).trim());
            } catch (Throwable t) {
                throw new IllegalArgumentException(paramName+" value \""+timeInterval+"\" could not be converted to TimeInterval",t);
            }
            // Both limits are parsed on every call and are inclusive. For example, "1s".."1d"
            // allows 1,000 to 86,400,000 ms.
            long ms = Val.inclusiveBetween(new TimeInterval(lowerLimit),new TimeInterval(upperLimit),ti,paramName).getMilliseconds();
            // Zero is still accepted when the lower limit allows it. With a lower limit of "1s"
            // this test can never fire, because 1..99 ms already fails the range check.
            if ((ms > 0) && (ms < 100)) {
                throw new IllegalArgumentException(paramName+" value \""+timeInterval+"\" falls in the range of 1..99 milliseconds, which is not allowed");
            }
            return ti;
    }
    
    // Not implemented yet: validates the arguments and publishes them to the web status, then throws.
    public String autoCastSchedule(
            String schedule,
            double payOutDepth,
            String sleepAtDepth,
            double payInDepth
     ) throws UnsupportedOperationException {
        String methodName = "autoCastSchedule";
        // Runs before the log line, so calls on a stopped or unreachable device are not logged.
        verifyStartedAndAccessible(methodName);

        inform(new Object[]{methodName,methodName
            +" schedule="+schedule
            +" payOutDepth="+payOutDepth
            +" sleepAtDepth="+sleepAtDepth
            +" payInDepth="+payInDepth
        });                

        // Only null is rejected and surrounding spaces are removed. The content of the schedule is
        // not checked.
        schedule = Val.notNull(schedule, "scheudle cannot be null").trim();
        // The sleep at depth must lie between 1 second and 1 day.
        TimeInterval sleepAtDepthInterval = getTimeInterval(sleepAtDepth,"sleepAtDepth","1s","1d");
        notifyWebStatus(
           winchWebStatus.set(WinchWebStatus.Setting.cmdArg_acsSchedule,schedule),
           winchWebStatus.set(WinchWebStatus.Setting.cmdArg_acsPayOutDepth,payOutDepth),
           winchWebStatus.set(WinchWebStatus.Setting.cmdArg_acsSleepAtDepth,sleepAtDepthInterval.toString()),
           winchWebStatus.set(WinchWebStatus.Setting.cmdArg_acsPayInDepth,payInDepth)
        );
        // Always reached, so this method never returns normally. Clients still see the published
        // arguments.
        throw new UnsupportedOperationException(methodName+" is not implemented  yet");         
    }
    
    
    //////////////////////////////
    //// Auto Pay-In if IDLE  ////
    //////////////////////////////
    
    // Not implemented yet: validates the idle timeout and publishes it to the web status, then throws.
    public String autoPayIn(String idleTimeout) throws UnsupportedOperationException {
       String methodName = "autoPayIn";
       // The null check comes before verifyStartedAndAccessible, so a null timeout is reported as
       // IllegalArgumentException whatever the device state.
       try {
            Val.notNull(idleTimeout, "Idle Timeout cannot be null");
        } catch (NullPointerException ex) {
            throw new IllegalArgumentException("ERROR: Auto Pay-In did not execute: Idle Timeout was empty.");
        }

       verifyStartedAndAccessible(methodName);
       inform(new Object[]{methodName,methodName+" idleTimeout="+idleTimeout.trim()});
       TimeInterval idleTimeoutInterval;
       try {
            // The idle timeout must lie between 1 minute and 1 day. The message from
            // getTimeInterval is kept behind the auto pay-in prefix.
            idleTimeoutInterval = getTimeInterval(idleTimeout,"idleTimeout","1m","1d");
       } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("ERROR: Auto pay-in did not execute: "+ex.getMessage());
       }
       notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.cmdArg_apiIdleTimeout,idleTimeoutInterval.toString()));
       // Always reached once the timeout has been validated and published.
       throw new UnsupportedOperationException(methodName+" is not implemented  yet");
    }
   
    //////////////////////////////////
    //// Clear Auto Pay-In if IDLE ///
    //////////////////////////////////
    
    // Not implemented yet: publishes a zero idle timeout to the web status, then throws.
    public String disableAutoPayIn() throws UnsupportedOperationException {
       String methodName = "disableAutoPayIn";
       verifyStartedAndAccessible(methodName);
       inform(new Object[]{methodName,methodName+"()"});
       // "0" is written as the idle timeout shown to clients.
       notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.cmdArg_apiIdleTimeout,"0"));
       // Always reached.
       throw new UnsupportedOperationException(methodName+" is not implemented  yet"); 
    }

    /////////////////////////////
    //// Go To Estimated DEPTH //
    /////////////////////////////
   
    /**
     * 
     * @param depth estimated depth in meters as measured from the surface.
     */
    @UsedByPilots(
            label="Go To Estimated Depth (From Surface)",
            tooltip="Pay in or out cable to the given meters as measured from the float of the Wave Glider (or ocean surface). " +
                    "As the cable is payed out, the sinker will fall at its own pace." +
                    " Obeys minimum and maximum working depths. The estimated depth" +
                    " is based on the amount of cable payed out, umbilical length, and other factors." +
                    " If the sinker is on, it will provide estimated depth (meters) from pressure.",
            paramLabels={"Estimated Depth (meters) (From Surface)"},
            expert=false)
    public String goToDepth(double depth) throws IllegalArgumentException, InterruptedException, WinchException {
        String methodName = "goToDepth";
        // Published before start_goToDepth validates, so an out-of-range depth still appears in
        // the web status. goToAbsPos writes the same setting, so it shows whichever target was
        // requested last.
        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.cmdArg_gttpDepth,depth));
        // No requester, and throwIfBusy false, for calls made without a web client.
        Command command = start_goToDepth(
                depth,
                null,
                false);
        // Blocks the calling thread until the command finishes. The cast expects the command to
        // complete with PollingData.
        PollingData result = (PollingData) command.awaitCompletion();
        inform(new Object[]{methodName+": "+result});
        return result.toString();
    }
    
    public Command start_goToDepth(
            double depth, // as measured from surface
            WebSocket requester,
            boolean throwIfBusy)
            throws IllegalArgumentException, WinchException {
        String methodName = "start_goToAbsPos";
        inform(new Object[]{methodName,methodName
            +" depth="+depth
            +" requester="+requester
            +" throwIfBusy="+throwIfBusy
        });
        // Depth limits are checked before access is verified, so an out-of-range depth is reported
        // even when the winch is not started.
        testIfDepthIsBetweenMinAndMaxWorkingLengths(depth);
        AMPSAccess access = verifyStartedAndAccessible( methodName);  
        // The same command class serves goToAbsPos. The flag here selects depth measured from the
        // surface instead of cable length from the winch.
        Command command = new PausingGoToPosCommand(
                depth,
                true, //getDepthFromSurface
                "goToDepth",
                this,
                access,
                api,
                requester);
        // start the command in the background
        return commandExecutor.startCommand(command, throwIfBusy);
    }

    /////////////////////////////
    //// Go To Cable Length /////
    /////////////////////////////
   
    /**
     * 
     * @param length cable length in meters from the winch, from the previously calibrated zero position.
     */
    @UsedByPilots(
            label="Pay In Or Out By Cable Length From Winch",
            tooltip="Pay in or out to specified winch cable length. NOTE: This length is directly from the bottom of the Winch and" +
                    " doesn't include the Wave Glider's umbilical length or other factors.",
            paramLabels={"Cable Length (m) (From Winch)"},
            expert=true)
    public String goToAbsPos(double length) throws IllegalArgumentException, InterruptedException, WinchException {
        String methodName = "goToAbsPos";
        // Shares the cmdArg_gttpDepth setting with goToDepth, though this value is a cable length
        // from the winch.
        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.cmdArg_gttpDepth,length));
        Command command = start_goToAbsPos(
                length,
                null,
                false);
        PollingData result = (PollingData) command.awaitCompletion();
        inform(new Object[]{methodName+": "+result});
        return result.toString();

    }
    
    public Command start_goToAbsPos(
            double length, // as measured by the winch
            WebSocket requester,
            boolean throwIfBusy)
            throws IllegalArgumentException, WinchException {
        String methodName = "start_goToAbsPos";
        inform(new Object[]{methodName,methodName
            +" length="+length
            +" requester="+requester
            +" throwIfBusy="+throwIfBusy
        });
        // This check uses the loaded model's limits directly, so it throws WinchException when no
        // model is set.
        testIfCableLengthIsBetweenMinAndMaxWorkingLengths(length); // does the cable length meet limits
        AMPSAccess access = verifyStartedAndAccessible(methodName );  
        Command command = new PausingGoToPosCommand(
                length,
                false, //getDepthFromSurface
                "goToTargetPosition",
                this,
                access,
                api,
                requester);
        // start the command in the background
         return commandExecutor.startCommand(command,throwIfBusy);
    }
 
    /**
     * Goes all the way in to what the Winch recognizes as 0 (DISTANCE)
     */
    @UsedByPilots(
            label="Pay In To Home",
            tooltip="Pay in to home will nominally pay in the entire cable to be at the minimum estimated depth (from surface). The Winch will pay in the cable until it reaches" +
                    " the zero position, which may be above the minimum working depth. Note, this may not get exactly to the zero position," +
                    " however this is expected within a configurable tolerance of undershooting.", expert=false)
    public PollingData goHome() throws Throwable {
        String methodName = "goHome";
        Command command = start_goHome(null, false);
        PollingData result = (PollingData) command.awaitCompletion();
        inform(new Object[]{methodName+": "+result});
        return result;
    }
    
    public Command start_goHome(
            WebSocket requester,
            boolean throwIfBusy)
            throws WinchException {
        String methodName = "start_goHome";
        inform(new Object[]{methodName,methodName
            +" requester="+requester
            +" throwIfBusy="+throwIfBusy
        });
        AMPSAccess access = verifyStartedAndAccessible( methodName );  
        // fails if no model has been loaded
        WinchModelConfig model = Optional.ofNullable(winchModel.get())
                    .orElseThrow(() -> new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN,"Model has not been constructed"));   
        // GoHomeCommand receives only motionTimeout, while the other commands here also take
        // shortTimeout.
        Command command = new GoHomeCommand(
                motionTimeout.get(),
                "goHome",
                this,
                access,
                api,
                requester);
        // start the command in the background
         return commandExecutor.startCommand(command,throwIfBusy);     
    }

    /////////////////////////////////
    //// Pay In To Stop / Zero  /////
    /////////////////////////////////

    @UsedByPilots(
            label="Pay In to Stop",
            tooltip="NOTE: Better to use Pay In To Home while in water. The motor will pay in until the stopper reaches the Winch level winder and stops moving." +
                    " If the motor is unable to pay in, e.g. the Sinker is caught on a fishing line, then this command will fail," +
                    " just the same as any other command that pays in the cable.",
            expert=true)
    public PollingData payInToStop() throws WinchException, InterruptedException {
        String methodName = "payInToStop";
        // false pays in only. payInToStopAndZeroCount passes true to zero the count in the same
        // command.
        Command command = start_payInToStop(false, null, false);
        PollingData result = (PollingData) command.awaitCompletion();
        inform(new Object[]{"payInToStop: "+result});
        return result;
    }

    @UsedByPilots(
            label="Zero Count Calibration",
            tooltip="WARNING: Only do this on land as part of pre-launch calibration procedure. NOTE: Will throw an error when the vehicle thinks it is in the water." +
                    " Use in conjunction with the command Pay In To Stop only. During a pre-launch, when the stopper is at the Winch level winder," +
                    " then it is required to calibrate the PDC Winch and tell it this is the 'zero' position, aka the Home position.",
            expert=true)
    public PollingData zeroCount() throws WinchException, InterruptedException {
        String methodName = "zeroCount";
        Command command = start_zeroCount(null, false);
        PollingData result = (PollingData) command.awaitCompletion();
        inform(new Object[]{"zeroCount: "+result});
        return result;
    }

    public PollingData payInToStopAndZeroCount() throws WinchException, InterruptedException {
        String methodName = "payInToStopAndZeroCount";
        // Zeroing is requested through PayInToStopCommand here, not through start_zeroCount.
        Command command = start_payInToStop(true, null, false);
        PollingData result = (PollingData) command.awaitCompletion();
        inform(new Object[]{"payInToStopAndZeroCount: "+result});
        return result;
    }

    // Zeroes the count without refusing when the vehicle is in the water.
    public PollingData zeroCountWithoutInWaterCheck() throws WinchException, InterruptedException {
        String methodName = "zeroCountWithoutInWaterCheck";
        AMPSAccess access = verifyStartedAndAccessible("zeroCountWithoutInWaterCheck");
        // Built and started directly rather than through start_zeroCount, so the in-water refusal
        // there does not apply.
        Command command = new ZeroCountCommand(
                motionTimeout.get(),
                shortTimeout.get(),
                "zeroCount",
                this,
                access,
                api,
                null);
        command = commandExecutor.startCommand(command, false);
        PollingData result = (PollingData) command.awaitCompletion();
        inform(new Object[]{"zeroCountWithoutInWaterCheck: "+result});
        return result;
    }

    public Command start_payInToStop(
            boolean zeroCount,
            WebSocket requester,
            boolean throwIfBusy)
            throws WinchException {
        String methodName = "start_payInToStop";
        inform(new Object[]{"start_payInToStop","start_payInToStop"
            +" requester="+requester
            +" throwIfBusy="+throwIfBusy
        });
        AMPSAccess access = verifyStartedAndAccessible("start_payInToStop");
        Command command = new PayInToStopCommand(
                zeroCount,
                motionTimeout.get(),
                shortTimeout.get(),
                "payInToStop",
                this,
                access,
                api,
                requester);
        return commandExecutor.startCommand(command,throwIfBusy);
    }

    private Command start_zeroCount(
            WebSocket requester,
            boolean throwIfBusy)
            throws WinchException {
        String methodName = "start_zeroCount";
        inform(new Object[]{"start_zeroCount","start_zeroCount"
            +" requester="+requester
            +" throwIfBusy="+throwIfBusy
        });
        // The in-water refusal comes before verifyStartedAndAccessible, so it does not depend on
        // winch access.
        if (inWaterMonitor.isInWater()) {
            throw new WinchException(WinchException.Subtype.IN_WATER_THIS_COMMAND_IS_FORBIDDEN,"In Water: Refusing to zero the count");
        }
        AMPSAccess access = verifyStartedAndAccessible("start_zeroCount");
        Command command = new ZeroCountCommand(
                motionTimeout.get(),
                shortTimeout.get(),
                "zeroCount",
                this,
                access,
                api,
                requester);
        return commandExecutor.startCommand(command,throwIfBusy);
    }

    private Command start_LoadMCCode(
            WebSocket requester,
            boolean throwIfBusy)
            throws WinchException {
        String methodName = "start_LoadMCCode";
        inform(new Object[]{methodName,methodName
            +" requester="+requester
            +" throwIfBusy="+throwIfBusy
        });
        AMPSAccess access = verifyStartedAndAccessible(methodName);
        Command command = new LoadTsmcFirmwareCommand(
                motionTimeout.get(),
                shortTimeout.get(),
                "loadTsmcCode",
                this,
                access,
                api,
                requester);
        return commandExecutor.startCommand(command,throwIfBusy);
    }

    /////////////////////////////////
    //// Settings               /////
    /////////////////////////////////

    public String requireDepthSensor(boolean depthSensorRequired) {
        String methodName = "requireDepthSensor";
        // Only requires the device to be started. The winch connection does not have to be
        // accessible.
        verifyStarted(methodName);
        inform(new Object[]{methodName,methodName+" depthSensorRequired="+depthSensorRequired});
        this.depthSensorRequired.set(depthSensorRequired);
        // The setting is stored even when nothing else reads it yet. The result reports the stored
        // object, not the argument.
        String result = "depth sensor required = "+this.depthSensorRequired;
        return result;
    }

    public boolean getDepthSensorRequired() {
        String methodName = "getDepthSensorRequired";
        verifyStarted(methodName);
        return depthSensorRequired.get();
    }

    /**
     * No started check, so this setting can be changed in any device state.
     */
    public String autoPowerOnThinLine(boolean autoPowerOn) {
        String methodName = "autoPowerOnThinLine";
        inform(new Object[]{methodName,methodName+" autoPowerOn="+autoPowerOn});
        autoPowerOnThinLine.set(autoPowerOn);
        String result = "Auto Power On Thin Line = "+autoPowerOnThinLine;
        return result;
    }

    public String getThinLineStateAndAutoPowerOn() {
        // Reports the two stored flags only and never queries the hardware.
        return "Thin line is "+(thinLinePowerState.get().booleanValue() ? "ON" : "OFF")+" and will "
                +(autoPowerOnThinLine.get().booleanValue() ? "" : "not")
                +" autostart during Winch power on";
    }


   ////////////////////////////////////////////////////////////////////////////////////
   /////// Power State  Change ////////////////////////////////////////////////////////
   ////////////////////////////////////////////////////////////////////////////////////

   @UsedByPilots(
           label = "Power On Thin Line",
           tooltip = "Power on the Winch Thin Line and Modem",
           expert = false)
   public String powerOnThinLine() throws WinchException {
      String methodName = "powerOnThinLine";
      // if verification for calling power on fails, it throws an exception
         verifyStartedAndAccessible(methodName);

      // When the line is already on, no module enumeration or tickler restart takes place.
      if (thinLinePowerState.get().booleanValue()) {
            return "Thin Line was already on";
      }
       // Set before enumerateModules and before the tickler is scheduled.
       enableThinlinePowerPort = true;
       ampsAccess.get().enumerateModules();
       // stop a running tickler before scheduling a fresh one
       if (ticklerSinkerFuture != null) {
           // The flag is raised before cancel so that a tickler which checks it stops even if it
           // does not respond to interruption.
           ticklerSinkerFutureInterrupt = true;
           ticklerSinkerFuture.cancel(true);
           while (! ticklerSinkerFuture.isDone()) {
              inform(new Object[] {"Waiting for the currently executing PDC Sinker Tickler to complete before starting a fresh PDC Sinker tickler: cancelled?->"+ticklerSinkerFuture.isCancelled()+" done?->"+ticklerSinkerFuture.isDone()});
              sleep(1000);
           }
           
       }
       // Cleared before scheduling, otherwise the new tickler would see the stop request meant for
       // the old one.
       ticklerSinkerFutureInterrupt = false;
       // Delay 0 runs the tickler as soon as an executor thread is free. Keeping the future lets
       // the next power-on cancel it.
       ticklerSinkerFuture = executor.schedule(ticklerSinker,0,TimeUnit.MILLISECONDS);
       // enableThinlinePowerPort is always true at this point.
       return "Powering on thin line power port, enableThinlinePowerPort="+ Boolean.toString(enableThinlinePowerPort);
   }
}
