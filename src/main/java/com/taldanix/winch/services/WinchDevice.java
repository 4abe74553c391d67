package com.taldanix.winch.services;

import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.logging.Logger;
import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.ExpansionPortSwitchMatrixService;
import com.taldanix.regulus.services.InWaterMonitor;
import com.taldanix.regulus.services.LocationService;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.regulus.services.VehicleAlarmReporter;
import com.taldanix.util.Dependency;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.amps.AMPSAccessForWinch;
import com.taldanix.winch.amps.AMPSPorts;
import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000;
import com.taldanix.winch.amps.SerialConfiguration;
import com.taldanix.winch.web.WinchWSEndpoint;
import com.taldanix.winch.web.WinchWebStatus;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TransferQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Exposed to scripts as "winch" and serves the winch websocket operations. Every setting below is
 * an ObservableObject, and ranged ones are checked by RangeValidator against their min, max and
 * default.
 */
@WGDevice
@Scriptable("winch")
public class WinchDevice extends Device implements WinchWSEndpoint.ServerOperations {
	
	@Dependency @StartWhen(ServiceState.Running)  
	AMPSManager ampsManager;
	
	@Dependency @StartWhen(ServiceState.Running)   
	DeviceManager deviceManager;
	
	@Dependency ScheduledExecutorService executor;
	@Dependency VehicleAlarmReporter alarmReporter;
	
	public static final String alarmName = "Winch";
	
	@Dependency @StartWhen(ServiceState.Running)   
	WinchMonitor winchMonitor;
	
	@Dependency @StartWhen(ServiceState.Running)   
	LocationService location;
	@Dependency @StartWhen(ServiceState.Running)   
	TimeService time;
	
	@Dependency InWaterMonitor inWaterMonitor;
	@Dependency ExpansionPortSwitchMatrixService expSwitchService;
	
	private final AtomicBoolean executing = new AtomicBoolean(false);
	private LogToDisk winchLog;
	private LogToDisk polledDataLog;

	
	private final AtomicReference<AMPSAccess> ampsAccess = new AtomicReference<>();
	protected final AtomicReference<AMPSAccessForWinch> ampsAccessForWinch = new AtomicReference<>();
	protected final AtomicReference<WinchPort> sinkerModemAgg = new AtomicReference<>(); 
	protected final AtomicReference<WinchPort> sinkerPowerPort = new AtomicReference<>();
	/**
	 * Unbounded transfer queues, so hand-offs never fail for lack of capacity.
	 */
	protected TransferQueue<AMPSAccess> ampsAccessBQ = new LinkedTransferQueue<AMPSAccess>();
	protected TransferQueue<WinchPort> sinkerModemPortBQ = new LinkedTransferQueue<WinchPort>();
	protected TransferQueue<WinchPort> sinkerPowerPortBQ = new LinkedTransferQueue<WinchPort>();
	protected final AtomicReference<EnumMap<PressureAndTemperature_0x600A_0000.PressAndTempLocation, PressureAndTemperature_0x600A_0000>> PDCPressAndTemp = new AtomicReference<>();
    /**
     * Bounded at 20 pending commands. Once it is full, offer fails and put blocks until the
     * executor takes one.
     */
    private final BlockingQueue<Command> commandQueue = new LinkedBlockingQueue<Command>(20);
    private CommandExecutor commandExecutor;
    

    //WinchDevice configuration parameters
    private static final String xpPortNameDefault = "T1";
    /**
     * The validator is given the "T1" default.
     */
    private ObservableObject<String> xpPortName = new ObservableObject<>(xpPortNameDefault, new BlankValidator("xpPortName", xpPortNameDefault, this));
    
    private static final boolean autoPowerOffEnableDefault = true;
    /**
     * This setting is static, so unlike the others it is shared by every WinchDevice instance.
     */
    private static ObservableObject<Boolean> autoPowerOffEnable = new ObservableObject<>(autoPowerOffEnableDefault);
    
    private static final String autoPowerOffTimeoutDefaultStr = "5s"; 
    private static final TimeInterval autoPowerOffTimeoutDefault = new TimeInterval(autoPowerOffTimeoutDefaultStr);
    private static final String autoPowerOffTimeoutMinStr = "5s";
    private static final TimeInterval autoPowerOffTimeoutMin = new TimeInterval(autoPowerOffTimeoutMinStr);
    private static final String autoPowerOffTimeoutMaxStr = "15m";
    private static final TimeInterval autoPowerOffTimeoutMax = new TimeInterval(autoPowerOffTimeoutMaxStr);
    /**
     * Accepted range is 5 s to 15 m. The default sits at the minimum.
     */
    private ObservableObject<TimeInterval> autoPowerOffTimeout =
    		new ObservableObject<>(autoPowerOffTimeoutDefault,	new RangeValidator("autoPowerOffTimeout", autoPowerOffTimeoutDefault, autoPowerOffTimeoutMin, autoPowerOffTimeoutMax, this));
    
    private static final String shortTimeoutDefaultStr = "10s";
    private static final TimeInterval shortTimeoutDefault = new TimeInterval(shortTimeoutDefaultStr);
    private static final String shortTimeoutMinStr = "1s";
    private static final TimeInterval shortTimeoutMin = new TimeInterval(shortTimeoutMinStr);
    private static final String shortTimeoutMaxStr = "2m";
    private static final TimeInterval shortTimeoutMax = new TimeInterval(shortTimeoutMaxStr);
    /**
     * Accepted range is 1 s to 2 m, default 10 s.
     */
    private ObservableObject<TimeInterval> shortTimeout =
    		new ObservableObject<>(shortTimeoutDefault, new RangeValidator("shortTimeout", shortTimeoutDefault, shortTimeoutMin, shortTimeoutMax, this));
    
    private static final String motionTimeoutDefaultStr = "30m";
    private static final TimeInterval motionTimeoutDefault = new TimeInterval(motionTimeoutDefaultStr);
    private static final String motionTimeoutMinStr = "5s";
    private static final TimeInterval motionTimeoutMin = new TimeInterval(motionTimeoutMinStr);
    private static final String motionTimeoutMaxStr = "4h";
    private static final TimeInterval motionTimeoutMax = new TimeInterval(motionTimeoutMaxStr);
    /**
     * Accepted range is 5 s to 4 h, default 30 m.
     */
    private ObservableObject<TimeInterval> motionTimeout = 
    		new ObservableObject<>(motionTimeoutDefault, new RangeValidator("motionTimeout", motionTimeoutDefault, motionTimeoutMin, motionTimeoutMax, this));
    
    private static final String pollingIntervalDefaultStr = "10s";
    private static final TimeInterval pollingIntervalDefault = new TimeInterval( pollingIntervalDefaultStr);
    private static final String pollingIntervalMinStr = "1s";
    private static final TimeInterval pollingIntervalMin = new TimeInterval(pollingIntervalMinStr);
    private static final String pollingIntervalMaxStr = "2m";
    private static final TimeInterval pollingIntervalMax = new TimeInterval( pollingIntervalMaxStr);
    /**
     * Accepted range is 1 s to 2 m, default 10 s.
     */
    private ObservableObject<TimeInterval> pollingInterval = 
    		new ObservableObject<>(pollingIntervalDefault, new RangeValidator("pollingInterval", pollingIntervalDefault, pollingIntervalMin, pollingIntervalMax, this));
    //TODO: Add activity monitor. Add polling on active, and ability to detect various states
    
    private static final double umbilicalLengthDefaultM = 8.0;
    private static final double umbilicalLengthMinM = 4.0;
    private static final double umbilicalLengthMaxM = 20.0;
    private static final String umbilicalLengthName = "umbilicalLength";
    /**
     * Accepted range is 4 m to 20 m, default 8 m.
     */
    private ObservableObject<Double> umbilicalLengthMeters = 
    		new ObservableObject<Double>(umbilicalLengthDefaultM, new RangeValidator(umbilicalLengthName, umbilicalLengthDefaultM, umbilicalLengthMinM, umbilicalLengthMaxM, this));
    
    /**
     * No validator, so any value is accepted. The default offset is 1.0 m.
     */
    private static final double additionalHeightM = 1.0;
    private ObservableObject<Double> cableLengthOffset = 
    		new ObservableObject<Double>(additionalHeightM);
    
    private static final int overshootToleranceDefault = 32;
    private static final int overshootToleranceMin = 0;
    private static final int overshootToleranceMax = 100;
    /**
     * Accepted range is 0 to 100, default 32. Zero is allowed.
     */
    private ObservableObject<Integer> overshootTolerance = new ObservableObject<>(overshootToleranceDefault, new RangeValidator("overshootTolerance", overshootToleranceDefault, overshootToleranceMin, overshootToleranceMax, this));
    
    private static final int undershootToleranceDefault = 32;
    private static final int undershootToleranceMin = 0;
    private static final int undershootToleranceMax = 100;
    private ObservableObject<Integer> undershootTolerance = new ObservableObject<>(undershootToleranceDefault, new RangeValidator("undershootTolerance", undershootToleranceDefault, undershootToleranceMin, undershootToleranceMax, this));
    
    private static final double depthToleranceMin = 0.05;
    private static final double depthToleranceMax = 50.0;
    private static final double depthToleranceDefault = 1.0;
    /**
     * Accepted range is 0.05 to 50.0, default 1.0.
     */
    private ObservableObject<Double> depthTolerance = new ObservableObject<>(depthToleranceDefault, new RangeValidator("depthTolerance", depthToleranceDefault, depthToleranceMin, depthToleranceMax, this));
    
    // 50m default segment length
    private static final double segmentLengthMinM = 0.0;
    /**
     * Valid from 0 to 510 m, default 50 m. This is separate from the 10 m segmentLengthM placed in
     * the model configs.
     */
    private static final double segmentLengthMaxM = 510.0;
    private static final double segmentLengthDefaultM = 50.0;
    private ObservableObject<Double> maximumSegmentLengthM =
    		new ObservableObject<Double>(segmentLengthDefaultM, new RangeValidator("segmentLengthM", segmentLengthDefaultM, segmentLengthMinM, segmentLengthMaxM, this));

    /**
     * 65535 s is about 18 h 12 min.
     */
    private static final int interSegmentWaitTimeMax_sec = 65535;
    
    // Command-complete notification threshold: minimum 1m, default 5m
    private static final String cmdCmpltNotifThreshMinStr = "1m";
    private static final String cmdCmpltNotifThreshMaxStr = "1h";
    private static final String cmdCmpltNotifThreshDefaultStr = "5m";
    private static final TimeInterval cmdCmpltNotifThreshMin = new TimeInterval(cmdCmpltNotifThreshMinStr);
    private static final TimeInterval cmdCmpltNotifThreshMax = new TimeInterval(cmdCmpltNotifThreshMaxStr);
    private static final TimeInterval cmdCmpltNotifThreshDefault = new TimeInterval(cmdCmpltNotifThreshDefaultStr);
    /**
     * Accepted range is 1 m to 1 h, default 5 m.
     */
    private ObservableObject<TimeInterval> cmdCmpltNotifThresh =
    		new ObservableObject<TimeInterval>(cmdCmpltNotifThreshDefault, new RangeValidator("cmdCmpltNotifThresh", cmdCmpltNotifThreshDefault, cmdCmpltNotifThreshMin, cmdCmpltNotifThreshMax, this));
    
    private static final String announcementIntervalMinStr = "5m";
    private static final String announcementIntervalMaxStr = "1h";
    private static final String announcementIntervalDefaultStr = "5m";
    private static final TimeInterval announcementIntervalMin = new TimeInterval(announcementIntervalMinStr);
    private static final TimeInterval announcementIntervalMax = new TimeInterval(announcementIntervalMaxStr);
    private static final TimeInterval announcementIntervalDefault = new TimeInterval(announcementIntervalDefaultStr);
    private static final int maxRetriesForAutoCastMin = 0;
    private static final int maxRetriesForAutoCastMax = 20;
    private static final int maxRetriesForAutoCastDefault = 3;
    /**
     * Accepted range is 0 to 20 retries, default 3. Zero is allowed.
     */
    private ObservableObject<Integer> maxRetriesForAutoCast = new ObservableObject<Integer>(maxRetriesForAutoCastDefault, new RangeValidator("maxRetriesForAutoCast", maxRetriesForAutoCastDefault, maxRetriesForAutoCastMin, maxRetriesForAutoCastMax, this));
    /**
     * The default equals the 5 m minimum, so the interval can only be raised.
     */
    private ObservableObject<TimeInterval> announcementInterval = 
    		new ObservableObject<>(announcementIntervalDefault, new RangeValidator("announcementInterval", announcementIntervalDefault, announcementIntervalMin, announcementIntervalMax, this));
    /**
     * Stays empty until an enforcer is set, so readers must handle null.
     */
    private final AtomicReference<IntervalEnforcer<String>> announcementEnforcer = new AtomicReference<>();
    
    /**
     * Serial defaults are 9600 baud and one stop bit.
     */
    private ObservableObject<Integer> baudRate = new ObservableObject<>(9600);
    private ObservableObject<Integer> stopBits = new ObservableObject<>(SerialConfiguration.StopBitsInfo.OneStopBit.value);    
    private ObservableObject<Integer> dataSizeAndParityType = new ObservableObject<Integer>(SerialConfiguration.Parity.NoParity.firmwareType);
    private ObservableObject<Integer> parityType = new ObservableObject<Integer>(SerialConfiguration.DataSize.EightBits.firmwareType);
    

    
    
    // Wait times for the domain to be available, the PDC thinline modem to be turned on,
    //   and the payload to be turned on
    private static final TimeInterval DEFAULT_DOMAIN_WAIT = new TimeInterval("15m");
    /**
     * These waits have no validator, so any TimeInterval is accepted.
     */
    private static final TimeInterval DEFAULT_MODEM_WAIT = new TimeInterval("10m");
    private static final TimeInterval DEFAULT_PAYLOAD_WAIT = new TimeInterval("2m");
    private ObservableObject<TimeInterval> domainWait = new ObservableObject<>(DEFAULT_DOMAIN_WAIT);
    private ObservableObject<TimeInterval> modemWait = new ObservableObject<>(DEFAULT_MODEM_WAIT);
    private ObservableObject<TimeInterval> payloadWait = new ObservableObject<>(DEFAULT_PAYLOAD_WAIT);
    
    // Power supply and availability states
    private final ObservableObject<Boolean> thinLinePowerState = new ObservableObject<>(false);
    private final ObservableObject<Boolean> pdcSinkerAvailable = new ObservableObject<>(false);
    private final ObservableObject<Boolean> sinkerPayloadPowerState = new ObservableObject<>(false);
    
    /**
     * Winch web status routes
     */
    private WinchWebStatus winchWebStatus = new WinchWebStatus(this);
    
    private final boolean depthSensorRequiredDefault = false;
    private ObservableObject<Boolean> depthSensorRequired = new ObservableObject<>(depthSensorRequiredDefault);

    private ObservableObject<Boolean> autoPowerOnThinLine = new ObservableObject<>(false);
    private ObservableObject<Boolean> autoPowerOnSinkerPayload = new ObservableObject<>(false);
    
    /**
     * Starts with a default DepthUpdate, so the value is never null at first.
     */
    private final ObservableObject<DepthUpdate> lastDepthUpdate = new ObservableObject<>(new DepthUpdate());
    
    private ObservableObject<Boolean> shutdownOnFailureEnabled = new ObservableObject<>(true);
    /**
     * Reuses the 15 m domain-wait default, so changing DEFAULT_DOMAIN_WAIT changes both settings.
     */
    private ObservableObject<TimeInterval> shutdownOnFailureWait = new ObservableObject<>( DEFAULT_DOMAIN_WAIT);
    
    private ObservableObject<Boolean> expansionSwitchReset = new ObservableObject<>(true);
    
    /**
     * Only logs a warning and changes no state. The module type is printed as 8 uppercase hex
     * digits, so 0x1A shows as 0000001A.
     */
    protected Consumer<WinchModule> UKNOWN_MODULE = module -> {warn(new Object[]{"Unknown module slot",module.slotNum,"type",String.format("%08X",module.module.GetModuleType()),"state", module.isAvailable()});};
    /**
     * Keyed by slot number. It allows concurrent reads and writes without an external lock and
     * iterates in ascending slot order.
     */
    protected ConcurrentSkipListMap<Integer, WinchModule> moduleMap = new ConcurrentSkipListMap<>();
    
    //Winch Interface
    public static final int endpointPort = 19991;
    /**
     * Serves on port 19991, and is built during field initialization with this device as its
     * operations.
     */
    private final WinchWSEndpoint wsEndpoint = new WinchWSEndpoint(this, endpointPort);
    
    private volatile ScheduledFuture<?> pollingFuture = null;
    private volatile PollingData lastPollingData = null;
    
    private volatile ScheduledFuture<?> powerDownCtrlFuture = null;
    private volatile ScheduledFuture<?> powerDownWinchFuture = null;
    
    private final RegCache winchConfigCache = new RegCache();    
    public static final int defaultISWaitSec = 15;
    public static final double defaultSegmentLenM = 10.0;

	// 150m winch model parameters
	private static final int winchModelCode150m = 100;
	private static final double default150mWinchUsableLineLength = 150.0;
	private static final double default150mWinchReserveLineLength = 2.8;
	
	/**
	 * Double-brace initialization builds an anonymous HashMap subclass that stays mutable and is
	 * shared by every instance. Values mix boxed Integer and Double, for example modelCode 100
	 * against turnsPerLayer 57.0. Anything reading these keys must cast to the matching type.
	 */
	protected static final Map<String, Object> DEFAULT_150_CONFIG  = new HashMap<String, Object>(){{
		put("modelName", "Winch 150P");
	    put("modelCode", winchModelCode150m);
		put("cableDiaM", .0031);		   
		put("mdRatioDen", 18);
		put("mdRatioNum", 1183);
		put("spoolODM", 0.0889);
		put("stopCollarLengthM", 2.0);
		put("turnsPerLayer", 57.0);
		put("maxLayers", 9);
		put("reelInTorque", 8000);
		put("minReserveLineLengthM", default150mWinchReserveLineLength);
		put("reserveLineLengthNP", default150mWinchReserveLineLength);
		put("usableLineLengthNP", default150mWinchUsableLineLength);
		put("minWorkingLengthM", 0.0);
		put("maxWorkingLengthM", 150.0);
		put("segmentLengthM", defaultSegmentLenM);
		put("i_s_waitParam", defaultISWaitSec);
	}};
	
	// 150m winch in the P configuration
	public static final WinchModelConfig thinLinePowered = new WinchModelConfig(DEFAULT_150_CONFIG);

	// 500m winch model parameters
	private static final int winchModelCode500m = 200;
		
	private static final double default500mWinchUsableLineLength = 500.0;
	private static final double default500mWinchReserveLineLength = 10.0;			

	protected static final Map<String, Object> DEFAULT_500_CONFIG  = new HashMap<String, Object>(){{
		put("modelName", "Winch 500");
	    put("modelCode", winchModelCode500m);
		put("cableDiaM", 0.0017);		   
		put("mdRatioDen", 18);
		put("mdRatioNum", 1183);
		put("spoolODM", 0.0889);
		put("stopCollarLengthM", 2.0);
		put("turnsPerLayer", 107.0);
		put("maxLayers", 18);
		put("reelInTorque", 8000);
		put("minReserveLineLengthM", default500mWinchReserveLineLength);
		put("reserveLineLengthNP", default500mWinchReserveLineLength);
		put("usableLineLengthNP", default500mWinchUsableLineLength);
		put("minWorkingLengthM", 0.0);
		put("maxWorkingLengthM", 500.0);
		put("segmentLengthM", defaultSegmentLenM);
		put("i_s_waitParam", defaultISWaitSec);
	}};
	
	// 500m winch configuration
	public static final WinchModelConfig unpoweredProfiler = new WinchModelConfig(DEFAULT_500_CONFIG);

	/**
	 * Only the 150 m thin-line model is in the default list. The 500 m config is built but not
	 * listed here.
	 */
	protected static final WinchModelConfig[] defaultModels = new WinchModelConfig[] {thinLinePowered};
	
	private final AtomicReference<Map<Integer, WinchModelConfig>> winchModels = new AtomicReference<>();
	private final AtomicReference<WinchModelConfig> winchModel = new AtomicReference<>();
	private final Object winchModelUpdate = new Object();
	
	private final WinchConfigBits defaultConfigBits = new WinchConfigBits()
	    		.blinkRedLed(false)
	    		.enableDrumPos(true)
	    		.enableMotorPos(true)
	    		.enableTemperature(true)
	    		.enableTsmcGpioInputStatus(true)
	    		.enableTsmcGpioOutputStatus(true)
	    		.enableVoltage(true)
	    		.inhibitTsmcIsrVarOutput(false)
	    		.periodicUpdateRateSec(1)
	    		.useTorqueOnPayOut(false);
	      
	/**
	 * Starts as null rather than Optional.empty().
	 */
	Optional<WinchModelConfig> lastModel;
	
	private final AtomicReference<Boolean>autoCastRunning = new AtomicReference<>(false);
	
	/**
	 * Volatile so that writes from one thread are seen by the tickler and polling threads.
	 */
	volatile boolean enableThinlinePowerPort = false;
	volatile boolean enableSinkerPowerPort = false;
	private volatile ScheduledFuture<?> ticklerSinkerFuture = null;
	/**
	 * Set to ask ticklerSinker to stop. It is read before every try in both phases.
	 */
	private volatile boolean ticklerSinkerFutureInterrupt = false;
	/**
	 * Runs in two phases, each at most numAttempts tries with a 5 s sleep between them. The first
	 * phase tickles the sinker only after its slot is enumerated and stops at the first reply. The
	 * second phase repeats discovery until the modem aggregator status reads as a success. Each
	 * phase raises an alarm if it runs out of tries.
	 */
	private final Runnable ticklerSinker = () -> {
		boolean notDone = true;
		boolean gotResponse = false;
		inform("Tickling the PDC Sinker");
		// 120 tries with a 5000 ms sleep gives 600 s, the "10 minutes" named in both alarm texts.
		// Each try's own work adds to this, so the real time is longer. If either number changes,
		// update those texts to match.
		final int numAttempts = 120;//Wait 10 minutes max before giving up
		final long intervalSleepTimeMs = 1000 * 5 ;
		//TODO: We could check here whether the thinline powersupply has been turned on and is good to go, we must
		// do that before the sinker ever wakes up
		String out = null;
		int maxIters = 120;
		long sleepTimeMs = 1000 * 5;
		for (int i = 0; i < numAttempts; i++) {
			// Checked before every try, so a lost domain, a shutdown or the interrupt flag ends
			// the loop within one sleep. The null test on ampsAccess also has to come before the
			// isEnumerated call below.
			if((ampsAccess.get() == null || !domainAvailable()) || isShuttingDown() || ticklerSinkerFutureInterrupt){
				warn("PDC Sinker Tickler: Told to give up tickling the PDC Sinker. Exiting");
				return;
			}
			// Tickle only once the sinker module is enumerated
			if (ampsAccess.get().isEnumerated(AMPSPorts.WinchDeviceIndentifiers.PDCSinker.slotNumber)
					&& TickleModule(AMPSPorts.WinchDeviceIndentifiers.PDCSinker, i)) {
				gotResponse = true;
				break;
			}
			sleep(intervalSleepTimeMs);
		}
		// With no reply, only the alarm is raised, and the discovery phase never runs.
		if (!gotResponse) {
			warn("Unable to tickle the PDC Sinker.");
			winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, "Thin Line and Modem were powered on, but WARNING, unable to tickle the PDC Sinker after 10 minutes");
		} else {
			//Now discover the other ports. Expect errors
			AMPSAccessForWinch access = ampsAccessForWinch.get();
			// A null AMPSAccessForWinch skips discovery with a warning only, and no alarm is
			// reported.
			if (access != null){
				for (int i = 0; i < numAttempts; i++) {
					if (ampsAccess.get() == null || !domainAvailable() || isShuttingDown() || ticklerSinkerFutureInterrupt) {
						inform("PDC Sinker Tickler: Told to give up tickling the PDC Sinker. Exiting");
						return;
					}
					
					inform("Attempting to find the Sinker PDC Module and Ports " + "attempt #" + i);
					try {
						// Discovery can throw until the sinker ports are enumerated. The Throwable
						// catch logs at inform level and retries instead of leaving the runnable.
						access.discoverWinchSinkerAMPS(null);	
						
						String output = GetSinkerModemAggregatorStatus();
						inform("Sinker Modem Aggregator Status (to prove PDC Sinker is accessible): " + output);
						// A failed request starts with this text, so try again
						String failureString = "Unable to get";
						// Success is judged only by the text prefix. If the wording of the
						// failed-status message changes, this check will take a failure for
						// success. A null status throws here, the catch below takes it, and the
						// loop tries again.
						if (!output.startsWith(failureString)) {
							winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "Winch: Found PDC Sinker. Sinker External Pressure should now be available");
							return;
						}
					} catch (Throwable t) {
						inform("Expected: Caught something while trying to find the PDC Sinker Module and Ports " + t.toString());
					}
					sleep(intervalSleepTimeMs); //Wait for modules to get enumerated
				}	
				// Reached only after every discovery try failed without an interrupt or shutdown.
				winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, "Winch Error: Unable to find the PDC Sinker after 10 minutes. The PDC Sinker module was tickled by the winch plugin, but Regulus was unable to connect to the PDC Sinker module. Things such as external pressure from the sinker may not become available.");

			} else {
				warn(Logger.hereMethod(), "AMPSAccessForWinch was null, cannot tickle PDC Sinker");
			}
			
			
		}
		

	};
	
	public ObservableObject<Boolean> debugSinker = new ObservableObject<>(false);
	
	/**
	 * Null until a payload power-on task starts. The start time is 0 and the stage is empty until
	 * then.
	 */
	CompletableFuture<Boolean> payloadOnTask = null;
	long startPayloadOnTask = 0;
	String stagePayloadOnTask = "";
	
	/**
	 * Keyed by slot number and filled per instance, because the lambdas call instance methods. If
	 * two identifiers ever share a slot number, the later put silently replaces the earlier
	 * handler.
	 */
	protected Map<Integer, Consumer<WinchDevice.WinchModule>> moduleHandlers = new HashMap<Integer,Consumer<WinchDevice.WinchModule>>(){{
		put(AMPSPorts.WinchDeviceIndentifiers.PDCWinch.slotNumber, module -> handleModuleWinch(module));
		put(AMPSPorts.WinchDeviceIndentifiers.ThinLinePowerComs.slotNumber, module -> handleModuleThinline(module));
		put(AMPSPorts.WinchDeviceIndentifiers.PDCSinker.slotNumber, module -> handleModuleSinker(module));
	}};
	
}
