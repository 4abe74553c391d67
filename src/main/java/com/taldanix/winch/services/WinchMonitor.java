/*
 * Watches a winch device on a fixed period and reports leak, ground-fault and status findings
 * through the winch's log and alarm reporter. start registers for device creation, and
 * deviceCreated keeps the first WinchDevice as the parent and takes its command API and disk log
 * from it. winchWasTurnedOn and winchWasTurnedOff gate each cycle, and turning on also resets the
 * leak counters and one-shot flags. Each executeOnce cycle merges the parent's register cache into
 * winchConfigCache and logs status. It then checks leaks on the PDC winch and, only while
 * thin-line power is on, checks the sinker's leaks, ground fault and pressure.
 */
package com.taldanix.winch.services;

import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.services.LocationService;
import com.taldanix.regulus.services.PeriodicService;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.regulus.services.VehicleAlarmReporter;
import com.taldanix.util.Dependency;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSPorts.WinchDeviceIndentifiers;
import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000.PressAndTempLocation;
import com.taldanix.winch.amps.ThinLine_Ground_Fault_Detection_0x6012_0000;
import com.taldanix.winch.amps.WaterDetect_0x6009_0000;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.javatuples.Pair;

public class WinchMonitor extends PeriodicService implements DeviceManager.DeviceCreationListener {
	
	/**
	 * Supplies device-creation events; the listener is added in start and removed once a
	 * WinchDevice arrives or when a cycle finds no parent.
	 */
	@Dependency
    @StartWhen(ServiceState.Running)
	private DeviceManager deviceManager;
	
	@Dependency
	@StartWhen(ServiceState.Initialized)
	LocationService location;
	
	@Dependency
	@StartWhen(ServiceState.Initialized)
	TimeService timeService;
	
	@Dependency
	@StartWhen(ServiceState.Initialized)
	VehicleAlarmReporter alarmReporter;
	
	
	//TODO: need to create Winch Alarms
	public static final String alarmName = "Winch";
	
	/**
	 * Accumulated register values: replaced by updateWith, or built from or merged with the
	 * parent's cache each cycle; cycles do nothing beyond logging while it lacks a
	 * CONTROL_OR_STATUS reading.
	 */
	private RegCache winchConfigCache;
	private CommandAPI api;

	private WinchDevice parent;
	private LogToDisk winchLog;
	
	/**
	 * Volatile because executeOnce reads it without the lock that the synchronized turn-on and
	 * turn-off methods hold.
	 */
	private volatile boolean winchOn = false;
	
	private final String name = "Winch Monitor";
	/**
	 * 2*60 = 120 seconds, converted to 120000 ms both for setPeriod and for getDefaultPeriod.
	 */
	private final long defaultPeriodSeconds = 2*60;
	
	/**
	 * Last leak flag per location paired with its device; cleared on each turn-on so the next
	 * reading is compared against "no leak".
	 */
	private final Map<WinchDeviceIndentifiers, Pair<Boolean, WaterDetect_0x6009_0000>> leakDetectionStatus = new HashMap<>();
	/**
	 * Only locations seeded in the constructor can be handled, since HandleLeakDetection unboxes
	 * get(location) directly.
	 */
	private final Map<WinchDeviceIndentifiers, Integer> leakDetectionConsecutiveCounts = new HashMap<>();//helps only report when the leak is continous
	
	private final Map<String, Integer> statusMap = new HashMap<>();
	
	
	/* Resets all of the instance variables */
	public WinchMonitor() {
		super();
		this.parent = null;
		this.winchLog = null;
		this.winchConfigCache = null;
		this.api = null;
		
		//start both Winch devices at 0
		this.leakDetectionConsecutiveCounts.put(WinchDeviceIndentifiers.PDCSinker, 0);
		this.leakDetectionConsecutiveCounts.put(WinchDeviceIndentifiers.PDCWinch, 0);
	}
	
	/* Gets ready for a monitoring cycle
	 * Registers for Winch Device creation and sets the monitoring period.
	 * Must call "winchWasTurnedOn" before the monitor will do anything
	 * 
	 * @see com.taldanix.regulus.services.Service#start()
	 */
	@Override
	public ServiceState start() {
		// Registering before super.start lets deviceCreated set parent before cycles need it.
		deviceManager.addDeviceCreationListener(this);
		setPeriod(new TimeInterval(TimeUnit.SECONDS.toMillis(defaultPeriodSeconds)));
		return super.start();
	}
	
	/** Updates the winchConfigCache register with the latest register values
	 * 
	 * @param cache
	 */
	public synchronized void updateWith(RegCache cache) {
		if(cache != null) {
			note("updateWith RegCache " + cache);
			// Replaces the whole reference; later cycles merge the parent's fields into this
			// object.
			this.winchConfigCache = cache;
		} else { note("updateWith RegCache was null"); }
	}
	
	/** Updates the monitor to be aware that the winch was turned on */
	public synchronized void winchWasTurnedOn() {
		
		// Clears the leak counts, last readings and one-shot flags so each on cycle can report leaks
		// and a ground fault again.
		leakDetectionStatus.clear();
		// Zeroes only the seeded locations, as the key set is fixed by the constructor.
		for(WinchDeviceIndentifiers loc : leakDetectionConsecutiveCounts.keySet()) {
			this.leakDetectionConsecutiveCounts.put(loc, 0);
		}
		
		this.winchOn = true;
		sentConsecutiveLeaks = false;
		// The field starts true, so no ground-fault alarm can fire until the first turn-on sets
		// this to false.
		groundFaultDetectedFirstTime = false;
	}
	
	/** Updates the monitor to be aware that the winch was turned off */
	public synchronized void winchWasTurnedOff() {
		this.winchOn = false;
	}
	
	/**
	 * Logs drum-slip and brake-release flags; a null winchConfigCache surfaces here as a caught
	 * NullPointerException instead of aborting the cycle.
	 */
	private void CheckPositions(WinchStatus winchStatus) {
		try{
			boolean driveSlip = winchStatus.isDrumSlipping(); 
			boolean brakeRelease = winchStatus.isBrakeReleased();
			note("drumSlip=" + driveSlip + " and brakeRelease=" + brakeRelease);
			
			winchConfigCache.get(WinchPortField.DRUM_POS);
			
			
		}catch(NullPointerException ex) {
			warn("warning: null pointer exception: " + ex.toString());
		}
	}
	
	public boolean startExecutionUponServiceStart() { return true; }
	
	/**
	 * One flag for both locations: once either reaches the consecutive threshold, neither sends
	 * that message again until the next turn-on.
	 */
	private boolean sentConsecutiveLeaks = false;
	private final int consecutiveLeakRequirement = 10;
	/** Checks a WaterDetect device monitored by the winch for leaks.
	 * 
	 * '''Note: Remember to add each WaterDetect device to the Leak Detection constructor.'''
	 */
	private void HandleLeakDetection(WinchDeviceIndentifiers location, WaterDetect_0x6009_0000 WD) {
		try {
			// value0 is the leak flag, value1 descriptive text appended to reports.
			Pair<Boolean, String> out = WD.CheckForLeaks();
			Pair<Boolean, WaterDetect_0x6009_0000> old; 
			Pair<Boolean, WaterDetect_0x6009_0000> checkThis = new Pair<Boolean, WaterDetect_0x6009_0000>(out.getValue0(), WD);
			
			// With no prior reading, the previous state counts as no leak, so a leak on the first
			// check can raise the alarm.
			if(!leakDetectionStatus.containsKey(location)) { old = new Pair<Boolean, WaterDetect_0x6009_0000>(false, WD); }
			else { old = leakDetectionStatus.get(location); }
			
			leakDetectionStatus.put(location, checkThis);
			
			
			// Alarm fires on a no-leak to leak change only while the count is 0; with count 2, a
			// false-to-true change instead falls to the decrement branch below.
			if(old.getValue0() == false && out.getValue0() == true && leakDetectionConsecutiveCounts.get(location) == 0) {
				String report = location.name() + " leak detected for the first time. " + out.getValue1();
				warn(report);
				winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, report);
				winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, location.name() + "'s leak detection: " + WD.GetAllInfo());
			} else if(old.getValue0() == true && out.getValue0() == true) {
				// Each leak reading that follows a leak reading adds one, e.g. ten such pairs take
				// the count from 0 to 10.
				leakDetectionConsecutiveCounts.put(location, leakDetectionConsecutiveCounts.get(location)+1);
				
				// Uses == so the message is tied to reaching exactly 10; counts past it do not
				// retrigger.
				if(!sentConsecutiveLeaks && leakDetectionConsecutiveCounts.get(location) == consecutiveLeakRequirement) {
					String msg = location.name() + " has had " + consecutiveLeakRequirement + " consecutive leak reports. This is an informational"
							+ " message and it indicates that the device is definitely leaking or the sensor is broken. " + out.getValue1();
					warn(msg);
					winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, msg);
					winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, location.name() + "'s leak detection: " + WD.GetAllInfo());
					sentConsecutiveLeaks = true;
				} 
			} else if(Objects.equals(old.getValue0(), out.getValue0()) == false && leakDetectionConsecutiveCounts.get(location) > 0) {
				// Any change of state with a positive count lowers it by one, e.g. 3 becomes 2
				// when a leak clears.
				leakDetectionConsecutiveCounts.put(location, leakDetectionConsecutiveCounts.get(location)-1);
			}
			
		} catch (WinchException ex) {
			note("Couldn't get leak detection status for " + location.toString() + " Winch Exception: " + ex);
		}
	}
	
	
	private boolean groundFaultDetectedFirstTime = true;
	/** Checks the Thin Line Ground Fault and reports if it has detected a problem.
	 * 
	 * @param TLGF The TL Ground Fault device to check.
	 */
	private void HandleGroundFaultDetection(ThinLine_Ground_Fault_Detection_0x6012_0000 TLGF) {
		try {
			
			// Raises the alarm and event once per on cycle; later detections are only noted.
			if(!groundFaultDetectedFirstTime) {
				if(TLGF.IsGroundFaultDetected()) {
					groundFaultDetectedFirstTime = true;
					warn(TLGF.GetAllInfo());
					winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, "Winch detected a thin line ground fault from the sinker sensor. This could mean damage "
							+ "has caused a short between the powered cable and water");
					winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "Winch Thin Line Ground Fault: " + TLGF.GetAllInfo());
				} 
			} else {
				if(TLGF.IsGroundFaultDetected()) {
					note("Thin Line Ground Fault Detected: " + TLGF.GetAllInfo());
				}
			}
			
		} catch (WinchException ex) {
			note("Couldn't get ground fault detection status: " + ex.toString());
		}
		
	}
	
	@Override
	protected void executeOnce() throws Exception {
		long lastThrowable = 0;
		// With no winch device received yet, the monitor unregisters, stops and undeploys itself,
		// then throws to end the cycle.
		if(parent == null) {
			warn("Parent is " + (parent == null ? "null" : "dead") + ". Exiting WinchMonitor");
			deviceManager.removeDeviceCreationListener(this);
			stopExecution();
			undeploy();
			throw new NullPointerException("Winch Monitor: parent is null. Need to exit");
		}
		if(!winchOn) {
			note("winch is off, nothing to monitor");
			return;
		}
		
		// The parent's cache may be null; then winchConfigCache keeps whatever it already holds.
		RegCache localRegCache = parent.getRegCache();
		
		inform("winch monitor running periodic event");
		note("localRegCache control or status " + ((localRegCache != null)?(localRegCache.get(WinchPortField.CONTROL_OR_STATUS)):"Null") + " and winchConfigCache " + ((winchConfigCache != null)?(winchConfigCache.get(WinchPortField.CONTROL_OR_STATUS)):"Null") + " and parent.getRegCache() " + ((parent.getRegCache() != null)?(parent.getRegCache().get(WinchPortField.CONTROL_OR_STATUS)):"Null"));
		
		// First cycle with parent data builds the config cache from it; later cycles merge new
		// fields into it.
		if (winchConfigCache == null && localRegCache != null) {
			winchConfigCache = new RegCache(localRegCache);
			inform("winch monitor updating winch config cache for the first time");
		} else if (winchConfigCache != null && localRegCache != null) {
			winchConfigCache.mergeFields(localRegCache);
			note("winch monitor merging the config cache");
		}
		
		// Without a CONTROL_OR_STATUS reading there is nothing to decode, so the cycle ends here.
		if(winchConfigCache == null || winchConfigCache.get(WinchPortField.CONTROL_OR_STATUS) == null) {
			note("winch config not set (still null)");
			return;
		} else {
			try{
				//Reports winch status
				RegCache.Reading reading;
				if ((reading = winchConfigCache.get(WinchPortField.CONTROL_OR_STATUS)) != null) {
					WinchStatus winchStatus = new WinchStatus(reading.value, reading.readingTime);

					//This will check if the drum slipped or brake released
					CheckPositions(winchStatus);
				}

				//Reports register cache contents
				inform("Winch Register Cache-> Control or Status: " + winchConfigCache.get(WinchPortField.CONTROL_OR_STATUS).toString(true));
				inform("Winch Register Cache: " + winchConfigCache.toString(true));
				
				// Reports PDC Winch water detect and pressure and temp status
				inform("Winch PDC status");
				inform("Winch PDC internal Pressure and Temperature status: " + this.parent.GetPressureAndTemperatureStatus(false, false, PressAndTempLocation.PDCWinchInternal));
				inform("Water Detect " + this.parent.GetWaterDetectStatus(false, WinchDeviceIndentifiers.PDCWinch));
				WaterDetect_0x6009_0000 pdcWinchWD = this.parent.GetWaterDetect(WinchDeviceIndentifiers.PDCWinch);
				// Called every cycle so the consecutive counters advance once per period.
				HandleLeakDetection(WinchDeviceIndentifiers.PDCWinch, pdcWinchWD);
				
				inform("Winch Thin Line Power and Communication status");
				inform("Winch Thin Line Power: " + this.parent.GetWinchThinLinePowerStatus(true, WinchDeviceIndentifiers.ThinLinePowerComs));
				inform("Winch Modem HW: " + this.parent.GetWinchModemHwStatus(false, WinchDeviceIndentifiers.ThinLinePowerComs));
				//Reports PDC Sinker water detect and pressure and temp status if the thin line is on
				if (api.getThinLinePowerState()) {
					// Sinker readings come over the thin line, so they are gathered only while its
					// power state reads on.
					inform("Winch Sinker PDC status: Thin line is on");
					inform("Sinker PDC High Sensitivity Pressure and Temperature status: " + this.parent.GetPressureAndTemperatureStatus(false, false, PressAndTempLocation.PDCSinkerHighSensitivity));
					inform("Sinker Modem Aggregator Status: " + this.parent.GetSinkerModemAggregatorStatus());
					// Each sinker check has its own catch so a missing port skips only that check.
					try {
						WaterDetect_0x6009_0000 pdcSinkerWD = this.parent.GetWaterDetect(WinchDeviceIndentifiers.PDCSinker);
						HandleLeakDetection(WinchDeviceIndentifiers.PDCSinker, pdcSinkerWD);
					} catch (WinchException ex) { inform("Unable to find the PDC Sinker Water Leak Detection port"); }
					try {
						HandleGroundFaultDetection(this.parent.GetThinLineGroundFault(WinchDeviceIndentifiers.PDCSinker));
					} catch (WinchException ex) { inform("Unable to find the PDC Sinker Thin Line Ground Fault port"); }
					try {
						inform("Sinker PDC External Pressure and Temperature status: " + this.parent.GetPressureAndTemperatureStatus(false, false, PressAndTempLocation.PDCSinkerExternal));
						double[] externalPressTemp = this.parent.GetPressureDepthAndTemp();
						// The code labels index 0 as depth in metres, 1 as Celsius, 2 as kPa and 3
						// as decibars.
						inform("Sinker PDC External Pressure and Temperature: " + PressureToDepth.stringOfPressureDepth(externalPressTemp[0]) + "m " + WinchModelConfig.forceTo10ths(externalPressTemp[1]) + "C " + WinchModelConfig.forceTo10ths(externalPressTemp[2]) + "kPa " + WinchModelConfig.forceTo10ths(externalPressTemp[3]) + "Decibars");
					} catch (WinchException ex) { inform("Unable to find the PDC Sinker External Pressure and Temperature port"); }
				} else {inform("Winch thin line is off");}
				
			} catch (Throwable t) {
				// The throwable is logged and not rethrown, so executeOnce returns normally and
				// later cycles still run.
				long currentTime = System.nanoTime();
				if((currentTime - lastThrowable) > 0) {
					warn("unknown throwable caught in monitor thread: " + t.toString());
					t.printStackTrace();
				}
			}
		}
		
		
	}

	@Override
	public long getDefaultPeriod() {
		return TimeUnit.SECONDS.toMillis(defaultPeriodSeconds);
	}
	
	@Override
	public void deviceCreated(Device d) {
		if(d instanceof WinchDevice) {
			// The listener is removed right after, so only the first WinchDevice becomes the
			// parent.
			this.parent = (WinchDevice)d;
			deviceManager.removeDeviceCreationListener(this);
			inform("received Winch Device and ready to start monitoring.");
			
			// api and winchLog come from the parent here; cycles and leak or fault reports rely on
			// both being set.
			this.api = this.parent.GetCommandAPI();
			this.winchLog = this.api.getLogToDisk();
		}
	}
}
