package com.taldanix.winch.services;

import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import org.java_websocket.WebSocket;

/**
 * Services that commands call through for winch settings, cached winch state, logging and
 * notifications; CommandExecutor and the command classes each hold one.
 */
public interface CommandAPI
{
    /** get power down timeout */
    public TimeInterval getAutoPowerOffTimeout();

    /** access the latest depth update */
    public ObservableObject<DepthUpdate> getDepthLastUpdate();

    /** get the move timeout */
    public TimeInterval getMotionTimeout();

    /** get undershoot tolerance */
    public int getUndershootTolerance();

    /** get overshoot tolerance */
    public int getOvershootTolerance();

    /**
     * Shorter of the timeouts offered here; the unit is carried by TimeInterval.
     */
    public TimeInterval getShortTimeout();

    /**
     * Umbilical length, in meters as the name states.
     */
    public double getUmbilicalLengthMeters();

    /**
     * Offset value that callers get as a plain double; its unit is not fixed by this interface.
     */
    public double getStaticOffset();
    
    /** get segment length meters */
    public double getSegmentLengthM(AMPSAccess amps, WinchModelConfig wmc) throws WinchException;

    /**
     * Upper length limit in meters; may read through AMPS, so it can fail with WinchException.
     */
    public double getMaxLengthM(AMPSAccess amps, WinchModelConfig wmc) throws WinchException;

    /**
     * Lower length limit in meters; may read through AMPS, so it can fail with WinchException.
     */
    public double getMinLengthM(AMPSAccess amps, WinchModelConfig wmc) throws WinchException;

    /**
     * Maps a cable length in meters to an estimated depth below the surface.
     */
    public double convertMetersOfCableToEstimatedDepthFromSurface(double metersOfCable);

    /** access the last polling data object */
    public WinchDevice.PollingData getLastPollingData();

    /** get cached model config */
    public WinchModelConfig getModel();
    
    /**
     * Builds polling data from the given status and hardware bits, unlike getLastPollingData,
     * which returns the stored object.
     */
    public WinchDevice.PollingData getPollingData(AMPSAccess amps, WinchStatus status, TSMCHwBits hw) throws WinchException;
    
    /** get polling interval for the associated command queue */
    public TimeInterval getPollingInterval();

    /** get interval between segments, in seconds rather than milliseconds */
    public int getInterSegmentWaitSec(AMPSAccess amps, WinchModelConfig wmc) throws WinchException;

    /** get the update rate of Winch unit feedback, in seconds */
    public int getMCUpdateRateSec();

    /** get the cached drum pos or do an update from Winch via Amps */
    public int getLastDrumPos(AMPSAccess amps) throws WinchException;

    /** if true, the winch should require a depth sensor */
    public boolean isDepthSensorRequired();

    /**
     * Sends the failure back over the websocket connection of the client that issued the command.
     */
    public void forwardExceptionToRequester(Throwable ex, WebSocket conn);

    /** get tolerance used when validating depth */
    public double getDepthTolerance();
    
    /**
     * Flag read by callers to decide whether to power on automatically for thin line use.
     */
    public boolean autoPowerOnThinLineEnabled();

    /**
     * Flag read by callers to decide whether to power on automatically for the sinker payload.
     */
    public boolean autoPowerOnSinkerPayloadEnabled();

    /**
     * announce the command that is currently executing
     *
     * @param commandDesc a short description of the command for display to user
     * @param control the control description
     */
    public void noteExecuting(String commandDesc, String control);

    /** report a Winch Event */
    public void announceEvent(String description);

    /** get the disk logger, which could be null, so make sure you check */
    public LogToDisk getLogToDisk();

    /** notify when an auto profile maneuver has finished */
    public void setAutoCastFinished();

    /** notify that an auto-profile maneuver is starting */
    public void setAutoCastStarting();

    /** start the auto power off callback */
    public void startAutoPowerOffCtrlCallback();

    /** when a command starts, stop the auto power off callback */
    public void stopAutoPowerOffCtrlCallback();

    /** get the current thinline power enable/disable state */
    public boolean getThinLinePowerState();

    /** start polling for Winch state */
    public void startPolling(long delay);
    
    /** stop polling for Winch state */
    public void stopPolling();

    /** process a polling data object */
    public void updatePollingData(WinchDevice.PollingData pollingData);

    /**
     * verify the service is still started; callers pass a control instance or description to help
     * identify the operation being interrupted
     */
    public void verifyStarted(String controlOrInfo);

    /** update Winch configuration, write the value and store it in cache */
    public void writeConfigAndUpdateCache(WinchPortField field, int value) throws WinchException;
    
    /** update Winch configuration through the cache */
    public void writeConfigThruCache(WinchPortField field, int value) throws WinchException;
}
