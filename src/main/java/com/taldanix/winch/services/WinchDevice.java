/*
 * Runs the winch as a powered device service. Once power is on, checkForNewDomain builds the
 * AMPSAccess for the winch's AMPS domain and starts polling, and pollTask keeps the register cache
 * and the winch model in step with the winch. Pilot methods and JSON messages from the web socket
 * endpoint go through the CommandExecutor. Module reports reach handleModuleUpdates, whose
 * per-slot handlers switch thin line and sinker payload power to match the enable flags. Transfer
 * queues hand the domain, sinker modem and sinker power port to a waiting payload power-on task,
 * and power-off or resetState clears this shared state.
 */
package com.taldanix.winch.services;

import com.fasterxml.jackson.jr.ob.JSON;
import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.logging.Logger;
import com.taldanix.math.LLT;
import com.taldanix.regulus.MapToJSON;
import com.taldanix.regulus.amps.AMPSCmd;
import com.taldanix.regulus.amps.AMPSCmdPorts;
import com.taldanix.regulus.amps.AMPSCmdResponse;
import com.taldanix.regulus.amps.AMPSCommsResponse;
import com.taldanix.regulus.amps.AMPSDomain;
import com.taldanix.regulus.amps.AMPSDomainListener;
import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.amps.AMPSModule;
import com.taldanix.regulus.amps.AMPSPort;
import com.taldanix.regulus.config.CFHashMap;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.ExpansionPortSwitchMatrixService;
import com.taldanix.regulus.services.InWaterMonitor;
import com.taldanix.regulus.services.LocationService;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.regulus.services.Service;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.regulus.services.VehicleAlarmReporter;
import com.taldanix.util.ByteUtilities;
import com.taldanix.util.Dependency;
import com.taldanix.util.ExceptionUtils;
import com.taldanix.util.ISO8601Date;
import com.taldanix.util.JSON2POJO;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.StringUtilities;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.amps.AMPSAccessForWinch;
import com.taldanix.winch.amps.AMPSPorts.WinchDeviceIndentifiers;
import com.taldanix.winch.amps.AMPSPorts;
import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000.PressAndTempLocation;
import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000;
import com.taldanix.winch.amps.SerialConfiguration;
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
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TransferQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import org.java_websocket.WebSocket;
import org.javatuples.Pair;
import static com.taldanix.regulus.MapToJSON.mapToJSON;
import static com.taldanix.regulus.MapToJSON.mapToJSONorNull;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

/**
 * One object holds every piece of winch state: the AMPS accesses, enable flags, register cache and
 * model. These are shared by pilot calls, the polling task, the module handlers and the web socket
 * thread, so most shared references are atomic, volatile or observable.
 */
@WGDevice
@Scriptable("winch")
public class WinchDevice extends Device implements WinchWSEndpoint.ServerOperations {
	
	/**
	 * Supplies the AMPS domains that startExecution scans and subscribes to, and sends the raw
	 * commands of WinchPort and WinchModule; when it is null, startExecution warns and does not
	 * subscribe.
	 */
	@Dependency @StartWhen(ServiceState.Running)  
	AMPSManager ampsManager;
	
	/**
	 * Looks up the expansion port device named by xpPortName; goodDevice, expansionPortPowerIsOn
	 * and forceExpansionPortPowerOff each skip the lookup when this is null.
	 */
	@Dependency @StartWhen(ServiceState.Running)   
	DeviceManager deviceManager;
	
	/**
	 * Runs nearly all background work: the polling schedule and poll tasks, the ticklers, the
	 * scheduled power-offs, web status sends, model corrections and the payload power-on stages.
	 */
	@Dependency ScheduledExecutorService executor;
	/**
	 * Handed to the winch LogToDisk in start(), so that reportAlarmAndLog and reportEventAndLog
	 * can raise alarms and events as well as write the log.
	 */
	@Dependency VehicleAlarmReporter alarmReporter;
	
	public static final String alarmName = "Winch";
	
	/**
	 * Told when the winch is turned on (postPowerOnAction) and off (prePowerOffAction).
	 */
	@Dependency @StartWhen(ServiceState.Running)   
	WinchMonitor winchMonitor;
	
	/**
	 * Gives the latitude used to turn sinker pressure into depth, the position sent to the weather
	 * service, and the GPS-or-system time that WinchModule.setTime writes to modules.
	 */
	@Dependency @StartWhen(ServiceState.Running)   
	LocationService location;
	/**
	 * Source of wall-clock timestamps for web status and of nanoTime for measuring how long the
	 * payload power-on task has run.
	 */
	@Dependency @StartWhen(ServiceState.Running)   
	TimeService time;
	
	/**
	 * Consulted by start_zeroCount and start_releaseBrake, which refuse with
	 * IN_WATER_THIS_COMMAND_IS_FORBIDDEN while the vehicle is in water.
	 */
	@Dependency InWaterMonitor inWaterMonitor;
	/**
	 * Its current configuration is read back and written again by debugRedoSwitch when a winch
	 * domain is found and expansionSwitchReset is true.
	 */
	@Dependency ExpansionPortSwitchMatrixService expSwitchService;
	
	/**
	 * True between startExecution and stopExecution; the compareAndSet on it makes domain
	 * subscription happen once per power-on and unsubscription once per power-off, however often
	 * either is called.
	 */
	private final AtomicBoolean executing = new AtomicBoolean(false);
	/**
	 * Created in start(); takes announcements, alarms and events, and is rolled over in close().
	 */
	private LogToDisk winchLog;
	/**
	 * Gets one PolledDepth and one PolledStatus line for each PollingData built (see
	 * PollingData.writeToCSV); it has no alarm reporter.
	 */
	private LogToDisk polledDataLog;

	
	/**
	 * Null until checkForNewDomain builds it and cleared by clearAMPSSettings after power-off;
	 * most commands fetch it through verifyStartedAndAccessible, which throws
	 * IllegalStateException while it is null.
	 */
	private final AtomicReference<AMPSAccess> ampsAccess = new AtomicReference<>();
	/**
	 * Module-level access that the port classes (aggregators, power ports, sensors) are built on;
	 * checkForNewDomain sets a new one even when building ampsAccess failed.
	 */
	protected final AtomicReference<AMPSAccessForWinch> ampsAccessForWinch = new AtomicReference<>();
	/**
	 * Set by handlePortSinkerModem, or to null when reading the modem settings fails; cleared
	 * whenever the sinker or thin line is reported lost. The payload power-on task takes a
	 * non-null value as proof the modem is ready.
	 */
	protected final AtomicReference<WinchPort> sinkerModemAgg = new AtomicReference<>(); 
	/**
	 * The sinker payload power port last handled by handlePortSinkerPower, or null when that port
	 * became unavailable or its toggle failed; cleared when payload power goes off.
	 */
	protected final AtomicReference<WinchPort> sinkerPowerPort = new AtomicReference<>();
	/**
	 * Handoff queues for integratorPayloadPowerOn. A producer offers only when hasWaitingConsumer
	 * is true and the consumer polls with a timeout, so between waits the queues stay empty;
	 * clearAMPSSettings empties them anyway, and checkForNewDomain warns if ampsAccessBQ holds
	 * anything.
	 */
	protected TransferQueue<AMPSAccess> ampsAccessBQ = new LinkedTransferQueue<AMPSAccess>();
	protected TransferQueue<WinchPort> sinkerModemPortBQ = new LinkedTransferQueue<WinchPort>();
	protected TransferQueue<WinchPort> sinkerPowerPortBQ = new LinkedTransferQueue<WinchPort>();
	/**
	 * One pressure and temperature sensor object per location, filled lazily by
	 * searchForPressTemp; the map itself is created in start(), so a search before start() fails
	 * with NullPointerException, which the callers turn into a WinchException or a message.
	 */
	protected final AtomicReference<EnumMap<PressureAndTemperature_0x600A_0000.PressAndTempLocation, PressureAndTemperature_0x600A_0000>> PDCPressAndTemp = new AtomicReference<>();
    /**
     * Bounded to 20 entries and given to the CommandExecutor built in start().
     */
    private final BlockingQueue<Command> commandQueue = new LinkedBlockingQueue<Command>(20);
    private CommandExecutor commandExecutor;
    

    //WinchDevice configuration parameters
    private static final String xpPortNameDefault = "T1";
    /**
     * Name of the device that powers the winch; correctPowerDependencies trims and upper-cases it
     * and makes it the only power dependency, and a change of name reruns that through
     * onExpansionPortChanged.
     */
    private ObservableObject<String> xpPortName = new ObservableObject<>(xpPortNameDefault, new BlankValidator("xpPortName", xpPortNameDefault, this));

    private static final String weatherServiceUrlDefault = "https://api.openweathermap.org/data/2.5/weather";
    /**
     * Base address of the weather service that getSinkerPTCalibrationOffsets queries with the
     * vehicle's latitude and longitude; configurable through init().
     */
    private ObservableObject<String> weatherServiceUrl = new ObservableObject<>(weatherServiceUrlDefault);
    
    private static final boolean autoPowerOffEnableDefault = true;
    /**
     * Static, so every WinchDevice instance reads the same field, and init() replaces it with the
     * registered observable. Both the scheduling and the firing of the motor controller power-off
     * check it.
     */
    private static ObservableObject<Boolean> autoPowerOffEnable = new ObservableObject<>(autoPowerOffEnableDefault);
    
    /**
     * Delay between an eligible command completing and the motor controller being powered off;
     * kept within 5s..15m, default 5s.
     */
    private static final String autoPowerOffTimeoutDefaultStr = "5s"; 
    private static final TimeInterval autoPowerOffTimeoutDefault = new TimeInterval(autoPowerOffTimeoutDefaultStr);
    private static final String autoPowerOffTimeoutMinStr = "5s";
    private static final TimeInterval autoPowerOffTimeoutMin = new TimeInterval(autoPowerOffTimeoutMinStr);
    private static final String autoPowerOffTimeoutMaxStr = "15m";
    private static final TimeInterval autoPowerOffTimeoutMax = new TimeInterval(autoPowerOffTimeoutMaxStr);
    private ObservableObject<TimeInterval> autoPowerOffTimeout =
    		new ObservableObject<>(autoPowerOffTimeoutDefault,	new RangeValidator("autoPowerOffTimeout", autoPowerOffTimeoutDefault, autoPowerOffTimeoutMin, autoPowerOffTimeoutMax, this));
    
    /**
     * Limit for short commands (power, abort, brake release, zeroing steps); kept within 1s..2m,
     * default 10s.
     */
    private static final String shortTimeoutDefaultStr = "10s";
    private static final TimeInterval shortTimeoutDefault = new TimeInterval(shortTimeoutDefaultStr);
    private static final String shortTimeoutMinStr = "1s";
    private static final TimeInterval shortTimeoutMin = new TimeInterval(shortTimeoutMinStr);
    private static final String shortTimeoutMaxStr = "2m";
    private static final TimeInterval shortTimeoutMax = new TimeInterval(shortTimeoutMaxStr);
    private ObservableObject<TimeInterval> shortTimeout =
    		new ObservableObject<>(shortTimeoutDefault, new RangeValidator("shortTimeout", shortTimeoutDefault, shortTimeoutMin, shortTimeoutMax, this));
    
    /**
     * Limit for whole motions such as go home or pay in to stop; kept within 5s..4h, default 30m.
     */
    private static final String motionTimeoutDefaultStr = "30m";
    private static final TimeInterval motionTimeoutDefault = new TimeInterval(motionTimeoutDefaultStr);
    private static final String motionTimeoutMinStr = "5s";
    private static final TimeInterval motionTimeoutMin = new TimeInterval(motionTimeoutMinStr);
    private static final String motionTimeoutMaxStr = "4h";
    private static final TimeInterval motionTimeoutMax = new TimeInterval(motionTimeoutMaxStr);
    private ObservableObject<TimeInterval> motionTimeout = 
    		new ObservableObject<>(motionTimeoutDefault, new RangeValidator("motionTimeout", motionTimeoutDefault, motionTimeoutMin, motionTimeoutMax, this));
    
    /**
     * Period of pollingCallback, kept within 1s..2m, default 10s; it is also the staleness window
     * stored in each DepthUpdate, and a change restarts polling through onPollingIntervalChanged.
     */
    private static final String pollingIntervalDefaultStr = "10s";
    private static final TimeInterval pollingIntervalDefault = new TimeInterval( pollingIntervalDefaultStr);
    private static final String pollingIntervalMinStr = "1s";
    private static final TimeInterval pollingIntervalMin = new TimeInterval(pollingIntervalMinStr);
    private static final String pollingIntervalMaxStr = "2m";
    private static final TimeInterval pollingIntervalMax = new TimeInterval( pollingIntervalMaxStr);
    private ObservableObject<TimeInterval> pollingInterval = 
    		new ObservableObject<>(pollingIntervalDefault, new RangeValidator("pollingInterval", pollingIntervalDefault, pollingIntervalMin, pollingIntervalMax, this));
    //TODO: Add activity monitor. Add polling on active, and ability to detect various states
    
    private static final double umbilicalLengthDefaultM = 8.0;
    private static final double umbilicalLengthMinM = 4.0;
    private static final double umbilicalLengthMaxM = 20.0;
    private static final String umbilicalLengthName = "umbilicalLength";
    private ObservableObject<Double> umbilicalLengthMeters = 
    		new ObservableObject<Double>(umbilicalLengthDefaultM, new RangeValidator(umbilicalLengthName, umbilicalLengthDefaultM, umbilicalLengthMinM, umbilicalLengthMaxM, this));
    
    /**
     * Extra height added to every depth estimate; its observable has no validator, so any double
     * is accepted.
     */
    private static final double additionalHeightM = 1.0;
    private ObservableObject<Double> cableLengthOffset = 
    		new ObservableObject<Double>(additionalHeightM);
    
    /**
     * Drum position counts a move may pass its target by without error; kept within 0..100,
     * default 32.
     */
    private static final int overshootToleranceDefault = 32;
    private static final int overshootToleranceMin = 0;
    private static final int overshootToleranceMax = 100;
    private ObservableObject<Integer> overshootTolerance = new ObservableObject<>(overshootToleranceDefault, new RangeValidator("overshootTolerance", overshootToleranceDefault, overshootToleranceMin, overshootToleranceMax, this));
    
    /**
     * Drum position counts a move may stop short of its target by without error; kept within
     * 0..100, default 32.
     */
    private static final int undershootToleranceDefault = 32;
    private static final int undershootToleranceMin = 0;
    private static final int undershootToleranceMax = 100;
    private ObservableObject<Integer> undershootTolerance = new ObservableObject<>(undershootToleranceDefault, new RangeValidator("undershootTolerance", undershootToleranceDefault, undershootToleranceMin, undershootToleranceMax, this));
    
    /**
     * Meters within which an external depth reading counts as reaching the target; kept within
     * 0.05..50, default 1.
     */
    private static final double depthToleranceMin = 0.05;
    private static final double depthToleranceMax = 50.0;
    private static final double depthToleranceDefault = 1.0;
    private ObservableObject<Double> depthTolerance = new ObservableObject<>(depthToleranceDefault, new RangeValidator("depthTolerance", depthToleranceDefault, depthToleranceMin, depthToleranceMax, this));
    
    // 50m default segment length
    private static final double segmentLengthMinM = 0.0;
    /**
     * Upper bound on segment length, kept within 0..510 m, default 50 m; setSegmentConfiguration
     * caps a new segment at the smaller of this and the model's usable line length.
     */
    private static final double segmentLengthMaxM = 510.0;
    private static final double segmentLengthDefaultM = 50.0;
    private ObservableObject<Double> maximumSegmentLengthM =
    		new ObservableObject<Double>(segmentLengthDefaultM, new RangeValidator("segmentLengthM", segmentLengthDefaultM, segmentLengthMinM, segmentLengthMaxM, this));

    /**
     * 65535 seconds is about 18.2 hours (65535 / 3600), the limit that the setSegmentConfiguration
     * tooltip quotes.
     */
    private static final int interSegmentWaitTimeMax_sec = 65535;
    
    // Command-complete notification threshold: minimum 1m, default 5m
    private static final String cmdCmpltNotifThreshMinStr = "1m";
    /**
     * Passed to the CommandExecutor; by its description, the minimum time a command must run for
     * its completion to be announced. Kept within 1m..1h, default 5m.
     */
    private static final String cmdCmpltNotifThreshMaxStr = "1h";
    private static final String cmdCmpltNotifThreshDefaultStr = "5m";
    private static final TimeInterval cmdCmpltNotifThreshMin = new TimeInterval(cmdCmpltNotifThreshMinStr);
    private static final TimeInterval cmdCmpltNotifThreshMax = new TimeInterval(cmdCmpltNotifThreshMaxStr);
    private static final TimeInterval cmdCmpltNotifThreshDefault = new TimeInterval(cmdCmpltNotifThreshDefaultStr);
    private ObservableObject<TimeInterval> cmdCmpltNotifThresh =
    		new ObservableObject<TimeInterval>(cmdCmpltNotifThreshDefault, new RangeValidator("cmdCmpltNotifThresh", cmdCmpltNotifThreshDefault, cmdCmpltNotifThreshMin, cmdCmpltNotifThreshMax, this));
    
    /**
     * Minimum gap between announcements, given to the IntervalEnforcer built in start(); kept
     * within 5m..1h, default 5m.
     */
    private static final String announcementIntervalMinStr = "5m";
    private static final String announcementIntervalMaxStr = "1h";
    private static final String announcementIntervalDefaultStr = "5m";
    private static final TimeInterval announcementIntervalMin = new TimeInterval(announcementIntervalMinStr);
    private static final TimeInterval announcementIntervalMax = new TimeInterval(announcementIntervalMaxStr);
    private static final TimeInterval announcementIntervalDefault = new TimeInterval(announcementIntervalDefaultStr);
    /**
     * Retries allowed for each depth change of an auto cast, passed to AutoCastNowCommand; kept
     * within 0..20, default 3.
     */
    private static final int maxRetriesForAutoCastMin = 0;
    private static final int maxRetriesForAutoCastMax = 20;
    private static final int maxRetriesForAutoCastDefault = 3;
    private ObservableObject<Integer> maxRetriesForAutoCast = new ObservableObject<Integer>(maxRetriesForAutoCastDefault, new RangeValidator("maxRetriesForAutoCast", maxRetriesForAutoCastDefault, maxRetriesForAutoCastMin, maxRetriesForAutoCastMax, this));
    private ObservableObject<TimeInterval> announcementInterval = 
    		new ObservableObject<>(announcementIntervalDefault, new RangeValidator("announcementInterval", announcementIntervalDefault, announcementIntervalMin, announcementIntervalMax, this));
    /**
     * Set in start() and swapped to null and closed in cleanupThis; announceEvent still logs when
     * it is null but skips the rate-limited event.
     */
    private final AtomicReference<IntervalEnforcer<String>> announcementEnforcer = new AtomicReference<>();
    
    /**
     * The user serial settings; configureAggregator and setUserSerialPortConfiguration combine
     * these four values into a SerialConfiguration to compare with, or write to, the sinker modem.
     */
    private ObservableObject<Integer> baudRate = new ObservableObject<>(9600);
    private ObservableObject<Integer> stopBits = new ObservableObject<>(SerialConfiguration.StopBitsInfo.OneStopBit.value);    
    private ObservableObject<Integer> dataSizeAndParityType = new ObservableObject<Integer>(SerialConfiguration.DataSize.EightBits.firmwareType);
    private ObservableObject<Integer> parityType = new ObservableObject<Integer>(SerialConfiguration.Parity.NoParity.firmwareType);
    

    
    
    // Wait times for the domain to be available, the PDC thinline modem to be turned on,
    //   and the payload to be turned on
    private static final TimeInterval DEFAULT_DOMAIN_WAIT = new TimeInterval("15m");
    /**
     * Timeouts for the three stages of integratorPayloadPowerOn: domain found, sinker modem ready,
     * payload power on.
     */
    private static final TimeInterval DEFAULT_MODEM_WAIT = new TimeInterval("10m");
    private static final TimeInterval DEFAULT_PAYLOAD_WAIT = new TimeInterval("2m");
    private ObservableObject<TimeInterval> domainWait = new ObservableObject<>(DEFAULT_DOMAIN_WAIT);
    private ObservableObject<TimeInterval> modemWait = new ObservableObject<>(DEFAULT_MODEM_WAIT);
    private ObservableObject<TimeInterval> payloadWait = new ObservableObject<>(DEFAULT_PAYLOAD_WAIT);
    
    // Power supply and availability states
    private final ObservableObject<Boolean> thinLinePowerState = new ObservableObject<>(false);
    /**
     * Last hardware states seen by the module and port handlers, not requested states; the
     * listeners added in start() cascade, so thin line off clears sinker availability, which
     * clears sinker payload power.
     */
    private final ObservableObject<Boolean> pdcSinkerAvailable = new ObservableObject<>(false);
    private final ObservableObject<Boolean> sinkerPayloadPowerState = new ObservableObject<>(false);
    
    /**
     * Winch web status routes
     */
    private WinchWebStatus winchWebStatus = new WinchWebStatus(this);
    
    /**
     * Whether motion commands need external depth sensor feedback, according to the setting's
     * description; read by commands through api.isDepthSensorRequired.
     */
    private final boolean depthSensorRequiredDefault = false;
    private ObservableObject<Boolean> depthSensorRequired = new ObservableObject<>(depthSensorRequiredDefault);

    /**
     * Read by ticklerPDCTLPC once the thin line power module is found, and by
     * postSinkerEnumerationActions once the sinker is enumerated, to power those ports on without
     * a pilot request.
     */
    private ObservableObject<Boolean> autoPowerOnThinLine = new ObservableObject<>(false);
    private ObservableObject<Boolean> autoPowerOnSinkerPayload = new ObservableObject<>(false);
    
    /**
     * Updated by PollingData whenever the sinker pressure depth is a number; its listener
     * publishes the depth to web status, and updateWebStatus shows it only while isStale() is
     * false.
     */
    private final ObservableObject<DepthUpdate> lastDepthUpdate = new ObservableObject<>(new DepthUpdate());
    
    /**
     * When true, a poll failure or a power-on without a working domain schedules a winch power-off
     * after shutdownOnFailureWait; the default wait is the 15m domain wait.
     */
    private ObservableObject<Boolean> shutdownOnFailureEnabled = new ObservableObject<>(true);
    private ObservableObject<TimeInterval> shutdownOnFailureWait = new ObservableObject<>( DEFAULT_DOMAIN_WAIT);
    
    /**
     * When true, checkForNewDomain reapplies the expansion port switch configuration through
     * debugRedoSwitch each time a winch domain is found.
     */
    private ObservableObject<Boolean> expansionSwitchReset = new ObservableObject<>(true);
    
    /**
     * Handler for slots not listed in moduleHandlers; it only logs the slot, the module type in
     * hex and its availability.
     */
    protected Consumer<WinchModule> UKNOWN_MODULE = module -> {warn(new Object[]{"Unknown module slot",module.slotNum,"type",String.format("%08X",module.module.GetModuleType()),"state", module.isAvailable()});};
    /**
     * Slot number to WinchModule, filled by handleModule and cleared by resetState; a concurrent
     * sorted map, since handlers on executor threads read it while enumeration writes it.
     */
    protected ConcurrentSkipListMap<Integer, WinchModule> moduleMap = new ConcurrentSkipListMap<>();
    
    //Winch Interface
    public static final int endpointPort = 19991;
    /**
     * Port 19991 web socket endpoint; subscribed and started in start() and stopped in
     * cleanupThis, with this device receiving onOpen and onMessage.
     */
    private final WinchWSEndpoint wsEndpoint = new WinchWSEndpoint(this, endpointPort);
    
    /**
     * The fixed-rate schedule of pollingCallback, or null when stopped; onPollingIntervalChanged
     * restarts polling only when this is set.
     */
    private volatile ScheduledFuture<?> pollingFuture = null;
    /**
     * Latest snapshot from any poll or command; read without locking by status, power-off and
     * depth reporting code, which check for null.
     */
    private volatile PollingData lastPollingData = null;
    
    /**
     * Pending power-off of the motor controller; cleared when it fires or is cancelled, so a new
     * one can be scheduled.
     */
    private volatile ScheduledFuture<?> powerDownCtrlFuture = null;
    private volatile ScheduledFuture<?> powerDownWinchFuture = null;
    
    /**
     * Mirror of the winch's register values, filled by merging each poll's readings and updated
     * after confirmed writes; resetState clears it so a new model is built from fresh registers.
     */
    private final RegCache winchConfigCache = new RegCache();    
    /**
     * Default inter-segment wait (15 s) and segment length (10 m) put into both built-in model
     * maps.
     */
    public static final int defaultISWaitSec = 15;
    public static final double defaultSegmentLenM = 10.0;

	// 150m winch model parameters
	private static final int winchModelCode150m = 100;
	/**
	 * Usable and reserve line lengths of the 150 m model; the reserve also serves as its minimum
	 * reserve.
	 */
	private static final double default150mWinchUsableLineLength = 150.0;
	private static final double default150mWinchReserveLineLength = 2.8;
	
	/**
	 * Parameters of the 150 m model, code 100, read by the WinchModelConfig constructor: 150 m
	 * usable plus 2.8 m reserve, 57 turns per layer over at most 9 layers, working lengths 0..150
	 * m.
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

	/**
	 * Parameters of the 500 m model, code 200: 500 m usable plus 10 m reserve, 107 turns per layer
	 * over at most 18 layers, working lengths 0..500 m.
	 */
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
	 * Holds only the 150 m model, so a parameter store without saved models is seeded by start()
	 * with code 100 alone; the 500 m model is not among the defaults.
	 */
	protected static final WinchModelConfig[] defaultModels = new WinchModelConfig[] {thinLinePowered};
	
	/**
	 * Model code to configuration, loaded or seeded in start(); pollTask picks the baseline for
	 * the WINCH_MODEL register value here, falling back to thinLinePowered for an unknown code.
	 */
	private final AtomicReference<Map<Integer, WinchModelConfig>> winchModels = new AtomicReference<>();
	/**
	 * The model in use, or null until the first poll reads WINCH_MODEL or a pilot selects one;
	 * resetState saves it in lastModel and clears it.
	 */
	private final AtomicReference<WinchModelConfig> winchModel = new AtomicReference<>();
	private final Object winchModelUpdate = new Object();
	
	/**
	 * The CONFIG word the winch should hold. pollTask compares the register with it on each poll
	 * and rewrites it when they differ, and getMCUpdateRateSec falls back to its 1 second update
	 * rate when no reading is cached.
	 */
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
	      
	Optional<WinchModelConfig> lastModel;
	
	/**
	 * Set and cleared by the auto cast command through the api; start_autoCastCycle stops and
	 * brakes first when it finds this set.
	 */
	private final AtomicReference<Boolean>autoCastRunning = new AtomicReference<>(false);
	
	/**
	 * Requested power states; the port handlers compare each with bit 0 of the port status and
	 * toggle the port only when they differ, so setting a flag and asking for enumeration is how
	 * power is switched.
	 */
	volatile boolean enableThinlinePowerPort = false;
	volatile boolean enableSinkerPowerPort = false;
	/**
	 * The running PDC sinker tickler, if any; cancel(true) alone need not end its loop, so the
	 * volatile flag below is checked at the top of every iteration.
	 */
	private volatile ScheduledFuture<?> ticklerSinkerFuture = null;
	private volatile boolean ticklerSinkerFutureInterrupt = false;
	/**
	 * Makes the PDC sinker reachable in two phases: tickle the sinker slot until a response passes
	 * TickleModuleValidator, then repeat port discovery until the sinker modem aggregator answers.
	 * Each phase tries 120 times, 5 seconds apart, and any attempt ends the runnable early when
	 * access is gone, the domain is down, the winch is shutting down or the interrupt flag is set.
	 */
	private final Runnable ticklerSinker = () -> {
		boolean notDone = true;
		boolean gotResponse = false;
		inform("Tickling the PDC Sinker");
		// 120 attempts times 5000 ms gives the 10 minutes the alarm text quotes.
		final int numAttempts = 120;//Wait 10 minutes max before giving up
		final long intervalSleepTimeMs = 1000 * 5 ;
		//TODO: We could check here whether the thinline powersupply has been turned on and is good to go, we must
		// do that before the sinker ever wakes up
		String out = null;
		int maxIters = 120;
		long sleepTimeMs = 1000 * 5;
		for (int i = 0; i < numAttempts; i++) {
			// Checked before every attempt, so setting ticklerSinkerFutureInterrupt stops the
			// tickler within one 5 second sleep.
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
			// Waits 5 seconds whether the module was not yet enumerated or did not answer the
			// tickle.
			sleep(intervalSleepTimeMs);
		}
		// Only an alarm is raised; the runnable ends, and a later powerOnThinLine starts a fresh
		// tickler.
		if (!gotResponse) {
			warn("Unable to tickle the PDC Sinker.");
			winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, "Thin Line and Modem were powered on, but WARNING, unable to tickle the PDC Sinker after 10 minutes");
		} else {
			//Now discover the other ports. Expect errors
			AMPSAccessForWinch access = ampsAccessForWinch.get();
			// Discovery needs the module-level access; without it only a warning is logged.
			if (access != null){
				for (int i = 0; i < numAttempts; i++) {
					if (ampsAccess.get() == null || !domainAvailable() || isShuttingDown() || ticklerSinkerFutureInterrupt) {
						inform("PDC Sinker Tickler: Told to give up tickling the PDC Sinker. Exiting");
						return;
					}
					
					inform("Attempting to find the Sinker PDC Module and Ports " + "attempt #" + i);
					try {
						// Errors are expected until Regulus has enumerated the sinker's ports, so
						// each failure below is logged and the attempt repeated.
						access.discoverWinchSinkerAMPS(null);	
						
						String output = GetSinkerModemAggregatorStatus();
						inform("Sinker Modem Aggregator Status (to prove PDC Sinker is accessible): " + output);
						// A failed request starts with this text, so try again
						String failureString = "Unable to get";
						// GetSinkerModemAggregatorStatus returns text starting with "Unable to
						// get" on failure and the aggregator's info otherwise, so any other text
						// ends the search with success.
						if (!output.startsWith(failureString)) {
							winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "Winch: Found PDC Sinker. Sinker External Pressure should now be available");
							return;
						}
					} catch (Throwable t) {
						inform("Expected: Caught something while trying to find the PDC Sinker Module and Ports " + t.toString());
					}
					sleep(intervalSleepTimeMs); //Wait for modules to get enumerated
				}	
				// Reached after the second phase runs all 120 attempts without the aggregator
				// answering.
				winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, "Winch Error: Unable to find the PDC Sinker after 10 minutes. The PDC Sinker module was tickled by the winch plugin, but Regulus was unable to connect to the PDC Sinker module. Things such as external pressure from the sinker may not become available.");

			} else {
				warn(Logger.hereMethod(), "AMPSAccessForWinch was null, cannot tickle PDC Sinker");
			}
			
			
		}
		

	};
	
	/**
	 * When true, checkForNewDomain and postSinkerEnumerationActions leave the winch and sinker
	 * aggregators unconfigured, and getInfoString reports serial routing as console.
	 */
	public ObservableObject<Boolean> debugSinker = new ObservableObject<>(false);
	
	/**
	 * The running or last payload power-on task; integratorPayloadPowerOn starts a new one only
	 * when this is null or done.
	 */
	CompletableFuture<Boolean> payloadOnTask = null;
	/**
	 * nanoTime at which the current payload power-on task started, used for the elapsed period in
	 * its reports.
	 */
	long startPayloadOnTask = 0;
	/**
	 * Human-readable stage of the payload power-on task, with its timeout and deadline, returned
	 * to callers who ask while it runs.
	 */
	String stagePayloadOnTask = "";
	
	/**
	 * Module handlers keyed by slot for the winch, thin line power comms and sinker modules;
	 * handleModuleUpdates uses UKNOWN_MODULE for any other slot.
	 */
	protected Map<Integer, Consumer<WinchDevice.WinchModule>> moduleHandlers = new HashMap<Integer,Consumer<WinchDevice.WinchModule>>(){{
		put(AMPSPorts.WinchDeviceIndentifiers.PDCWinch.slotNumber, module -> handleModuleWinch(module));
		put(AMPSPorts.WinchDeviceIndentifiers.ThinLinePowerComs.slotNumber, module -> handleModuleThinline(module));
		put(AMPSPorts.WinchDeviceIndentifiers.PDCSinker.slotNumber, module -> handleModuleSinker(module));
	}};

	/**
	 * The running or finished winchOff task; isShuttingDown is true while it is still running.
	 */
	CompletableFuture<String> shutdownFuture;

	/**
	 * Largest difference in total turns, 0.1, that trim() accepts between the current and the
	 * adjusted model.
	 */
	public static final double TRIM_TOLERANCE = 0.1;

	/**
	 * Pending power-off of the whole winch after a failure, or null; set by schedulePowerOffWinch
	 * and cleared when it fires or is cancelled.
	 */
	ScheduledFuture<?> shutdownTask;
	private AtomicBoolean activePolling = new AtomicBoolean(false);

	/**
	 * This class holds implementation specific hooks that allow the phased commands to be developed correctly
	 */
	private final CommandAPI api = new CommandAPI() {

		// Estimated depth from the surface for a cable length, from the device settings and the
		// current model; NaN while no model is loaded.
		@Override
		public double convertMetersOfCableToEstimatedDepthFromSurface(double cableLengthMeters) {
			return WinchDevice.this.convertCableLengthToEstimatedDepthFromSurface(cableLengthMeters);
		}

		// Replaces any running schedule; with delayMS 0 and a 10s interval, pollingCallback runs
		// now, then at 10 s, 20 s and so on.
		@Override
		public void startPolling(long delayMS) {
			inform("startPolling");
			stopPolling();
			pollingFuture = executor.scheduleAtFixedRate(pollingCallback, delayMS, pollingInterval.get().getMilliseconds(), TimeUnit.MILLISECONDS);
		}

		// Builds a snapshot with the given status and bits and records it as lastPollingData;
		// refused once winchOff's shutdown is in progress so commands stop reading the winch.
		@Override
		public PollingData getPollingData(AMPSAccess access, WinchStatus winchStatus, TSMCHwBits tsmcBits) throws WinchException {
			if (isShuttingDown()) {
				throw new WinchException(WinchException.Subtype.ABORTED_BY_USER, "shutting down");
			}
			PollingData result = new PollingData(access, winchStatus, tsmcBits);
			lastPollingData = result;
			return result;
		}

		@Override
		public TimeInterval getPollingInterval() {
			return pollingInterval.get();
		}

		// Schedules a motor controller power-off only when auto power-off is enabled, the last
		// poll found the controller powered with the brake commanded, and none is already pending.
		@Override
		public void startAutoPowerOffCtrlCallback() {
			if (autoPowerOffEnable.isTrue() && lastPollingData!=null && lastPollingData.readyToPowerDown && powerDownCtrlFuture==null) {
				inform("scheduling auto power-off in "+autoPowerOffTimeout);
				// The field is cleared first so a later call can schedule again, and
				// autoPowerOffEnable is read again when the delay ends, so disabling it meanwhile
				// turns the power-off into a note.
				powerDownCtrlFuture = executor.schedule(() -> {
					powerDownCtrlFuture = null;
					if (autoPowerOffEnable.isTrue()) {
						warn("powerDown-callback: powering off controller");
						try {
							// Runs a PowerCommand with power false through the executor's
							// runCommand; a failure is logged and not retried.
							commandExecutor.runCommand(new PowerCommand(
									false, shortTimeout.get(), "", getDevice(), ampsAccess.get(), api, null), true);
						} catch (Throwable t) {
							severe("powerDown-callback: while powering down automatically caught " + ExceptionUtils.getStackTrace(t));
						}
					} else {
						note("powerDown-callback: powering off controller (ignored since autoPowerOffEnable=false)");
					}
				}, autoPowerOffTimeout.get().getMilliseconds(), TimeUnit.MILLISECONDS);
			}
		}

		// Cancels without interrupting, so a power-off already running finishes.
		@Override
		public void stopAutoPowerOffCtrlCallback() {
			inform("stopping auto power-off callback");
			// Read once, since the scheduled power-off clears the field when it fires.
			ScheduledFuture<?> future = powerDownCtrlFuture;
			if (future!=null) {
				future.cancel(false);
				powerDownCtrlFuture = null;
			}
		}

		// One poll: read the full status group, merge it into winchConfigCache, rewrite CONFIG
		// when it differs from defaultConfigBits, then build or refresh the model from the
		// registers. Any failure is logged and published, and when shutdownOnFailureEnabled is set
		// it schedules a winch power-off. Web status is sent every time, success or not.
		private final Runnable pollTask = () -> {
			final String methodName = "pollTask";
			AMPSAccess access = ampsAccess.get();
			// Without an available domain nothing is read, but the web status update at the end
			// still runs.
			if (isShuttingDown() || access==null || !access.domainAvailable()) {
				//nothing to poll without an available AMPS domain
			} else try {
				// Passing true asks the constructor to read FULL_STATUS_MANUALLY_DEFINED rather
				// than STATUS_SET.
				lastPollingData = new PollingData(access, null, null, true);
				note(() -> "pollTask: PollingData: "+lastPollingData);

				winchConfigCache.mergeFields(lastPollingData.cache);
				note(() -> "pollTask: ConfigCache: "+winchConfigCache);
				RegCache.Reading reading = winchConfigCache.get(WinchPortField.CONFIG);
				//check for matching config and reset if needed
				if (reading!=null && reading.value==defaultConfigBits.getBits()) {
					note("CONFIG file matches defaults");
				} else {
					if (reading!=null) {
						note("current CONFIG field is " + new WinchConfigBits(reading.value));
					}
					note("Overwriting CONFIG field with default: " + defaultConfigBits);
					// The cache is updated only after the checked write returns, so it never
					// claims a value the winch refused.
					access.writeIntFieldChecked(WinchPortField.CONFIG, defaultConfigBits.getBits());
					winchConfigCache.put(new RegCache.Reading(WinchPortField.CONFIG, defaultConfigBits.getBits()));
				}

				reading = winchConfigCache.get(WinchPortField.WINCH_MODEL);

				if (reading!=null) {
					//noinspection StatementWithEmptyBody
					if (winchModel.get()==null) {
						try {
							//check for the winch model if we don't have one already
							WinchModelConfig baseLineModel=winchModels.get().getOrDefault(reading.value, thinLinePowered);
							WinchModelConfig model = new WinchModelConfig(baseLineModel, winchConfigCache);
							note("updated baseline with winch registers:", model);
							correctWinchModel(model);
						} catch (WinchException t) {
							warn("failed to construct model with pdc register fields", t.getMessage());
							winchWebStatus.set(WinchWebStatus.Setting.winchModelError, t.getMessage());
							throw t;
						}
					} else if (isUpdatingModel()) {
						//do nothing while the model is being updated
					} else {
						// For a loaded model, updateFromRegisters returns true when the registers
						// changed it, and correctWinchModel then writes the changed model back; if
						// the update throws, the last good model is written back before the
						// exception reaches the catch below.
						WinchModelConfig currentModel = winchModel.get();
						try {
							if (currentModel.updateFromRegisters(winchConfigCache)) {
								correctWinchModel(currentModel);
							}
						} catch (@SuppressWarnings("CaughtExceptionImmediatelyRethrown") WinchException t) {
							warn("failed to update model",
									t.getMessage(),
									"\nrestoring last good registers:", currentModel.toRegisters(),
									"\npdc registers:", winchConfigCache);
							correctWinchModel(currentModel);
							throw t;
						}
					}
				}
				//model is valid, so remove any previous message
				if (winchModel.get()!=null && winchWebStatus.get(WinchWebStatus.Setting.winchModelError)!=null) {
					note("model loaded, so clearing any previous error messages");
					winchWebStatus.remove(WinchWebStatus.Setting.winchModelError);
				}
				winchWebStatus.remove(WinchWebStatus.Setting.winchPollingException);
			} catch (Throwable ex) {
				severe("pollTask: caught " + ExceptionUtils.getStackTrace(ex));
				if (shutdownOnFailureEnabled.isTrue()) {
					schedulePowerOffWinch();
				}
				winchWebStatus.set(WinchWebStatus.Setting.winchPollingException, ex.getMessage());
			}
			// The leading true forces a send even when nothing changed, so the status timestamp
			// reaches clients on each poll.
			notifyWebStatus(true,
					updateWebStatus(),
					winchWebStatus.set(WinchWebStatus.Setting.statusTimestamp, ISO8601Date.toString(time.currentTimeMillis())));
		};
		CompletableFuture<?> pollTaskFuture = null;
		// Starts a poll only when the previous one has finished; a slow poll therefore skips ticks
		// instead of piling up, and module enumeration is requested once per started poll.
		private final Runnable pollingCallback = () -> {
			final String methodName = "pollingCallback";
			note(() -> "pollingCallback(): active:", pollTaskFuture==null);
			//pollTaskFuture is also changed by stopPolling, so work on a local copy
			CompletableFuture<?> task = pollTaskFuture;
			if (task==null || task.isDone()) {
				pollTaskFuture = CompletableFuture.runAsync(pollTask, executor);
				if (ampsAccess.get()==null || isShuttingDown()) {
					warn(methodName, "shutting down, skipping enumeration");
				} else {
					ampsAccess.get().enumerateModules();
				}
			} else {
				note(() -> "pollingCallback", "previous poll not complete");
			}
		};

		// The schedule is cancelled without interrupting, while a poll in progress is cancelled
		// with interrupt, and both fields are cleared so startPolling builds fresh ones.
		@Override
		public void stopPolling() {
			inform("stopPolling");
			if (pollingFuture!=null) {
				pollingFuture.cancel(false);
				pollingFuture=null;
			}
			if (pollTaskFuture!=null) {
				pollTaskFuture.cancel(true);
				pollTaskFuture = null;
			}
		}

		@Override
		public void updatePollingData(PollingData pollingData) {
			lastPollingData = pollingData;
		}

		@Override
		public void verifyStarted(String methodName) {
			getDevice().verifyStarted(methodName);
		}

		// An empty text means no command is executing, which sets the executing flag to false;
		// start() calls this with empty strings to begin in that state.
		@Override
		public void noteExecuting(String text, String control) {
			note(() -> "noteExecuting text=\""+text+"\" control=\""+control+"\"");
			notifyWebStatus(
					winchWebStatus.set(WinchWebStatus.Setting.executingText, text),
					winchWebStatus.set(WinchWebStatus.Setting.executingControl, control),
					winchWebStatus.set(WinchWebStatus.Setting.executing, !text.isEmpty()));
		}

		// Reads the update rate from the cached CONFIG word, or from defaultConfigBits when no
		// reading has been cached yet.
		@Override
		public int getMCUpdateRateSec() {
			RegCache.Reading reading = winchConfigCache.get(WinchPortField.CONFIG);

			WinchConfigBits configBits = reading==null ? defaultConfigBits : new WinchConfigBits(reading.value);
			int result = configBits.periodicUpdateRateSec();
			return result;
		}

		// Uses the drum position of the last poll when present; otherwise reads the winch once
		// through getPollingData, which also replaces lastPollingData.
		@Override
		public int getLastDrumPos(AMPSAccess amps) throws WinchException {
			PollingData last=lastPollingData;
			RegCache.Reading reading;
			int result;
			if (last!=null && (reading = last.cache.get(WinchPortField.DRUM_POS))!=null) {
				result=reading.value;
			} else {
				last = getPollingData(amps, null, null);
				result=last.cache.get(WinchPortField.DRUM_POS).value;
			}
			return result;
		}

		@Override
		public LogToDisk getLogToDisk() {
			return winchLog;
		}

		@Override
		public PollingData getLastPollingData() {
			return lastPollingData;
		}

		@Override
		public WinchModelConfig getModel() {
			return winchModel.get();
		}

		/**
		 * Writes the field to the device unless the cache already holds the same value.
		 */
		@Override
		public void writeConfigThruCache(WinchPortField field, int value) throws WinchException {
			final String methodName = "writeConfigThruCache";
			RegCache.Reading reading = winchConfigCache.get(field);
			// The write is skipped only when winchConfigCache already holds this value, so the
			// check is as fresh as the last poll or confirmed write.
			if (reading==null || reading.value!=value) {

				inform(methodName + ": setting " + field + " to " + value);
				AMPSAccess amps = verifyStartedAndAccessible(methodName);
				amps.writeIntFieldChecked(field, value);
				winchConfigCache.put(new RegCache.Reading(field, value));//update cache since the set was confirmed
			} else {
				note(() -> methodName + ": " + field + " is already " + value);
			}
		}

		/**
		 * Writes the field to the device and records the value in the cache.
		 */
		@Override
		public void writeConfigAndUpdateCache(WinchPortField field, int value) throws WinchException {
			// Unlike writeConfigThruCache, this writes even when the cache already holds the
			// value, which also refreshes a cache entry that may no longer match the winch.
			final String methodName = "writeConfigAndUpdateCache";
			inform(methodName + ": setting " + field + " to " + value + " (0x" + Integer.toString(value, 16) + ")");
			AMPSAccess amps = verifyStartedAndAccessible(methodName);
			amps.writeIntFieldChecked(field, value);
			winchConfigCache.put(new RegCache.Reading(field, value));
		}

		@Override
		public double getMinLengthM(final AMPSAccess amps, final WinchModelConfig wmc) throws WinchException {
			// Each of these limits first throws IllegalStateException when the device is not
			// alive, is disabled, is off or has no AMPS access, and only then reads the given
			// model.
			verifyStartedAndAccessible("getMinLengthM");
			double result = wmc.getMinWorkingLengthM();
			return result;
		}

		@Override
		public double getMaxLengthM(final AMPSAccess amps, final WinchModelConfig wmc) throws WinchException {
			verifyStartedAndAccessible("getMaxLengthM");
			double result = wmc.getMaxWorkingLengthM();
			return result;
		}

		@Override
		public double getSegmentLengthM(final AMPSAccess amps, final WinchModelConfig wmc) throws WinchException {
			verifyStartedAndAccessible("getSegmentLengthM");
			final double result = wmc.getSegmentLengthM();
			return result;
		}

		@Override
		public int getInterSegmentWaitSec(final AMPSAccess amps, final WinchModelConfig wmc) throws WinchException {
			verifyStartedAndAccessible("getInterSegmentWaitSec");
			final int result = wmc.getI_s_waitSec();
			return result;
		}

		@Override
		public double getUmbilicalLengthMeters() {
			return umbilicalLengthMeters.get();
		}

		@Override
		public ObservableObject<DepthUpdate> getDepthLastUpdate() {
			return lastDepthUpdate;
		}

		@Override public boolean isDepthSensorRequired() {
			return depthSensorRequired.get();
		}
		@Override
		public boolean autoPowerOnThinLineEnabled() {
			return autoPowerOnThinLine.get();
		}

		@Override
		public boolean autoPowerOnSinkerPayloadEnabled() {
			return autoPowerOnSinkerPayload.get();
		}

		@Override
		public boolean getThinLinePowerState() {
			return thinLinePowerState.get();
		}

		// Sends the root cause message as JSON; the TreeMap sorts the keys, giving
		// {"errormessage":"...","message":"execerror"}. A failed send is only logged.
		@Override
		public void forwardExceptionToRequester(Throwable t, WebSocket requester) {
			final String methodName = "forwardExceptionToRequester";
			Map<String, Object> msgmap = new TreeMap<>();
			msgmap.put("message", "execerror");
			msgmap.put("errormessage", ExceptionUtils.getRootCause(t).getMessage());
			try {
				final String json = JSON.std.without(JSON.Feature.PRETTY_PRINT_OUTPUT).asString(msgmap);
				inform("sending resulting error to " + requester.getRemoteSocketAddress() + ": " + json);
				requester.send(json);
			} catch (Throwable inner) {
				severe(methodName + ": caught while sending error message to "+requester+": "+ ExceptionUtils.getStackTrace(inner));
			}
		}

		@Override
		public int getOvershootTolerance() {
			return overshootTolerance.get();
		}

		@Override
		public int getUndershootTolerance() {
			return undershootTolerance.get();
		}

		@Override
		public TimeInterval getMotionTimeout() {
			return motionTimeout.get();
		}

		@Override
		public TimeInterval getShortTimeout() {
			return shortTimeout.get();
		}

		// Every announcement goes to the winch log; the enforcer then limits how often they become
		// events, and its callback in start() adds the count of dropped messages.
		@Override
		public void announceEvent(String text) {
			winchLog.writeToLog("Winch", text);
			IntervalEnforcer<String> enforcer = announcementEnforcer.get();
			if (enforcer!=null) {
				enforcer.announce(text);
			}
		}

		@Override
		public void setAutoCastFinished() {
			autoCastRunning.set(false);
		}

		@Override
		public void setAutoCastStarting() {
			autoCastRunning.set(true);
		}

		@Override
		public TimeInterval getAutoPowerOffTimeout() {
			return autoPowerOffTimeout.get();
		}

		@Override
		public double getDepthTolerance() {
			return depthTolerance.get();
		}

		/**
		 * Returns the static cable length offset
		 */
		@Override
		public double getStaticOffset() {
			return cableLengthOffset.get();
		}
	};

    /**
     * Kept in a field so that stopExecution unsubscribes the same listener instance that
     * startExecution subscribed.
     */
    final AMPSDomainListener domainListener = (domain) -> checkForNewDomain(domain);

	/**
	 * The running thin line power comms tickler, if any; checkForNewDomain cancels it and waits
	 * before starting a new one.
	 */
	private volatile ScheduledFuture<?> ticklerTLPCFuture = null;

    /**
     * Checked at the top of every iteration of both loops of ticklerPDCTLPC, so cancelling takes
     * effect within one 5 second sleep.
     */
    private volatile boolean ticklerTLPDCFutureInterrupt = false;
    /**
     * Wakes the thin line power comms module (slot ThinLinePowerComs) and waits for it to appear.
     * The first loop tickles it until the response validates; the second waits until the module is
     * in moduleMap and its thin line power port address resolves. When both succeed and
     * autoPowerOnThinLine is set, the thin line is powered on. Each loop makes up to 120 attempts
     * 5 seconds apart.
     */
    private final Runnable ticklerPDCTLPC = () -> {
        AMPSPorts.WinchDeviceIndentifiers id = AMPSPorts.WinchDeviceIndentifiers.ThinLinePowerComs;
        boolean notDone = true;
        int maxIters = 120;
        long sleepTimeMs = 5000;
        boolean gotResponse = false;
        inform("Tickling the " + id.name());
        String out = null;
        for (int i = 0; i < maxIters; i++) {
            if ((ampsAccess.get() == null) || !domainAvailable() || isShuttingDown() || this.ticklerTLPDCFutureInterrupt) {
                inform(id.name() + " Tickler: Told to give up tickling the " + id.name() + ". Exiting");
                return;
            }
            // Tickling is tried only once AMPS has enumerated the slot; otherwise the loop just
            // sleeps and checks again.
            if (ampsAccess.get().isEnumerated(id.slotNumber)) {
                gotResponse = TickleModule(id, i);
                if (gotResponse) {
                    break;
                }
            }
            sleep(5000);
        }
        if (!gotResponse) {
            warn("Unable to tickle the " + id.name());
            // (120 * 5000) / 60000 gives the 10 minutes in the alarm text; the second loop still
            // runs after this alarm.
            winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, "WARNING, unable to tickle the " + id.name() + " after " + (maxIters * sleepTimeMs) / 60000 + " minutes. Will be unable to power on the thin line until the " + id.name() + " is enumerated in Regulus (Winch \"slot 1\")");
        } else {
            inform("Succeeded: Tickled the " + id.name() + " module, should be available in Regulus shortly");
        }

        boolean success = false;
        for (int i = 0; i < maxIters; i++) {
            if ((ampsAccess.get() == null) || !domainAvailable() || isShuttingDown() || this.ticklerTLPDCFutureInterrupt) {
                inform(id.name() + " Tickler: Told to give up tickling the " + id.name() + ". Exiting");
                return;
            }
            inform("Attempt #" + (i + 1) + " to find the " + id.name() + " module");
            try {
                // The module is found when handleModule has put it in moduleMap and GetAddress
                // resolves the port; GetAddress throws WinchException until then, which only logs
                // and retries.
                if (moduleMap.containsKey(id.slotNumber) && ampsAccessForWinch.get() != null) {
                    ampsAccessForWinch.get().GetAddress(id, AMPSPorts.WinchAmpsPorts.ThinLinePowerControl, true);
                    winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "Winch Thin Line Power Comms module is available. " + ((autoPowerOnThinLine.get()) ? "Auto power on thin line enabled, will attempt to power on the thin line" : "Will not power on the thin line, as auto power on thin line is disabled"));
                    success = true;
                    break;
                }
            } catch (WinchException ex) {
                inform("Regulus didn't find the " + id.name() + " module yet");
            }
            sleep(5000);
        }
        if (!success) {
            winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, "Winch: Unable to find the " + id.name() + " module after the plugin succeeded in manually tickling it. It is not enumerated by Regulus after " + (maxIters * sleepTimeMs) / 60000 + " minutes. Will be unable to power on the thin line until the " + id.name() + " is enumerated in Regulus (Winch \"slot 1\")");
        } else {
            // Powering on here also starts the PDC sinker tickler, through powerOnThinLine.
            if (autoPowerOnThinLine.get()) {
                try {
                    this.powerOnThinLine();
                    winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "Winch: Automatically powered on the thin line. Will look for the PDC Sinker");
                } catch (WinchException ex) {
                    warn("Winch: automatic thin line power on failed: ", ex);
                }
            }
        }
    };
    
    // Guards nwsPending, so that only one web status update is queued at a time.
    
    private final Object nwsSynch = new Object();
    /**
     * True while nwsRunnable is queued or running; read and written only under nwsSynch, so at
     * most one send runs at a time.
     */
    private boolean nwsPending = false;

    /**
     * Set to true to use delta status for web transmission
     */
    private boolean useDeltaStatus = false;
    // a highly reusable Runnable to assemble and send this frame's Observable items
    private final Runnable nwsRunnable = () -> {
        String methodName = "rwsRunnable";
        String json = "";
        boolean done;
        do {
            synchronized (nwsSynch) {
                if (winchWebStatus.hasNewItems()) {
                    json = winchWebStatus.getJsonAndClear("status");
                    done = false;
                } else {
                    done = true;
                    nwsPending = false; // setup to accept more requests to setup the rwsRunnable
                }
            }

            if (!done) {
                // A send that fails is logged for that socket only; the other clients still get
                // the JSON.
                Iterator<WebSocket> it = wsEndpoint.iterator();
                while (it.hasNext()) {
                    WebSocket ws = it.next();
                    try {
                        ws.send(json);
                    } catch (Throwable t) {
                        severe("rwsRunnable: while sending json to " + ws.getRemoteSocketAddress() + " caught " + ExceptionUtils.getStackTrace(t));
                    }
                }
            }
        } while (!done);
    };
    /**
     * The last model correction task; correctWinchModel refuses a new model while it is still
     * running.
     */
    CompletableFuture<Boolean> correctionTask;
    /**
     * Runs web socket requests that must not overlap; a second request while one is queued or
     * running throws, and onMessage forwards that to the requester.
     */
    private final SingleThreadSingleFail onMessageExecutor = new SingleThreadSingleFail();

    /**
     * Replaces each configurable observable with the one that getObservable registers under its
     * name, with a description that includes range and default. Listeners are added in start(),
     * which runs after this, so they attach to the registered observables.
     */
    @Override
    public void init() {
        super.init();

        // Booleans and strings get only a default suffix; autoPowerOffEnable is described as "...
        // motor controller (default: true)".
        autoPowerOffEnable = getObservable2("autoPowerOffEnable", autoPowerOffEnable, null, null, autoPowerOffEnableDefault,
                "enables or disables auto power off of motor controller");
        autoPowerOffTimeout = getObservable2("autoPowerOffTimeout", autoPowerOffTimeout, autoPowerOffTimeoutMin,
                autoPowerOffTimeoutMax, autoPowerOffTimeoutDefault,
                "how long to wait before turning off motor controller power after an eligible command completes");
        autoPowerOnThinLine = getObservable2("autoPowerOnThinLine", autoPowerOnThinLine, null, null, false,
                "Auto power on the thin line when the Winch is powered on?");
        autoPowerOnSinkerPayload = getObservable2("autoPowerOnSinkerPayload", autoPowerOnSinkerPayload, null, null, false, "Auto power-on the Sinker Payload port");
        depthSensorRequired = getObservable2("depthSensorRequired", depthSensorRequired, null, null, depthSensorRequiredDefault,
                "configures whether external depth sensor feedback is required when pausing to allow winch line to acheive target depth");
        depthTolerance = getObservable2("depthTolerance", depthTolerance, depthToleranceMin, depthToleranceMax, depthToleranceDefault,
                "how close an external depth sensor reading has to be to the target depth to be considered equivalent",
                o -> StdNumberFormat.metersFmt.format(o));

        motionTimeout = getObservable2("motionTimeout", motionTimeout, motionTimeoutMin, motionTimeoutMax,
                motionTimeoutDefault,
                "the maximum time to wait for completion of a motion");
        pollingInterval = getObservable2("pollingInterval", pollingInterval, pollingIntervalMin, pollingIntervalMax,
                pollingIntervalDefault,
                "pollingInterval: the time delay between status readings");

        overshootTolerance = getObservable2("overshootTolerance", overshootTolerance, overshootToleranceMin, overshootToleranceMax, overshootToleranceDefault,
                "the number of drum position counts by which moves can overshoot (go beyond  target position) without flagging an error");
        undershootTolerance = getObservable2("undershootTolerance", undershootTolerance, undershootToleranceMin, undershootToleranceMax, undershootToleranceDefault,
                "the number of drum position counts by which moves are allowed to miss their target before generating an error");

        maximumSegmentLengthM = getObservable2("maximumSegmentLengthM", maximumSegmentLengthM,
                segmentLengthMinM, segmentLengthMaxM, segmentLengthDefaultM, "Segment length maximum value in meters.",
                o -> StdNumberFormat.metersFmt.format(o));

        shortTimeout = getObservable2("shortTimeout", shortTimeout, shortTimeoutMin, shortTimeoutMax,
                shortTimeoutDefault, "the maximum time to wait for completion of a short-duration command");
        umbilicalLengthMeters = getObservable2(umbilicalLengthName, umbilicalLengthMeters, umbilicalLengthMinM, umbilicalLengthMaxM, umbilicalLengthDefaultM,
                "the length of the installed umbilical (meters), used to calculate minimum winch depth",
                o -> StdNumberFormat.metersFmt.format(o));
        xpPortName = getObservable2("xpPortName", xpPortName, null, null, xpPortNameDefault, "name of the device that controls power to the winch");
        weatherServiceUrl = getObservable2("weatherServiceUrl", weatherServiceUrl, null, null, weatherServiceUrlDefault, "address of the weather service that getSinkerPTCalibrationOffsets asks for the surface pressure and temperature");
        cmdCmpltNotifThresh = getObservable2("cmdCmpltNotifThresh", cmdCmpltNotifThresh, cmdCmpltNotifThreshMin,
                cmdCmpltNotifThreshMax, cmdCmpltNotifThreshDefault,
                "minimum time a command must run in order to get an event announcment when it completes");
        announcementInterval = getObservable2("announcementInterval", announcementInterval, announcementIntervalMin,
                announcementIntervalMax, announcementIntervalDefault, "minimum interval between event announcements");
        maxRetriesForAutoCast = getObservable2("maxRetriesForAutoCast", maxRetriesForAutoCast, maxRetriesForAutoCastMin, maxRetriesForAutoCastMax, maxRetriesForAutoCastDefault, "maxRetriesForAutoCast: maximum retries for each auto cast change depth event");

        cableLengthOffset = getObservable2("cableLengthOffset", cableLengthOffset, null, null, additionalHeightM, "any additional offset required to estimate depth from surface using lenghts of umbilical and stop collar ");

        // Baud rate and the serial fields are numbers with null bounds, so their descriptions
        // still take the range form with both ends formatted by String.valueOf.
        baudRate = getObservable2("Serial Baud Rate", baudRate, null, null, 9600, "User serial baud rate used from Thruster up the Umbilical");
        stopBits = getObservable2("Stop Bits", stopBits, SerialConfiguration.StopBitsInfo.OneStopBit.value, SerialConfiguration.StopBitsInfo.TwoStopBits.value, SerialConfiguration.StopBitsInfo.OneStopBit.value, "User serial stop bits either 1 or 2");
        dataSizeAndParityType = getObservable2("Serial Data Size And Parity Type", dataSizeAndParityType, null, null, 0, "User serial data size and parity type (0 -> 8 BitsNoParity, 1 -> 7 BitsWithParity, 2 -> 9 BitsNoParity, 3 -> 8 BitsWithParity)");
        parityType = getObservable2("Serial Parity Type", parityType, null, null, 0, "User serial parity type: 0 -> Even, 1 -> Odd");
        
        domainWait = getObservable2("domainWait", domainWait, null, null, DEFAULT_DOMAIN_WAIT, "Time to wait for domain to enumerate when using payload on feature");
        modemWait = getObservable2("modemWait", modemWait, null, null, DEFAULT_MODEM_WAIT, "Time to wait for modemWait to enumerate when using payload on feature");
        payloadWait = getObservable2("payloadWait", payloadWait, null, null, DEFAULT_PAYLOAD_WAIT, "Time to wait for payload to enumerate when using payload on feature");

        debugSinker = getObservable2("debugSinker", debugSinker, null, null, Boolean.FALSE, "Toggle on to bypass auto configuration (routing and baud) of winch and sinker aggregator");
    
        shutdownOnFailureEnabled = getObservable2("shutdownOnFailureEnabled", shutdownOnFailureEnabled, null, null, Boolean.TRUE, "Setting to enable/disable auto power off of winch when failure has occured (e.g. polling failures)");
        shutdownOnFailureWait = getObservable2("shutdownOnFailureWait", shutdownOnFailureWait, null, null, DEFAULT_DOMAIN_WAIT, "Time to wait for domain to recover from a failure");

        expansionSwitchReset = getObservable2("expansionSwitchReset", expansionSwitchReset, null, null, Boolean.TRUE, "Re-apply expansion port switch configuration upon domain discovery");
    }

    /**
     * Formats values with String.valueOf; the overload with a Formatter is for values shown in
     * meters.
     */
    private <T> ObservableObject<T> getObservable2(String name, ObservableObject<T> observable, T minVal, T maxVal, T defVal,
            String description) {
        return getObservable2(name, observable, minVal, maxVal, defVal, description, obj -> String.valueOf(obj));
    }

    // Appends the range (for non-boolean, non-string values) and default to the description
    private <T> ObservableObject<T> getObservable2(String name, ObservableObject<T> observable, T minVal, T maxVal, T defVal,
            String description, Formatter formatter) {
        // Worked example: overshootTolerance gets "the number of drum position counts ... without
        // flagging an error (0...100, default: 32)".
        String desc;
        if ((defVal instanceof Boolean) || (defVal instanceof String)) {
            desc = description + " (default: " + formatter.format(defVal) + ")";
        } else {
            desc = description + " (" + formatter.format(minVal) + "..." + formatter.format(maxVal)
                    + ", default: " + formatter.format(defVal) + ")";
        }

        return getObservable(name, observable, desc);
    }


    /**
     * Checks the framework has set the Running state, starts the base service and builds the
     * announcement enforcer and command executor. It then loads the winch models, registers the
     * observable listeners, fixes the power dependency and starts the web socket endpoint, before
     * creating the sensor map. Returns Unchanged, so the state stays as the framework set it.
     */
    @Override
    public ServiceState start()
            throws IllegalStateException
    {
        inform("start()");
        // The logs are built before the state check, so close() can roll them even when start()
        // throws.
        winchLog = new LogToDisk(this, "Winch", alarmReporter);
        polledDataLog = new LogToDisk(this, "WinchPolledData", null);
        ServiceState initialState = getState();
        if (initialState != ServiceState.Running) {
            throw new IllegalStateException("start() unexpectedly called with state=" + initialState);
        }
        super.start();
        // Worked example: three announcements dropped since the last one give "text (3 messages
        // dropped)"; with none dropped the text is passed unchanged.
        IntervalEnforcer.Callback<String> cb = (s, c) -> winchLog
                .reportEventAndLog(Regulus32AlarmTypeIds.WINCH,
                        c == 0 ? String.valueOf(s) : String.valueOf(s) + " (" + c + " messages dropped)");

        IntervalEnforcer<String> ie = new IntervalEnforcer<>(this, "announcementEnforcer", true,
                executor, announcementInterval, cb);
        announcementEnforcer.set(ie);
        ie.start();

        // announces each completed command, or logs an event with the estimated depth when it faulted
        commandExecutor = new CommandExecutor(this, executor, commandQueue, api, cmdCmpltNotifThresh, (d, dt) ->

        {
            // Worked example: a 25-character description becomes its first 20 characters followed
            // by "+"; descriptions of 21 characters or fewer stay whole.
            String dstr = d.toString();
            if (dstr.length() > 21)
            {
                dstr = dstr.substring(0, 20) + "+";
            }
            StringBuilder ms = new StringBuilder().append("Winch command \"").append(dstr).append("\"");
            try
            {
                // awaitCompletion rethrows the command's failure, which sends control to the
                // faulted branch below with the estimated depth of the last poll.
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
        // Models saved in the device parameters win; only when none load are the defaults used and
        // saved, so a deleted model stays deleted.
        if ( (tmpModels = loadWinchModels()).isEmpty()) {
            tmpModels = getDefaultWinchModels();
            saveWinchModels(tmpModels.values());
        }
        winchModels.set(tmpModels);

        // Each listener below forwards to an on...Changed method, most of which publish the new
        // value to web status.
        lastDepthUpdate.addListener( (oo, oldVal, newVal) -> onDepthUpdated(oo, oldVal, newVal));

        initWebStatus();

        api.noteExecuting("","");

        autoPowerOnThinLine.addListener( (oo, oldVal, newVal) -> onAutoPowerOnThinLineChanged(oo, oldVal, newVal));

        thinLinePowerState.addListener( (oo, oldVal, newVal) -> onThinLinePowerChanged(oo, oldVal, newVal));

        depthSensorRequired.addListener( (oo, oldVal, newVal) -> onRdsRequiredChanged(oo, oldVal, newVal));

        umbilicalLengthMeters.addListener( (oo, oldVal, newVal) -> onValueChanged(oo, oldVal, newVal));

        pdcSinkerAvailable.addListener( (oo, oldVal, newVal) -> onSinkerAvailableChanged(oo, oldVal, newVal));

        sinkerPayloadPowerState.addListener( (oo, oldVal, newVal) -> onSinkerPayloadPowerChanged(oo, oldVal, newVal));

        xpPortName.addListener( (oo, oldVal, newVal) -> onExpansionPortChanged(oo, oldVal, newVal));
        // The expansion port is made a power dependency here as well as on each change of its name.
        correctPowerDependencies();

        wsEndpoint.subscribe(this);
        wsEndpoint.start();

        final Service self = this;
        // Power changes reset state on OFF and recompute the service state; enable and state
        // changes are mirrored to web status.
        getActualPowerProperty().addListener((oo, oldVal, newVal) -> onWinchPowerChanged(self, oo, oldVal, newVal));

        enabled().addListener( (oo, oldVal, newVal) -> onWinchEnabledChanged(self, oo, oldVal, newVal));

        state().addListener((oo, oldVal, newVal) -> onWinchStateChanged(self, oo, oldVal, newVal));

        pollingInterval.addListener((oo, oldVal, newVal) -> onPollingIntervalChanged(self, oo, oldVal, newVal));

        // Created here rather than at field initialization, so searchForPressTemp has no map, and
        // its callers see a NullPointerException, before start().
        PDCPressAndTemp.set(new EnumMap<>(PressureAndTemperature_0x600A_0000.PressAndTempLocation.class));
        shutdownOnFailureEnabled.addListener((oo, oldVal, newVal) -> onPowerOffFlagChanged(oo, oldVal, newVal));

        // Quiets the service's verbose logging; GetSinkerModemAggregatorStatus only logs its
        // failures when verbose is on.
        setVerbose(false);

        return ServiceState.Unchanged;
    }

    /** Clears the cached winch configuration, model, modules and power flags, and resets the web status. */
    public void resetState()
    {
        // Forgets everything learned from the winch so the next domain builds model, modules and
        // cache from scratch; lastModel keeps the model that was in use.
        winchConfigCache.clear();
        lastModel = Optional.ofNullable(winchModel.get());
        winchModel.set(null);
        moduleMap.clear();

        // Setting these to false fires the power and availability listeners, which also clear the
        // sinker modem and power port references.
        thinLinePowerState.set(false);
        pdcSinkerAvailable.set(false);
        sinkerPayloadPowerState.set(false);

        // Clearing the requested states means that, when modules next report, the port handlers
        // switch any powered thin line or sinker port off until power is asked for again.
        enableSinkerPowerPort = enableThinlinePowerPort = false;
        cancelAllFutures();
        resetWinchWebStatus();
    }

    /**
     * Replaces the status object rather than clearing it, then marks everything for retransmission
     * so connected clients get a complete fresh status.
     */
    public void resetWinchWebStatus()
    {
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
        // The auto power on thin line settings are each written twice, once from get() and once
        // from isTrue(); the power fields start as OFF until a handler reports otherwise.
        winchWebStatus.set(WinchWebStatus.Setting.cmdArg_autoPowerOnThinLineArg, autoPowerOnThinLine.get());
        winchWebStatus.set(WinchWebStatus.Setting.autoPowerOnThinLineDisplay, autoPowerOnThinLine.get());

        winchWebStatus.set(WinchWebStatus.Setting.cmdArg_rdsRequired, false);
        winchWebStatus.set(WinchWebStatus.Setting.winchEn, isEnabled());
        winchWebStatus.set(WinchWebStatus.Setting.winchState, getState());
        winchWebStatus.set(WinchWebStatus.Setting.winchFnd,  (ampsAccess.get() == null) ? false:
                ampsAccess.get().domainAvailable());

        winchWebStatus.set(WinchWebStatus.Setting.thinLinePower, Device.PowerState.OFF.toString());
        winchWebStatus.set(WinchWebStatus.Setting.autoPowerOnThinLineDisplay, autoPowerOnThinLine.isTrue());
        winchWebStatus.set(WinchWebStatus.Setting.cmdArg_autoPowerOnThinLineArg, autoPowerOnThinLine.isTrue());

        winchWebStatus.set(WinchWebStatus.Setting.winchPower, Device.PowerState.OFF);
    }



    /**
     * The logs are rolled on every close, but cleanup and the base close run only while the
     * service has not reached its Terminal stage.
     */
    @Override
    public void close()
    {
        inform("close()");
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

        if (getState().stage != ServiceState.Stage.Terminal)
            try {
                cleanupThis();
            } finally {
                super.close();
            }
    }

    /**
     * Stops execution first, which stops and brakes the winch while AMPS access may still exist,
     * then closes the enforcer, the message executor, the command executor and the endpoint. Power
     * is forced off only when some requester still holds it.
     */
    private void cleanupThis()
    {
        String ldn = "cleanupThis";
        stopExecution();

        try
        {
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
        // stop and power-off steps. The executor is null when start() failed before making it.
        if (commandExecutor != null) commandExecutor.close();
        wsEndpoint.unsubscribe(this);
        try {
            wsEndpoint.stop();
        } catch (Throwable x) {
            severe("cleanupThis: caught on stop (ignored): " + ExceptionUtils.getStackTrace(x));
        }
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

    /**
     * Closes the service first if it is still alive, then asserts it reached Terminal; the base
     * undeploy runs even when close throws.
     */
    @Override
    public void undeploy()
    {
        inform("undeploy()");
        try {
            if (context != null) {
                try {
                    if (getState().stage != ServiceState.Stage.Terminal) {
                        this.close();
                    }
                } finally {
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
        // Adds the status of both AMPS accesses when present, then each configurable setting, the
        // models, the register cache and the last poll's record, so one map shows everything a
        // maintainer may need.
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
        // After the base action, execution starts (domain discovery), and a failure power-off is
        // scheduled in case no working winch domain appears; checkForNewDomain cancels it once one
        // does.
        super.postPowerOnAction();
        startExecution();
        winchMonitor.winchWasTurnedOn();
        warn(Logger.hereMethod(), "scheduling power off winch if domain isn't functional after", shutdownOnFailureWait.get());
        schedulePowerOffWinch();
    }

    @Override
    public void prePowerOffAction() throws Exception
    {
        // Execution is stopped before power goes, so stopAndBrake can still reach the winch.
        winchMonitor.winchWasTurnedOff();
        stopExecution();
        super.prePowerOffAction();
    }

    @Override
    public void postPowerOffAction() throws Exception
    {
        // After power is off, cached state is reset and the AMPS references and handoff queues are
        // cleared, so nothing refers to the old domain.
        super.postPowerOffAction();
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
        // Returns once the command is started; progress and errors reach shore as events, and a
        // busy executor is not treated as an error because throwIfBusy is false.
        start_autoCastCycle(depthToPayOut, delayTimeAtEnd, depthToPayIn, delayTimeUntilRepeat, null, false);
        return "Auto cast cycle initiated. Will report status to shore";
    }

    /**
     * Adds umbilical length, the model's stop collar length and the static offset to the cable
     * length. With defaults (8 m umbilical, 2 m collar, 1 m offset), 10 m of cable gives 10 + 8 +
     * 2 + 1 = 21 m; with no model the result is NaN.
     */
    public double convertCableLengthToEstimatedDepthFromSurface(double cableLengthMeters){
        final double umb = umbilicalLengthMeters.get();
        final double offset = cableLengthOffset.get();
        if(winchModel.get() == null) return Double.NaN;//model not yet set, cannot give an estimate

        WinchModelConfig model = winchModel.get();
        final double stop = model.getStopCollarLengthM();

        final double calculatedDepthFromSurface = cableLengthMeters + umb + stop + offset;

        return calculatedDepthFromSurface;
    }

    /**
     * The model's minimum working length converted to depth from the surface; with the 150 m
     * defaults, 0 m becomes 11 m.
     */
    public double getMinWorkingWorkingLengthEstimatedFromSurface() throws WinchException
    {
        WinchModelConfig model = Optional.ofNullable(winchModel.get())
                .orElseThrow(()->new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN, "Model has not been constructed"));

        return convertCableLengthToEstimatedDepthFromSurface(model.getMinWorkingLengthM());
    }

    /**
     * The truncated maximum working length converted to depth from the surface; a truncated 150 m
     * becomes 161 m with default settings.
     */
    public double getMaxWorkingWorkingLengthEstimatedFromSurface() throws WinchException
    {
        WinchModelConfig model = Optional.ofNullable(winchModel.get())
                .orElseThrow(()->new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN, "Model has not been constructed"));

        return convertCableLengthToEstimatedDepthFromSurface(model.getMaxWorkingLengthMTruncated());
    }

    /**
     * The truncated usable line length converted to depth from the surface.
     */
    public double getUseableLineLengthEstimatedFromSurface() throws WinchException
    {
        WinchModelConfig model = Optional.ofNullable(winchModel.get())
                .orElseThrow(()->new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN, "Model has not been constructed"));

        return convertCableLengthToEstimatedDepthFromSurface(model.getUsableLineLengthMTruncated());
    }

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
        // Checked in order: above the maximum working length, above the usable length, below the
        // minimum; the first failure throws with both values formatted in meters.
        WinchModelConfig model = Optional.ofNullable(winchModel.get())
                    .orElseThrow(() -> new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN,"Model has not been constructed"));   
        double maxWorkingLength = model.getMaxWorkingLengthMTruncated();
        double minWorkingLength = model.getMinWorkingLengthM();
        double usableLength = model.getUsableLineLengthMTruncated();     
       
        if (cableLength > maxWorkingLength) throw new IllegalArgumentException("The cable length " + StdNumberFormat.metersFmt.format(cableLength) + " must be less than or equal to the maximum cable length "+StdNumberFormat.metersFmt.format(maxWorkingLength));
        if (cableLength > usableLength) throw new IllegalArgumentException("The cable length " + StdNumberFormat.metersFmt.format(cableLength) + " must be less than or equal to the usable cable length " + StdNumberFormat.metersFmt.format(usableLength));
        if (cableLength < minWorkingLength) throw new IllegalArgumentException("The cable length " + StdNumberFormat.metersFmt.format(cableLength) + " must be greater than or equal to the minimum cable length " + StdNumberFormat.metersFmt.format(minWorkingLength));
    }
    
    /**
     * Sets the model directly without writing registers, unlike correctWinchModel.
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
        // Worked example with default settings and a 150 m model: the limits are 11 m and 161 m
        // from the surface, so 5 m throws for being below the minimum and 170 m throws for being
        // above the maximum.
        double minWorkingLengthM = getMinWorkingWorkingLengthEstimatedFromSurface();
        double maxWorkingLengthM = getMaxWorkingWorkingLengthEstimatedFromSurface();
        double useLineLengthM = getUseableLineLengthEstimatedFromSurface();
        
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
        // The access check comes before parsing, so a powered-off winch is reported before a bad
        // time string is.
        AMPSAccess access = verifyStartedAndAccessible(methodName);
        
        // The delays are parsed as TimeInterval strings such as "5m" or "1h"; a null throws from
        // Val.notNull before parsing.
        TimeInterval sleepAtDepthInterval = new TimeInterval(Val.notNull(sleepAtDepth,"sleepAtDepth").trim());
        TimeInterval repeatDelayInterval = new TimeInterval(Val.notNull(repeatDelay,"repeatDelay").trim());
        
        // Both depths are checked as depths from the surface, so a value inside the cable limits
        // but not inside the surface-based limits is refused.
        testIfDepthIsBetweenMinAndMaxWorkingLengths(payOutDepth); // does the payOutDepth meet limits?
        testIfDepthIsBetweenMinAndMaxWorkingLengths(payInDepth); // does the payInDepth meet limits?
        
        // A running auto cast is stopped and braked first; if that fails, the new cycle is not
        // started and the failure is rethrown as a WinchException.
        if (autoCastRunning.get()) {
            try {
                stopAndBrake();
            } catch (Throwable t) {
                throw new WinchException(WinchException.Subtype.RETHROWN_EXCEPTION,"Auto cast was already running, but unable to stop it. Error: "+t.getMessage());
            }
            autoCastRunning.set(false);
        }
        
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
        // The arguments are published to web status before the command starts, so clients see them
        // even when a busy executor refuses it.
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
            TimeInterval ti;
            try {
                // Parse failures of any kind become IllegalArgumentException naming the parameter
                // and the given text.
                ti = new TimeInterval(Val.notNull(timeInterval,paramName).trim());
            } catch (Throwable t) {
                throw new IllegalArgumentException(paramName+" value \""+timeInterval+"\" could not be converted to TimeInterval",t);
            }
            // Range is checked first; then a nonzero value below 100 ms is refused. For example 50
            // ms fails, while 0 ms and 100 ms pass the second check.
            long ms = Val.inclusiveBetween(new TimeInterval(lowerLimit),new TimeInterval(upperLimit),ti,paramName).getMilliseconds();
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
        verifyStartedAndAccessible(methodName);

        inform(new Object[]{methodName,methodName
            +" schedule="+schedule
            +" payOutDepth="+payOutDepth
            +" sleepAtDepth="+sleepAtDepth
            +" payInDepth="+payInDepth
        });                

        // The schedule and sleep are validated and published, so web clients show the request even
        // though the method then throws.
        schedule = Val.notNull(schedule, "scheudle cannot be null").trim();
        TimeInterval sleepAtDepthInterval = getTimeInterval(sleepAtDepth,"sleepAtDepth","1s","1d");
        notifyWebStatus(
           winchWebStatus.set(WinchWebStatus.Setting.cmdArg_acsSchedule,schedule),
           winchWebStatus.set(WinchWebStatus.Setting.cmdArg_acsPayOutDepth,payOutDepth),
           winchWebStatus.set(WinchWebStatus.Setting.cmdArg_acsSleepAtDepth,sleepAtDepthInterval.toString()),
           winchWebStatus.set(WinchWebStatus.Setting.cmdArg_acsPayInDepth,payInDepth)
        );
        throw new UnsupportedOperationException(methodName+" is not implemented  yet");         
    }
    
    
    //////////////////////////////
    //// Auto Pay-In if IDLE  ////
    //////////////////////////////
    
    // Not implemented yet: validates the idle timeout and publishes it to the web status, then throws.
    public String autoPayIn(String idleTimeout) throws UnsupportedOperationException {
       String methodName = "autoPayIn";
       // A null timeout is reported as an empty one, and the check comes before the access check.
       try {
            Val.notNull(idleTimeout, "Idle Timeout cannot be null");
        } catch (NullPointerException ex) {
            throw new IllegalArgumentException("ERROR: Auto Pay-In did not execute: Idle Timeout was empty.");
        }

       verifyStartedAndAccessible(methodName);
       inform(new Object[]{methodName,methodName+" idleTimeout="+idleTimeout.trim()});
       TimeInterval idleTimeoutInterval;
       try {
            // The idle timeout must lie within 1m..1d; an out-of-range or unparsable value becomes
            // an error message starting "ERROR: Auto pay-in did not execute".
            idleTimeoutInterval = getTimeInterval(idleTimeout,"idleTimeout","1m","1d");
       } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("ERROR: Auto pay-in did not execute: "+ex.getMessage());
       }
       notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.cmdArg_apiIdleTimeout,idleTimeoutInterval.toString()));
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
       // A zero idle timeout is what web status shows for auto pay-in being off.
       notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.cmdArg_apiIdleTimeout,"0"));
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
        // Published before the command starts, so the web form shows the requested depth even if
        // the start fails.
        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.cmdArg_gttpDepth,depth));
        Command command = start_goToDepth(
                depth,
                null,
                false);
        // Blocks the pilot call until the command completes and returns the final PollingData as
        // text; failures of the command are rethrown here.
        PollingData result = (PollingData) command.awaitCompletion();
        inform(new Object[]{methodName+": "+result});
        return result.toString();
    }
    
    /**
     * Starts a move to a depth from the surface without waiting. The range check comes before the
     * access check, and throwIfBusy decides whether a busy executor throws, as web requests ask
     * for, or is handled by the executor.
     */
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
        // Uses surface-based limits, unlike start_goToAbsPos, which checks raw cable length.
        testIfDepthIsBetweenMinAndMaxWorkingLengths(depth);
        AMPSAccess access = verifyStartedAndAccessible( methodName);  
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
        // Uses the same web status field as goToDepth, so the form shows the last requested target
        // of either kind.
        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.cmdArg_gttpDepth,length));
        Command command = start_goToAbsPos(
                length,
                null,
                false);
        PollingData result = (PollingData) command.awaitCompletion();
        inform(new Object[]{methodName+": "+result});
        return result.toString();

    }
    
    /**
     * Starts a move to a cable length measured from the winch; the false argument tells
     * PausingGoToPosCommand the target is not a depth from the surface.
     */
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
        // Blocks until the winch has paid in to its zero position and returns the final poll.
        Command command = start_goHome(null, false);
        PollingData result = (PollingData) command.awaitCompletion();
        inform(new Object[]{methodName+": "+result});
        return result;
    }
    
    /**
     * Refuses to start when no model is loaded, even though the model itself is not passed to
     * GoHomeCommand.
     */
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
        // Pays in to the stop without zeroing the count; payInToStopAndZeroCount passes true to
        // zero it as well.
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
        // Goes through start_zeroCount, which refuses while the vehicle is in water.
        Command command = start_zeroCount(null, false);
        PollingData result = (PollingData) command.awaitCompletion();
        inform(new Object[]{"zeroCount: "+result});
        return result;
    }

    /**
     * One command that pays in to the stop and then zeroes the count; unlike zeroCount it has no
     * in-water check.
     */
    public PollingData payInToStopAndZeroCount() throws WinchException, InterruptedException {
        String methodName = "payInToStopAndZeroCount";
        Command command = start_payInToStop(true, null, false);
        PollingData result = (PollingData) command.awaitCompletion();
        inform(new Object[]{"payInToStopAndZeroCount: "+result});
        return result;
    }

    // Zeroes the count without refusing when the vehicle is in the water.
    public PollingData zeroCountWithoutInWaterCheck() throws WinchException, InterruptedException {
        String methodName = "zeroCountWithoutInWaterCheck";
        // Same command as zeroCount but built here, so the in-water check of start_zeroCount is
        // skipped.
        AMPSAccess access = verifyStartedAndAccessible("zeroCountWithoutInWaterCheck");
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

    /**
     * The zeroCount flag decides whether PayInToStopCommand also zeroes the count once the stop is
     * reached.
     */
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

    /**
     * The in-water check comes before the access check, so a vehicle in water gets
     * IN_WATER_THIS_COMMAND_IS_FORBIDDEN even when the winch is unreachable.
     */
    private Command start_zeroCount(
            WebSocket requester,
            boolean throwIfBusy)
            throws WinchException {
        String methodName = "start_zeroCount";
        inform(new Object[]{"start_zeroCount","start_zeroCount"
            +" requester="+requester
            +" throwIfBusy="+throwIfBusy
        });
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

    /**
     * Starts a LoadTsmcFirmwareCommand with the motion and short timeouts; reachable from the web
     * message "loadtsmccode".
     */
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
        verifyStarted(methodName);
        inform(new Object[]{methodName,methodName+" depthSensorRequired="+depthSensorRequired});
        // The listener added in start() pushes the new value to web status.
        this.depthSensorRequired.set(depthSensorRequired);
        String result = "depth sensor required = "+this.depthSensorRequired;
        return result;
    }

    public boolean getDepthSensorRequired() {
        String methodName = "getDepthSensorRequired";
        verifyStarted(methodName);
        return depthSensorRequired.get();
    }

    public String autoPowerOnThinLine(boolean autoPowerOn) {
        String methodName = "autoPowerOnThinLine";
        inform(new Object[]{methodName,methodName+" autoPowerOn="+autoPowerOn});
        // Only the setting changes; the thin line itself is switched by powerOnThinLine, or by
        // ticklerPDCTLPC when the module is found.
        autoPowerOnThinLine.set(autoPowerOn);
        String result = "Auto Power On Thin Line = "+autoPowerOnThinLine;
        return result;
    }

    public String getThinLineStateAndAutoPowerOn() {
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

      // Returns early when the thin line already reports on; no tickler is started in that case.
      if (thinLinePowerState.get().booleanValue()) {
            return "Thin Line was already on";
      }
       // The flag is the request; the port is switched by handlePortThinlinePower when the module
       // updates triggered by enumerateModules come in.
       enableThinlinePowerPort = true;
       ampsAccess.get().enumerateModules();
       // stop a running tickler before scheduling a fresh one
       if (ticklerSinkerFuture != null) {
           // Setting the flag before cancelling makes the old tickler's loop exit at its next
           // check even if the interrupt is lost.
           ticklerSinkerFutureInterrupt = true;
           ticklerSinkerFuture.cancel(true);
           while (! ticklerSinkerFuture.isDone()) {
              inform(new Object[] {"Waiting for the currently executing PDC Sinker Tickler to complete before starting a fresh PDC Sinker tickler: cancelled?->"+ticklerSinkerFuture.isCancelled()+" done?->"+ticklerSinkerFuture.isDone()});
              sleep(1000);
           }
           // A cancelled future is done at once, even while its tickler still runs; the tickler
           // holds its own lock while it runs, so taking that lock waits for it to return.
           synchronized (ticklerSinker) { }
           
       }
       // The flag is cleared only after the old tickler has finished, so it cannot stop the new
       // one.
       ticklerSinkerFutureInterrupt = false;
       // The tickler runs under its own lock, which is what lets the wait above tell when a
       // cancelled tickler has really returned.
       ticklerSinkerFuture = executor.schedule(() -> { synchronized (ticklerSinker) { ticklerSinker.run(); } },0,TimeUnit.MILLISECONDS);
       return "Powering on thin line power port, enableThinlinePowerPort="+ Boolean.toString(enableThinlinePowerPort);
   }

   public String autoPowerOnSinkerPayload(boolean autoPowerOn)  {
      String methodName = "autoPowerOnSinkerPayload";

      inform(methodName, methodName + " autoPowerOn=" + autoPowerOn);
      // Only the setting changes; it takes effect in postSinkerEnumerationActions the next time
      // the sinker is enumerated.
      autoPowerOnSinkerPayload.set(autoPowerOn);

      String result = "Auto Power On Sinker Payload = " + autoPowerOnSinkerPayload;
      return result;
   }

   public String getSinkerPayloadStateAndAutoPowerOn() {
      return "Sinker Payload is " + (sinkerPayloadPowerState.get() ? "ON" : "OFF") + " and will " + (autoPowerOnSinkerPayload.get() ? "" : "not") + " auto power on during Sinker power on";
   }

   @UsedByPilots(label = "Get Sinker Payload Port State", tooltip = "Get Sinker Payload Port State", expert = false)
   public String getSinkerPayloadPowerState() {
      return "Sinker Payload is " + (sinkerPayloadPowerState.get() ? "ON" : "OFF");
   }


   public String powerOnSinkerPayload() throws WinchException {
      String methodName = "powerOnSinkerPayload";
      verifyStartedAndAccessible(methodName);

      // Refused unless the sinker is available; the port is switched by handlePortSinkerPower when
      // the updates requested below arrive.
      if (sinkerPayloadPowerState.get()) return "Sinker Payload Port was already on";
      if (!pdcSinkerAvailable.get()) return "PDC Sinker is not available. Unable to power on the Sinker Payload.";

      enableSinkerPowerPort = true;
      ampsAccess.get().enumerateModules();

      return "Powering on sinker payload power port, enableSinkerPowerPort=" + Boolean.toString(enableSinkerPowerPort);
   }

   @UsedByPilots(label = "Sinker Payload Power Off", tooltip = "Power off Sinker payload power port", expert = false)
   public String powerOffSinkerPayload() throws WinchException {
      String methodName = "powerOffSinkerPayload";
      verifyStartedAndAccessible(methodName);

      // The off request is also refused while the sinker is unavailable, since only the sinker
      // module can switch its port.
      if (!sinkerPayloadPowerState.get()) return "Sinker Payload Port was already off";
      if (!pdcSinkerAvailable.get()) return "Sinker is not available";

      enableSinkerPowerPort = false;
      ampsAccess.get().enumerateModules();

      return "Powering off sinker payload power port, enableSinkerPowerPort=" + Boolean.toString(enableSinkerPowerPort);
   }

   /**
    * Computes offsets so the sensor would read the given references. Worked example: sensor 105.0
    * kPa with a stored offset of 2.0 gives raw 103.0, and a reference of 101.3 gives offset 101.3
    * - 103.0 = -1.7 kPa; temperature is handled the same way.
    */
   public String setSinkerPTCalibrationOffsets(double P_ref_kPa, double T_ref_C) throws WinchException {
      String methodName = "setSinkerPTCalibrationOffsets";
      verifyStartedAndAccessible(methodName);

      try {
         PressureAndTemperature_0x600A_0000 port = searchForPressTemp(PressureAndTemperature_0x600A_0000.PressAndTempLocation.PDCSinkerExternal);

         double[] value = port.readPT();
         double[] offset = port.readOffsetPT();

         double P_raw_kPa = value[0] - offset[0];
         double P_offset_kPa = P_ref_kPa - P_raw_kPa;

         double T_raw_C = value[1] - offset[1];
         double T_offset_C = T_ref_C - T_raw_C;

         port.writeOffsetPT(P_offset_kPa, T_offset_C);

      } catch (WinchException ex) {
         // Sensor errors become MODULE_NOT_AVAILABLE, and a NullPointerException, as when no
         // access or sensor map exists yet, becomes DOMAIN_NOT_AVAILABLE.
         throw new WinchException(WinchException.Subtype.MODULE_NOT_AVAILABLE, "Unable to reach the sinker's external pressure and temperate sensor", ex);
      } catch (NullPointerException ex) {
         throw new WinchException(WinchException.Subtype.DOMAIN_NOT_AVAILABLE, "Unable to reach the Winch Regulus domain because the AMPSAccessForWinch was null");
      }

      String result = "OK";
      inform(methodName + ": " + result);
      return result;
   }

   public String resetSinkerPTCalibrationOffsets() throws WinchException {
      String methodName = "resetSinkerPTCalibrationOffsets";
      verifyStartedAndAccessible(methodName);

      try {
         PressureAndTemperature_0x600A_0000 port = searchForPressTemp(PressureAndTemperature_0x600A_0000.PressAndTempLocation.PDCSinkerExternal);

         // Writing zero for both offsets returns the sensor to its uncorrected readings.
         double P_offset_kPa = 0;
         double T_offset_C = 0;

         port.writeOffsetPT(P_offset_kPa, T_offset_C);

      } catch (WinchException ex) {
         throw new WinchException(WinchException.Subtype.MODULE_NOT_AVAILABLE, "Unable to reach the sinker's external pressure and temperate sensor", ex);
      } catch (NullPointerException ex) {
         throw new WinchException(WinchException.Subtype.DOMAIN_NOT_AVAILABLE, "Unable to reach the Winch Regulus domain because the AMPSAccessForWinch was null");
      }

      String result = "OK";
      inform(methodName + ": " + result);
      return result;
   }

   // Returns human-readable string with the PT calibration offsets
   // and the PT sensor measurements, and the surface weather PT
   // measurements
   public String getSinkerPTCalibrationOffsets() throws WinchException {
      // Reads the sensor and its offsets, then asks the weather service for surface values at the
      // vehicle position. A failed web request leaves the surface values NaN, which String.format
      // prints as "NaN", and its error text is added to the logged message but not to the returned
      // one.
      String methodName = "getSinkerPTCalibrationOffsets";
      verifyStartedAndAccessible(methodName);

      StringBuilder buffer = new StringBuilder();

      double sensor_P_kPa;
      double sensor_T_C;
      double offset_P_kPa;
      double offset_T_C;
      double surface_P_kPa;
      double surface_T_C;

      try {
         PressureAndTemperature_0x600A_0000 port = searchForPressTemp(PressureAndTemperature_0x600A_0000.PressAndTempLocation.PDCSinkerExternal);

         double[] value = port.readPT();
         sensor_P_kPa = value[0];
         sensor_T_C = value[1];

         double[] offset = port.readOffsetPT();
         offset_P_kPa = offset[0];
         offset_T_C = offset[1];

         // Get surface PT from OpenWeatherMap
         ObservableObject<LLT> gpsLoc = location.getLocation();
         double lat = gpsLoc.get().getLatitude();
         double lon = gpsLoc.get().getLongitude();

         surface_P_kPa = Double.NaN;
         surface_T_C = Double.NaN;

         try {
            int timeout_ms = 5000;
            // Latitude and longitude are formatted with %f, six decimals, and appended to the
            // configured service address.
            URL url = new URL(String.format("%s?lat=%f&lon=%f&appid=YOUR_OPENWEATHERMAP_API_KEY", weatherServiceUrl.get(), lat, lon));
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(timeout_ms);
            conn.setReadTimeout(timeout_ms);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
               String line;
               while ((line = br.readLine()) != null) {
                  buffer.append(line);
               }
            }

            HashMap<String, Object> temp;
            HashMap<String, Object> root = (HashMap<String, Object>) new JSON2POJO().readPOJO(new StringReader(buffer.toString()));
            temp = (HashMap) root.get("main");
            // The service's pressure is in hPa and its temperature in kelvin; worked example: 1013
            // hPa gives 101.3 kPa, and 288.15 K gives 15.0 °C.
            surface_P_kPa = ((Short)temp.get("pressure")) / 10.0; // hPa
            surface_T_C = (Double)temp.get("temp") - 273.15; // K

         } catch (IOException e) {
            // The exception text may contain the request URL; keep the API key out of the log
            buffer.append(e.toString().replaceAll("appid=[^&\\s]*", "appid=***"));
         }
      } catch (WinchException ex) {
         throw new WinchException(WinchException.Subtype.MODULE_NOT_AVAILABLE, "Unable to reach the sinker's external pressure and temperate sensor", ex);
      } catch (NullPointerException ex) {
         throw new WinchException(WinchException.Subtype.DOMAIN_NOT_AVAILABLE, "Unable to reach the Winch Regulus domain because the AMPSAccessForWinch was null");
      }

      // Offsets and sensor values are formatted with two decimals for pressure and one for
      // temperature.
      String result = String.format("Offset P = %.2f kPa | Offset T = %.1f C | Sensor P = %.2f kPa | Sensor T = %.1f C | Surface P = %.2f kPa | Surface T = %.1f C", offset_P_kPa, offset_T_C, sensor_P_kPa, sensor_T_C, surface_P_kPa, surface_T_C);
      inform(methodName + ": " + result + buffer.toString());
      return result;
   }

   /**
    * Accepts a tickle response only when it is nonblank, the uptime is above zero, and the
    * bootloader, warning, error and critical error bits are clear. Worked example: hex "0A000000"
    * at characters 12..19 reverses to 0x0000000A, an uptime of 10 s; the bits are tested on the
    * byte-reversed 16-bit status read at characters 20..23.
    */
   private boolean TickleModuleValidator(AMPSPorts.WinchDeviceIndentifiers id, String out) {

      if (!StringUtilities.isBlank(out) && !StringUtilities.isEmpty(out)) {
         // The hex response holds the little-endian module uptime at offset 12
         // and the little-endian module status flags at offset 20.
         long uptime = Integer.toUnsignedLong(Integer.reverseBytes(Integer.parseUnsignedInt(out.substring(12, 20), 16))); // offset 12

         // A malformed field raises NumberFormatException, which TickleModule catches as
         // IllegalArgumentException and treats as no response.
         short modStatus = Short.reverseBytes(Short.parseShort(out.substring(20, 24), 16)); // offset 20

         boolean crcValid = AMPSAccessForWinch.testBit(6, modStatus);
         boolean bootloaderActive = AMPSAccessForWinch.testBit(5, modStatus);
         boolean dataPending = AMPSAccessForWinch.testBit(4, modStatus);
         boolean criticalErrorPending = AMPSAccessForWinch.testBit(3, modStatus);
         boolean errorPending = AMPSAccessForWinch.testBit(2, modStatus);
         boolean warningPending = AMPSAccessForWinch.testBit(1, modStatus);

         inform(Logger.hereMethod(), "uptime(s):", uptime, "crcValid:", crcValid, "bootloaderActive:", bootloaderActive, "dataPending:", dataPending, "criticalErrorPending:", criticalErrorPending, "errorPending:", errorPending, "warningPending:", warningPending);
         if (criticalErrorPending || errorPending || warningPending
               || bootloaderActive || uptime <= 0) {
            warn(Logger.hereMethod(), "unable to load module due to some test bits failing", "uptime(s):", uptime, "crcValid:", crcValid, "bootloaderActive:", bootloaderActive, "dataPending:", dataPending, "criticalErrorPending:", criticalErrorPending, "errorPending:", errorPending, "warningPending:", warningPending);
            return false;
         }

         return true;
      }
      return false;
   }

   /**
    * Pushes the current local state into winchWebStatus and ORs together what each set returns;
    * callers pass the result to notifyWebStatus so a send is queued only when this returns true.
    */
   public boolean updateWebStatus() {
      boolean update = false;
      update |= winchWebStatus.set(WinchWebStatus.Setting.externalDepthM, !lastDepthUpdate.get().isStale() && Double.isFinite(lastDepthUpdate.get().getDepth()) ? StdNumberFormat.metersFmt.format(lastDepthUpdate.get().getDepth()) : "");
      update |= winchWebStatus.set(WinchWebStatus.Setting.autoPowerOnThinLineDisplay, autoPowerOnThinLine.get());
      update |= winchWebStatus.set(WinchWebStatus.Setting.cmdArg_autoPowerOnThinLineArg, autoPowerOnThinLine.get());
      update |= winchWebStatus.set(WinchWebStatus.Setting.thinLinePower, thinLinePowerState.get() ? Device.PowerState.ON.toString() : Device.PowerState.OFF.toString());
      update |= winchWebStatus.set(WinchWebStatus.Setting.cmdArg_rdsRequired, depthSensorRequired.get());
      update |= winchWebStatus.set(WinchWebStatus.Setting.winchSinkerFnd, pdcSinkerAvailable.get());
      // With no sinker, depth and user serial fields are blanked after the depth was set above, so
      // stale sinker values are not shown.
      if (!pdcSinkerAvailable.get()) {
         update |= winchWebStatus.set(WinchWebStatus.Setting.externalDepthM, "");
         update |= winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, "");
      }
      update |= winchWebStatus.set(WinchWebStatus.Setting.payloadPower, sinkerPayloadPowerState.get() ? Device.PowerState.ON.toString() : Device.PowerState.OFF.toString());

      update |= winchWebStatus.setWinchExpansionPort(xpPortName.get());

      update |= winchWebStatus.set(WinchWebStatus.Setting.winchPower, getActualPowerProperty().get());
      update |= winchWebStatus.set(WinchWebStatus.Setting.winchState, state().get());
      update |= winchWebStatus.set(WinchWebStatus.Setting.winchModelLoaded, winchModel.get() != null);
      update |= winchWebStatus.set(WinchWebStatus.Setting.winchFnd, domainAvailable());

      return update;
   }

   /**
    * Sends one tickle to the slot and validates the reply; an empty reply, a malformed reply or
    * any exception returns false so the tickler loops retry. The NullPointerException branch
    * covers the access becoming null between checks.
    */
   private boolean TickleModule(AMPSPorts.WinchDeviceIndentifiers id, int attemptNumber) {

      try {
         inform("Attempt #" + (attemptNumber + 1) + " to tickle slot " + id.slotNumber);

         // Send tickle command to the module in its slot.
         byte[] response = ampsAccess.get().tickle(id.slotNumber);

         // Verify response
         return response.length == 0 ? false : TickleModuleValidator(id, ByteUtilities.toHexString(response));
      }
      catch(IllegalArgumentException ex) {
         inform("Caught IllegalArgumentException when trying to tickle the " + id.name() + ": " + ex.toString());
      }
      catch (NullPointerException ex) {
         inform("Caught expected NullPointerException when trying to tickle the " + id.name());
      }
      catch (Throwable t) {
         warn(id.name() + " Tickler caught unknown throwable: " + t);
      }

      return false;
   }

   /*
    * Configures the passed SinkerModemAggregator_0x6010_2100 parameter (passed modem)
    * with the user serial configuration stored into winch memory.
    *
    * Also writes the Special Port 0x0042 and the port 0x0013 of the modem.
    *
    * Lastly, this method also reports the write of these two registries as informs.
    */
   protected void configureAggregator(SinkerModemAggregator_0x6010_2100 modem) throws WinchException {
      // Reads fields 0..7 of the sinker modem; field 7 holds the stored user serial configuration
      // that the plugin's settings are compared with.
      int[] sinkerOutput = modem.ReadPortField(0,8);

      SerialConfiguration pluginUserConfig = new SerialConfiguration (baudRate.get(),
            SerialConfiguration.StopBitsInfo.fromStopBits(stopBits.get()),
            SerialConfiguration.Parity.FromInt(parityType.get()),
            SerialConfiguration.DataSize.FromInt(dataSizeAndParityType.get()));

      inform("Plugin's stored user serial configuration: " + pluginUserConfig.toString());
      SerialConfiguration modemConfig = modem.GetSerialConfig(sinkerOutput[7]);

      // The configuration is rewritten when it differs from the plugin's settings or when bit 31
      // of field 7 is clear.
      if (!modemConfig.equals(pluginUserConfig) || Integer.compare((sinkerOutput[7] & 0x80000000) >>> 31, 1) != 0 ) {
         inform("Plugin user serial configuration is different from the modem's user serial configuration. Updating the modem." );
         try {
            inform(modem.WriteSerialCommsConfig(pluginUserConfig));
         } catch (WinchException ex) {
            // A failed update of the modem is logged, and the steps below still run
            warn("Failed to update the modem's user serial configuration: ", ex);
         }
      }

      // The two direct port writes are made on every call, whether or not the serial configuration
      // was rewritten.
      int targetResult = modem.writePortDirect(0x42, 0x5555);
      int routeResult = modem.writePortDirect(0x13, 0x00100108);

      inform(Logger.hereMethod(), modem.getClass().getCanonicalName(),
            "targetResult:", "0x" + Integer.toHexString(targetResult),
            "routeResult:", "0x" + Integer.toHexString(routeResult));
   }

   /*
    * Configures the passed WinchModemAggregator_0x6010_2000 parameter (passed modem) by
    * writing the Special Port 0x003C and the port 0x000D of the modem.
    *
    * Unlike the SinkerModemAggregator_0x6010_2100, the user serial configuration on the modem is
    * not changed by this method.
    *
    * Lastly, this method also reports the write of these two registries as informs.
    */
   protected void configureAggregator(WinchModemAggregator_0x6010_2000 modem) throws WinchException {
      // Unlike the sinker overload, no serial settings are compared or written; only the two
      // direct port writes are made and their results logged.
      int targetResult = modem.writePortDirect(0x003C, 0x5555);
      int routeResult = modem.writePortDirect(0x000D, 0x17042812);

      inform(Logger.hereMethod(), modem.getClass().getCanonicalName(),
            "targetResult:", "0x" + Integer.toHexString(targetResult),
            "routeResult:", "0x" + Integer.toHexString(routeResult));
   }

   /*
    * Sets the debugSinker property when the setDebugSinker maintainer
    * property is set. When set to true, this property prevents the
    * postSinkerEnumerationActions() method from configuring the
    * auxiliary SinkerModemAggregator_0x6010_2100 module.
    */
   public boolean setDebugSinker(boolean b) {
      // Returns what set returns; the new value is used by the next configuration attempt only.
      return debugSinker.set(b);
   }

   /*
    * Gets the debugSinker property when the getDebugSinker maintainer
    * property is requested.
    */
   public boolean getDebugSinker() {
      return debugSinker.isTrue();
   }

   /*
    * Configures the sinker modem with the user serial configuration stored
    * into winch memory (unless debugSinker is set), then powers on the sinker
    * payload if auto power on is enabled.
    */   
   public void postSinkerEnumerationActions() {
      String methodName = "postSinkerEnumerationActions";

      SinkerModemAggregator_0x6010_2100 sinkerModem;

      // Unavailability is only warned about; the aggregator is still built and configured, and
      // failures there raise an alarm instead.
      if(!pdcSinkerAvailable.get()) {
         warn("Unable to execute " + methodName + " if the PDC Sinker is not available.");
      }

      sinkerModem = null;

      try {
         sinkerModem = new SinkerModemAggregator_0x6010_2100(ampsAccessForWinch.get(),
               AMPSPorts.WinchDeviceIndentifiers.PDCSinker);

         // With debugSinker set the modem keeps its current routing and baud, but auto power on
         // still runs below.
         if(debugSinker.isFalse())
            configureAggregator(sinkerModem);

      } catch (WinchException ex) {
         winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, 
               "Winch Error: User Serial from the sinker may not be available. " + ex.subtype + ": " + 
               ex.getMessage());
      }

      try {
         // Auto power on needs the aggregator object to have been built; if construction threw,
         // the payload is left off.
         if ((sinkerModem != null) && autoPowerOnSinkerPayload.get()) {
            inform("Auto powering on Sinker Payload ...");
            String out = powerOnSinkerPayload();
            winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "Winch: auto power on sinker payload result: " + out);
         }
      } catch (WinchException e) {
         winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, "Winch Error: Failed to auto power on Sinker Payload.");
      }
   }

   /*
    * Optionally logs all the sinker Aggregator 6010 AMPS module
    * configurations and settings. Returns the serialized
    * SerialConfiguration object reconstructed from the stored
    * Aggregator memory register.
    */
   public String getSinkerSerialSetting(boolean printInfo) throws WinchException {

      SinkerModemAggregator_0x6010_2100 saggr;
      SerialConfiguration conf;

      if(!pdcSinkerAvailable.get()) {
         String message = "Unable to execute getSinkerSerialSetting if the PDC Sinker is not available.";
         warn(Logger.hereMethod(), message);
         return message;
      }

      // Built on the module-level access; a null access shows up as an exception from the
      // aggregator constructor.
      saggr = new SinkerModemAggregator_0x6010_2100(ampsAccessForWinch.get(), AMPSPorts.WinchDeviceIndentifiers.PDCSinker);

      if(printInfo)
         inform(Logger.hereMethod(), saggr.GetAllInfo());

      // The serial configuration is decoded from field 7 of the aggregator.
      conf = saggr.GetSerialConfig(saggr.ReadPortField(7,1)[0]);

      return conf.toString();
   }

   public String powerModem(boolean state) throws WinchException {
      SinkerModemAggregator_0x6010_2100 saggr;

      if(!pdcSinkerAvailable.get()) {
         String message = "Unable to execute getSinkerSerialSetting if the PDC Sinker is not available.";
         warn(Logger.hereMethod(), message);
         return message;
      }

      saggr = new SinkerModemAggregator_0x6010_2100(ampsAccessForWinch.get(), AMPSPorts.WinchDeviceIndentifiers.PDCSinker);

      // The result of TogglePower is returned as hex without further checking.
      return "0x" + Integer.toHexString(saggr.TogglePower(state));

   }

   /*
    * Optionally logs all the winch Aggregator 6010 AMPS module
    * configurations and settings. Returns the serialized
    * SerialConfiguration object reconstructed from the stored
    * Aggregator memory register.
    */
   public String getWinchSerialSetting(boolean printInfo) throws WinchException {
      // Unlike getSinkerSerialSetting, this checks that the winch is started and reachable before
      // building the aggregator.
      verifyStartedAndAccessible("getWinchSerialSetting");

      WinchModemAggregator_0x6010_2000 saggr;
      SerialConfiguration conf;

      saggr = new WinchModemAggregator_0x6010_2000(ampsAccessForWinch.get(), AMPSPorts.WinchDeviceIndentifiers.PDCWinch);

      if(printInfo)
         inform(Logger.hereMethod(), saggr.GetAllInfo());

      conf = saggr.GetSerialConfig(saggr.ReadPortField(7,1)[0]);

      return conf.toString();
   }

    @UsedByPilots(label = "Sinker Payload Power On", tooltip = "Turn on integrator sinker payload power and if necessary all other components (e.g. winch, thin line, etc...)")
    public String integratorPayloadPowerOn() {
        // Brings the sinker payload up from any starting point as three chained stages on the
        // executor: winch domain, thin line and sinker modem, then payload power. Each stage waits
        // on its handoff queue with its own timeout and passes false on to the next when it fails.
        // A call while the task is running returns its stage and elapsed time; a call when payload
        // power is already on returns "completed" at once.
        String methodName = "integratorPayloadPowerOn";
        Map<String, Object> obs = getObservableStates();
        if (sinkerPayloadPowerState.isTrue()) {
            obs.put("completed", ISO8601Date.toPeriodString(NANOSECONDS.toMillis(time.nanoTime() - startPayloadOnTask)));
        } else if (payloadOnTask == null || payloadOnTask.isDone()) {
            startPayloadOnTask = time.nanoTime();
            // Stage one: power the winch on if needed and wait up to domainWait for
            // checkForNewDomain to offer the access; the stage succeeds only if ampsAccess is set
            // afterwards.
            payloadOnTask = CompletableFuture.supplyAsync(() -> {
                if (this.ampsAccess.get() != null) {
                    // already did this along with everything else
                    return true;
                }
                note(() -> methodName, Logger.hereLine());
                // unless the winch is on and the domain is known, power the winch on and wait to hear from the domain
                if (this.getActualPowerProperty().get() != Device.PowerState.ON || ampsAccess.get() == null) {
                    note(() -> methodName, Logger.hereLine());
                    winchOn();
                    note(() -> methodName, Logger.hereLine());
                    this.stagePayloadOnTask = "Waiting for domain (timeout=" + domainWait.get() +
                            "@" + ISO8601Date.format(time.currentTimeMillis() + domainWait.get().getMilliseconds()) + ")";
                    notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, this.stagePayloadOnTask));
                    try {
                        ampsAccessBQ.poll(domainWait.get().getMilliseconds(), MILLISECONDS);
                    } catch (InterruptedException ex) {
                        warn(methodName, ex.getMessage());
                        return false;
                    }
                    note(() -> methodName, Logger.hereLine());
                }
                return ampsAccess.get() != null;
            }, executor)
                    .thenApply(domainFound -> {
                        // Stage two: with a domain, power the thin line on and wait up to
                        // modemWait for handlePortSinkerModem to hand over the modem port; success
                        // needs the thin line requested and sinkerModemAgg set.
                        if (domainFound) {
                            // if the thinline power port is turned on and the
                            // modem is already configured then nothing to do
                            if (this.enableThinlinePowerPort && sinkerModemAgg.get() != null) {
                                return true;
                            }
                            note(() -> methodName, Logger.hereLine());
                            // otherwise wait for the thin line to be turned on
                            // and the modem configured
                            try {
                                this.powerOnThinLine();
                            } catch (WinchException ex) {
                                warn(methodName, ex.getMessage());
                                return false;
                            }
                            note(() -> methodName, Logger.hereLine());
                            this.stagePayloadOnTask = "Waiting for sinker modem (timeout=" + modemWait.get() +
                                    "@" + ISO8601Date.format(time.currentTimeMillis() + modemWait.get().getMilliseconds()) + ")";
                            notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, this.stagePayloadOnTask));
                            try {
                                // A timeout returns null without error; the check on the next
                                // return line decides success.
                                sinkerModemPortBQ.poll(modemWait.get().getMilliseconds(), MILLISECONDS);
                            } catch (InterruptedException ex) {
                                warn(methodName, ex.getMessage());
                                return false;
                            }
                            note(() -> methodName, Logger.hereLine());
                            // and now this should all be set
                            return this.enableThinlinePowerPort && sinkerModemAgg.get() != null;
                        }
                        note(() -> methodName, Logger.hereLine());
                        return false;
                    }).thenApply(modemFound -> {
                        // Stage three: request payload power, then wait until a handed-over power
                        // port reports bit 0 set or payloadWait runs out.
                        if (modemFound) {
                            // if the sinker power port is turned on and has the
                            // same state then nothing to do
                            if (this.enableSinkerPowerPort && sinkerPayloadPowerState.isTrue()) {
                                return true;
                            }
                            note(() -> methodName, Logger.hereLine());
                            try {
                                this.powerOnSinkerPayload();
                            } catch (WinchException ex) {
                                warn(methodName, ex.getMessage());
                                return false;
                            }
                            note(() -> methodName, Logger.hereLine());
                            this.stagePayloadOnTask = "Waiting for payload power (timeout=" + payloadWait.get() +
                                    "@" + ISO8601Date.format(time.currentTimeMillis() + payloadWait.get().getMilliseconds()) + ")";
                            notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, this.stagePayloadOnTask));
                            long waitTime = payloadWait.get().getMilliseconds();
                            long startTime = time.nanoTime();
                            int status = 0;
                            WinchPort powerPort = null;
                            // wait until the power port reports on or the payload wait runs out
                            while (status != 1 && waitTime > 0) {
                                note(() -> methodName, Logger.hereLine());
                                try {
                                    powerPort = sinkerPowerPortBQ.poll(waitTime, MILLISECONDS);
                                } catch (InterruptedException ex) {
                                    warn(methodName, ex.getMessage());
                                    return false;
                                }
                                note(() -> methodName, Logger.hereLine());
                                if (powerPort != null) {
                                    status = powerPort.getPortStatus().get() & 1;
                                }
                                note(() -> methodName, Logger.hereLine());
                                // The remaining wait is recomputed from the start of this stage;
                                // with a 2m wait and 90 s gone, the next poll waits at most 30 s.
                                waitTime = payloadWait.get().getMilliseconds() - NANOSECONDS.toMillis(time.nanoTime() - startTime);
                            }
                            note(() -> methodName, Logger.hereLine());
                        } else {
                            note(() -> methodName, Logger.hereLine());
                        }
                        return this.enableSinkerPowerPort && sinkerPayloadPowerState.isTrue();
                    });
            note(() -> methodName, Logger.hereLine());
            try {
                // Blocks the caller until all three stages finish, so this returns the final
                // result rather than only starting the task.
                boolean complete = payloadOnTask.get();
                String period = ISO8601Date.toPeriodString(NANOSECONDS.toMillis(time.nanoTime() - startPayloadOnTask));
                note(() -> methodName, Logger.hereLine());
                Map<String, Object> result = getObservableStates();
                note(() -> methodName, Logger.hereLine());
                if (complete) {
                    result.put("completed", period);
                    note(() -> methodName, Logger.hereLine());
                } else {
                    result.put("failed", period);
                    note(() -> methodName, Logger.hereLine());
                }
                return mapToJSONorNull(result);
            } catch (InterruptedException | ExecutionException t) {
                Map<String, Object> result = getObservableStates();
                note(() -> methodName, Logger.hereLine());
                warn(methodName, t.getMessage());
                result.put("exception", t.getMessage());
                return mapToJSONorNull(result);
            }
        } else {
            // A task is still running, so the caller gets its start-to-now period and current
            // stage instead of a second task.
            obs.put("started", ISO8601Date.toPeriodString(NANOSECONDS.toMillis(time.nanoTime() - startPayloadOnTask)));
            obs.put("stage", this.stagePayloadOnTask);
        }
        return mapToJSONorNull(obs);
    }

    public String getObsJSON() {
        return mapToJSONorNull(getObservableStates());
    }

    /**
     * Updates the known module for the slot or builds a new one, then runs the slot's handler on
     * the executor. A known module is re-checked and tickled; a new module is also given the time.
     * The handler reads moduleMap again so it sees the stored module.
     */
    public void handleModule(AMPSModule module, SimpleEntry<Integer, Boolean> moduleInfo,
            Consumer<WinchModule> consumer) {
        note(() -> Logger.hereMethod(), "info", moduleInfo, "checking module",
                module.GetModuleInformation());
        int slotNum = moduleInfo.getKey();
        boolean isAvailable = moduleInfo.getValue();
        // computeIfPresent both updates and returns the existing module, and leaves the map
        // unchanged when the slot is new.
        WinchModule m = moduleMap.computeIfPresent(slotNum, (k, v) -> v.setAvailability(isAvailable, true, false));
        if (m == null) {
            note(() -> "building module object type",
                    String.format("0x%08X ports:%d", module.GetModuleType(), module.GetNumPorts()),
                    "slot", slotNum);
            // Uses ampsAccess, so this assumes the domain access is set, which holds while module
            // updates come from that access.
            m = new WinchModule(ampsManager, ampsAccess.get().getDomain(), module, slotNum);
            m.setAvailability(isAvailable, true, true);
            moduleMap.put(slotNum, m);
        }
        CompletableFuture.runAsync(() -> consumer.accept(moduleMap.get(slotNum)), executor);
    }

    /**
     * The winch module has no ports to switch here; its record is only logged.
     */
    public void handleModuleWinch(WinchModule module) {
        note(() -> "winchModuleHandler", module.getStatusRecord());
    }

    /**
     * When the module is available its thin line power and modem hardware ports are brought to the
     * requested state; when not, the thin line is marked off, which cascades through the
     * listeners.
     */
    public void handleModuleThinline(WinchModule module) {
        note(() -> Logger.hereMethod(), module.getStatusRecord());
        if (module.isAvailable()) {
            try {
                WinchPort thinlinePowerPort = module.getPort(AMPSPorts.ThinLinePowerCommsPort.ThinLinePower.getPortIdx());
                handlePortThinlinePower(thinlinePowerPort);
                WinchPort winchModemHW = module.getPort(AMPSPorts.ThinLinePowerCommsPort.WinchModemHW.getPortIdx());
                handlePortWinchModemHW(winchModemHW);
            } catch (WinchException ex) {
                warn(Logger.hereMethod(), ex.getMessage());
            }
        } else {
            thinLinePowerState.set(false);
        }
    }

    /**
     * Availability is published before the ports are handled, so onSinkerAvailableChanged can run
     * post-enumeration actions while the modem and power port handlers run here.
     */
    public void handleModuleSinker(WinchModule module) {
        note(() -> Logger.hereMethod(), module.getStatusRecord());
        if (module.isAvailable()) {
            Boolean sinkerAvailable = pdcSinkerAvailable.set(module.isAvailable());
            note(() -> Logger.hereMethod(), "set pdcSinkerAvailable state to", sinkerAvailable);
            try {
                WinchPort modemPort = module.getPort(AMPSPorts.SinkerPorts.SinkerModemAggregator.getPortIdx());
                handlePortSinkerModem(modemPort);
                WinchPort powerPort = module.getPort(AMPSPorts.SinkerPorts.Power.getPortIdx());
                handlePortSinkerPower(powerPort);
            } catch (WinchException ex) {
                warn(Logger.hereMethod(), ex.getMessage());
            }
        } else {
            pdcSinkerAvailable.set(false);
        }
    }

    /**
     * Bit 0 of the port status is taken as on. The modem is toggled only when that differs from
     * enableThinlinePowerPort, so the thin line request switches both the thin line power and the
     * modem.
     */
    public void handlePortWinchModemHW(WinchPort port) {
        if (port.available.isFalse()) {
            return;
        }
        boolean isOn = port.available.isTrue() && (port.getPortStatus().intValue() & 1) == 1;
        note(() -> Logger.hereMethod(), "isOn:", isOn);
        // toggle only when the port state differs from the requested state
        if (!isOn && enableThinlinePowerPort || isOn && !enableThinlinePowerPort) {
            try {
                WinchModemHW_0x6010_0000 winchModemHW = new WinchModemHW_0x6010_0000(ampsAccessForWinch.get(),
                        AMPSPorts.WinchDeviceIndentifiers.ThinLinePowerComs);
                String results = winchModemHW.StringOfStatusBits(winchModemHW.TogglePower(enableThinlinePowerPort));
                isOn = port.available.isTrue() && (port.getPortStatus().intValue() & 1) == 1;
                note(() -> Logger.hereMethod(), "isOn:", isOn, "result:", results);
            } catch (WinchException ex) {
                warn(Logger.hereMethod(), ex.getMessage());
            }
        }
    }

    /**
     * Same rule as the modem: toggle when bit 0 differs from enableThinlinePowerPort. Then
     * thinLinePowerState is set from the port status.
     */
    public void handlePortThinlinePower(WinchPort port) {
        if (port.available.isFalse()) {
            return;
        }
        WinchPort resp = port;
        boolean isOn = port.available.isTrue() && (port.getPortStatus().intValue() & 1) == 1;
        note(() -> Logger.hereMethod(), "isOn:", isOn);
        // toggle only when the port state differs from the requested state
        if (!isOn && enableThinlinePowerPort || isOn && !enableThinlinePowerPort) {
            try {
                ThinLinePower_0x600D_0000 thinLinePowerPort = new ThinLinePower_0x600D_0000(ampsAccessForWinch.get(),
                        AMPSPorts.WinchDeviceIndentifiers.ThinLinePowerComs);
                String results = thinLinePowerPort.StringOfStatusBits(thinLinePowerPort.TogglePower(enableThinlinePowerPort));
                isOn = port.available.isTrue() && (port.getPortStatus().intValue() & 1) == 1;
                note(() -> Logger.hereMethod(), "isOn:", isOn, "result:", results);
            } catch (WinchException ex) {
                warn(Logger.hereMethod(), ex.getMessage());
                resp = null;
            }
        }
        thinLinePowerState.set(isOn);
        note(() -> Logger.hereMethod(), "set thinLinePowerState state to isOn:", isOn,
                "thinLinePowerState:", thinLinePowerState.get());
    }

    /**
     * Brings the payload port to enableSinkerPowerPort, then records the state and the port, which
     * is null when the toggle failed, and hands the port to a waiting payload power-on task.
     */
    public void handlePortSinkerPower(WinchPort port) {
        if (port == null) {
            warn(Logger.hereMethod(), "port was null");
            return;
        }
        // An unavailable port clears the reference without touching sinkerPayloadPowerState.
        if (port.available.isFalse()) {
            sinkerPowerPort.set(null);
            return;
        }
        WinchPort resp = port;
        boolean isOn = port.available.isTrue() && (port.getPortStatus().intValue() & 1) == 1;
        note(() -> Logger.hereMethod(), "isOn:", isOn);
        // toggle only when the port state differs from the requested state
        if (!isOn && enableSinkerPowerPort || isOn && !enableSinkerPowerPort) {
            try {
                SinkerPayloadPower_0x4002_0000 sinkerPayloadPowerPort = new SinkerPayloadPower_0x4002_0000(ampsAccessForWinch.get(),
                        AMPSPorts.WinchDeviceIndentifiers.PDCSinker);
                String results = sinkerPayloadPowerPort.StringOfStatusBits(sinkerPayloadPowerPort.TogglePower(enableSinkerPowerPort));
                inform(Logger.hereMethod(), results);
                isOn = port.available.isTrue() && (port.getPortStatus().intValue() & 1) == 1;
                note(() -> Logger.hereMethod(), "isOn:", isOn, "result:", results);
            } catch (WinchException ex) {
                warn(Logger.hereMethod(), ex.getMessage());
                resp = null;
            }
        }
        sinkerPayloadPowerState.set(isOn);
        note(() -> Logger.hereMethod(), "set sinkerPayloadPowerState state to isOn:",
                isOn, "sinkerPayloadPowerState:", sinkerPayloadPowerState.get());
        sinkerPowerPort.set(resp);
        // wake up a payload power-on task waiting for this port; the queue takes no null, so the
        // port itself is handed on, and the task reads its status
        if (sinkerPowerPortBQ.hasWaitingConsumer()) {
            sinkerPowerPortBQ.offer(port);
        }
    }

    /**
     * Reads field 7 to publish the modem's user serial configuration, records the port, or null
     * when the read fails, and wakes a waiting payload power-on task.
     */
    public void handlePortSinkerModem(WinchPort port) {
        if (port == null) {
            warn(Logger.hereMethod(), "port was null");
            return;
        }
        if (port.available.isFalse()) {
            sinkerModemAgg.set(null);
            return;
        }
        WinchPort resp = port;
        note(() -> Logger.hereMethod(), "reading settings from port", port.getStatusRecord());
        try {
            // readIntFields throws IllegalStateException when the port is unavailable or the
            // command fails; the catch below publishes that message in place of the settings.
            int[] settings = port.readIntFields(7, 1);
            if (settings != null && settings.length > 0) {
                note(() -> Logger.hereMethod(), "setting response", Arrays.toString(settings));
                note(() -> Logger.hereMethod(), String.format("settings=0x%08X,", settings[0]));
                SerialConfiguration conf = new SerialConfiguration(settings[0]);
                note(() -> Logger.hereMethod(), "publishing modem settings", conf.toString());
                notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, conf.toString()));
            } else {
                note(() -> Logger.hereMethod(), "could not read modem settings");
                notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, ""));
            }
        } catch (Exception ex) {
            warn(Logger.hereMethod(), ex.getMessage());
            notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, ex.getMessage()));
            resp = null;
        }
        sinkerModemAgg.set(resp);
        // wake up a payload power-on task waiting for the modem; the queue takes no null, so the
        // port itself is handed on, and the task reads sinkerModemAgg
        if (sinkerModemPortBQ.hasWaitingConsumer()) {
            sinkerModemPortBQ.offer(port);
        }
    }

    /**
     * Returns the status information for all modules installed in the Winch
     * @return a JSON String representation of the module status records keyed by slot
     */
    public String printModules() {
        // Keys are slot numbers as text, so the TreeMap orders them as strings: "10" sorts before
        // "2".
        Map<String, Object> resp = new TreeMap<>();
        moduleMap.entrySet().stream()
                .forEach(entry -> resp.put(Integer.toString(entry.getKey()),
                        entry.getValue().getStatusRecord()));
        return mapToJSON(resp);
    }

    /**
     * Throws NullPointerException for an unknown slot, since moduleMap.get returns null.
     */
    public String printModule(int slotNum) {
        return mapToJSON(moduleMap.get(slotNum).getStatusRecord());
    }

    /**
     * Called by AMPSAccess with each slot's module and availability; each slot is passed to
     * handleModule with its handler, and the whole module list is then published to web status.
     */
    public void handleModuleUpdates (Map<Integer, SimpleEntry<AMPSModule, Boolean>> moduleStates) {
        moduleStates.entrySet().stream().forEach(entry -> {
            int slotNum = entry.getKey();
            SimpleEntry<AMPSModule, Boolean> moduleInfo = entry.getValue();
            SimpleEntry<Integer, Boolean> state = new SimpleEntry<>(slotNum, moduleInfo.getValue());
            AMPSModule module = moduleInfo.getKey();
            this.handleModule(module, state, moduleHandlers.getOrDefault(slotNum, UKNOWN_MODULE));
        });
        notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.winchAmps, printModules()));
    }

    public void enumerateModules() {
        // Throws NullPointerException when no domain has been found, since ampsAccess is null
        // then.
        ampsAccess.get().enumerateModules();
    }

    @UsedByPilots(label = "Power Off Thin Line",tooltip="Power off the Winch Thin Line and Modem", expert = false)
    public String powerOffThinLine() throws WinchException {
        // Unlike powerOnThinLine this needs only a started device, not a powered or reachable one,
        // so shutdownTask can call it; it still needs ampsAccess for the enumeration request.
        final String methodName = "powerOffThinLine";
        verifyStarted(methodName);
        if (thinLinePowerState.get() == false) {
            return "Thin Line was already off";
        }

        // The sinker tickler is cancelled first, since it has nothing to find once the thin line
        // is off.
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
        // Worked example: usable 150 m and maximum segment 50 m allow 0..50; 60 throws, naming
        // min(150, 50) = 50 as the limit. The wait time is passed to the model without checks
        // here.
        WinchModelConfig model = Optional.ofNullable(winchModel.get()).orElseThrow(
            () -> new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN,
                    "Model has not been constructed"));
        double usableLineLengthM = winchModel.get().getUsableLineLength();
        double maxSegmentLengthM = maximumSegmentLengthM.get();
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
        // Reversed arguments are swapped, so (50, 10) sets minimum 10 and maximum 50; equal values
        // are passed as they are.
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

        // The model validates the lengths; correctWinchModel then writes the changed registers
        // through the cache.
        model.updateTotalWithLength(reservedLengthM, usableLengthM);
        correctWinchModel(model);
        return model.toString();
    }

    public String setTotalCounts(int reservedCount, int usableCount) throws WinchException {
        WinchModelConfig model = Optional.ofNullable(winchModel.get()).orElseThrow(
            () -> new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN,
                    "Model has not been constructed")
            );

        // Same as setTotalLengths, but in drum counts.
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

        // Written to the winch through correctWinchModel; per the tooltip it does not survive a
        // power cycle.
        model.updateReelinTorque(powerMilliAmps);
        correctWinchModel(model);
        return model.toString();
    }

    /**
     * Whole meters only; 4 and 20 are accepted, 3 and 21 throw. The new value is also checked by
     * the observable's range validator.
     */
    public String setUmbilicalLength(int length) throws IllegalArgumentException {
        if (length < 4) {
            throw new IllegalArgumentException("Umbilical length configuration must be greater than or equal to 4.0 meters. Was given " + length + " meters");
        } else if (length > 20) {
            throw new IllegalArgumentException("Umbilical length configuration must be less than or equal to 20.0 meters. Was given " + length + " meters");
        }

        this.umbilicalLengthMeters.set((double) length);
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

        // The settings are stored before any hardware write, so they apply to the next sinker
        // enumeration even when the sinker is not available now.
        this.baudRate.set(baud);
        this.stopBits.set(sbInfo.value);
        this.dataSizeAndParityType.set(dataSizeAndParity);
        this.parityType.set(parity);

        // With the sinker present, postSinkerEnumerationActions writes the new settings to its
        // modem, unless debugSinker is set.
        if (this.pdcSinkerAvailable.get()) {
            postSinkerEnumerationActions();
        }
        final SerialConfiguration pluginUserConfig = new SerialConfiguration(this.baudRate.get(),
                SerialConfiguration.StopBitsInfo.fromStopBits(this.stopBits.get()),
                SerialConfiguration.Parity.FromInt(this.parityType.get()),
                SerialConfiguration.DataSize.FromInt(this.dataSizeAndParityType.get()));
        return pluginUserConfig.toString();
    }
    
    /**
     * Builds the winch aggregator on each call and returns the aggregator's own result text.
     */
    public String toggleChannelRouting( boolean state ) throws WinchException {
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
        // Power is requested as a pilot request; the domain and everything after it follow
        // asynchronously through postPowerOnAction and checkForNewDomain.
        verifyStarted(methodName);
        inform(methodName, methodName + ": Turning on the Winch");
        StringBuilder out = new StringBuilder();
        out.append(requestedByPilot(true));
        notifyWebStatus(true, updateWebStatus());
        return out.toString();
    }

    /**
     * True only while the winchOff task is still running; pollTask, the ticklers, getPollingData
     * and onMessage check it to stop work during shutdown.
     */
    private boolean isShuttingDown() {
        return shutdownFuture != null && !shutdownFuture.isDone();
    }

    @UsedByPilots(label = "Winch Off", tooltip = "Pilot requests power off. Brake automatically engages when power is off", expert = false)
    public String winchOff() {
        final String methodName = "winchOff";
        if (isShuttingDown()) {
            return "Winch already in process of shutting down";
        }

        // Runs the shutdown on the executor but waits for it with join, so the caller gets the
        // full result; exceptions become a text result instead of being thrown.
        shutdownFuture = CompletableFuture.supplyAsync(() -> shutdownTask(), executor)
                .exceptionally((t) -> methodName + " " + t.getMessage());
        String response = shutdownFuture.join();
        return response;
    }

    /**
     * Powers off the thin line first, ignoring failures, then releases the pilot request in a
     * finally so winch power-off is asked for even if the check throws, and last forces the
     * expansion port off.
     */
    public String shutdownTask() {
        final String methodName = "shutdownTask";
        StringBuilder output = new StringBuilder();
        try {
            String thinLineOut = powerOffThinLine();
            output.append(thinLineOut);
        } catch (WinchException ex) {
            warn(ex.toString());
            output.append("Ignored: Trouble powering off the thin line and modem, but the entire winch will be powered off just now");
        }
        try {
            if (!isOn()) {
                output.append(". Winch was already Off.");
            }
        } finally {
            inform(methodName, methodName + ": Turning off the Winch.");
            output.append(requestedByPilot(false));
        }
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

    public TSMCHwBits getMCStatus() throws WinchException {
        final String methodName = "getMCStatus";
        verifyStartedAndAccessible(methodName);
        // Bits come only from the last poll; no new read is made.
        TSMCHwBits result = (lastPollingData == null) ? null : lastPollingData.tsmcHwBits;
        if (result == null) {
            throw new WinchException(WinchException.Subtype.NO_POLLING_DATA, "There is no cached polling data");
        }
        inform(methodName, result.toString());
        return result;
    }

    @UsedByPilots(label = "Get Last Winch Status", tooltip = "Returns the last status read from the winch", expert = false)
    public PollingData getLastWinchStatus() throws WinchException {
        final String methodName = "getLastWinchStatus";
        // Returns the cached snapshot without reading the winch; getInfoString and
        // checkForNewDomain use it, and it throws until the first poll.
        PollingData result = lastPollingData;
        if (result == null) {
            throw new WinchException(WinchException.Subtype.NO_POLLING_DATA, "There is no cached polling data");
        }
        inform(methodName, "getLastWinchStatus: " + result);
        return result;
    }

    public String getWinchConfiguration() throws WinchException {
        final WinchModelConfig model = Optional.ofNullable(winchModel.get()).orElseThrow(
                () -> new WinchException(WinchException.Subtype.WINCH_MODEL_NULL_OR_BROKEN,
                        "Model has not been constructed"));
        final char sep = ' ';
        try {
            // Both model summaries are also reported as events; a NullPointerException while
            // building them, as with a model missing registers, becomes DOMAIN_NOT_ENUMERATED.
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
            // abort replaces the running command with AbortCommand and fails it with
            // ABORTED_BY_USER, so a waiting caller sees that exception.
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
            winchOff();
            // Report the estimated depth from surface on fault power down
            PollingData last = lastPollingData;
            Double dp = (last == null) ? null : last.getDepthBasedOnCableLength();
            sb.append(" EstimatedDepthFromSurface=").append((dp==null) ? "?" : StdNumberFormat.metersFmt.format(dp) );
            throw new WinchException(WinchException.Subtype.FAULT_OR_ERROR_REPORT, sb.toString());
        }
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
        // Runs a power command synchronously and returns its result as text; there is no in-water
        // or busy check.
        return String.valueOf(commandExecutor.runCommand( new PowerCommand(power, shortTimeout.get(), "",
                this, access, this.api, null ), false));
    }

    public String releaseBrake() throws  WinchException, IllegalStateException, InterruptedException {
        final String methodName = "releaseBrake";
        Command command = start_releaseBrake(null, false);
        PollingData result = (PollingData) command.awaitCompletion();
        inform(methodName + ": " + result);
        return result.toString();
    }

    public Command start_releaseBrake(WebSocket requester, boolean throwIfBusy)
            throws WinchException, IllegalStateException {
        final String methodName = "start_releaseBrake";
        // Releasing the brake is refused in water, before any access check.
        if (inWaterMonitor.isInWater()) {
            throw new WinchException(WinchException.Subtype.IN_WATER_THIS_COMMAND_IS_FORBIDDEN,
                "In Water: Refusing to release the brake");
        }
        inform(methodName, methodName + " requester=" + requester + " throwIfBusy=" + throwIfBusy);
        AMPSAccess access = verifyStartedAndAccessible(methodName);
        // Power on with the brake release command, written as one control word by SetBitsCommand.
        WinchControlBits bits = new WinchControlBits().setPower(true).setWinchControllerCommand(WinchControllerCommand.BRAKE_RELEASE);
        // The anonymous subclass only gives the command a clearer name in logs and announcements.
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
        // Removes from the live map, then saves and sends the remaining models to all clients; the
        // current winchModel is not changed.
        Map<Integer, WinchModelConfig> models = winchModels.get();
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
        // Matching ignores case, so "winch 150p" removes "Winch 150P"; every code with that name
        // is removed.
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

    /**
     * Sends the full model list to each connected client; a failed send is logged and the others
     * still get it.
     */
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
    
    /**
     * Parses the JSON, dispatches on the lower-cased "op" value, and reports any failure back to
     * the sending socket. Unknown ops, messages without "op" and all messages during shutdown are
     * ignored; commands started here pass throwIfBusy true, so a busy executor is reported to the
     * client.
     */
    @Override
    public void onMessage(WebSocket source, String msg) throws Throwable
    {
        final String methodName = "onMessage";
        inform(methodName, "onMessage msg=" + msg);
        Map<String, Object> map;
        try {
            // Unparsable JSON is logged and dropped without a reply, since there is no op to
            // answer.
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
                        // The parameter name contains spaces and capitals; getParam matches keys
                        // exactly.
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
                        // Run off the socket thread, since powerOnThinLine can wait for a previous
                        // tickler to finish; failures are only logged.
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
                        // Goes through SingleThreadSingleFail, so a second request before the
                        // first finishes throws and is forwarded to the client.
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
                        // The new state is computed when the message arrives, so it toggles
                        // relative to the state at that moment.
                        final boolean newEnableState = enabled().isFalse();
                        successfulEnqueue = onMessageExecutor.enqueueRunnable((status) -> {
                            Boolean b = enabled().set(newEnableState);
                        }, "enabled().set(" + newEnableState + ")", source);
                        break;
                    case "togglepower"            :
                        // Only ON and OFF are handled; any other power state leaves the winch as
                        // it is.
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
                        // cfgTrimInput 1 trims the new model to its standard usable length right
                        // after it is selected.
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
                // Reached only for the two enqueued ops; a false result means there was no
                // executor.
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
        // Adjusts the current model so its usable length matches the stored model with the same
        // code, moving the rest of the total length into reserve. Worked example: total 155 m with
        // a standard usable length of 150 m gives reserve 5 m, which must exceed the standard
        // minimum reserve (2.8 m for the 150 m model). With no model or no stored match, only the
        // current model is returned.
        WinchModelConfig currentModel = winchModel.get();
        if (currentModel != null) {
            WinchModelConfig standardConfiguration = winchModels.get()
                    .get(currentModel.getModelCode());
            if (standardConfiguration != null) {
                // Works on a copy, so a refused adjustment leaves the live model unchanged.
                WinchModelConfig currentCopy = new WinchModelConfig(currentModel, currentModel.toRegisters());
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

                // The adjusted copy must keep the total turns within 0.1 of the current model, so
                // trimming moves length between usable and reserve without changing the drum.
                if (!(Math.abs(currentCopy.getTotalTurns() - currentModel.getTotalTurns()) < TRIM_TOLERANCE)) {
                    return String.format(
                            "Unable to adjust due to intolerance in total turns current:%f proposed:%f tolerance:%f actual:%f",
                            currentModel.getTotalTurns(),
                            currentCopy.getTotalTurns(),
                            TRIM_TOLERANCE,
                            Math.abs(currentCopy.getTotalTurns() - currentModel.getTotalTurns())
                    );
                }

                correctWinchModel(currentCopy);
            }
        }
        return printWinchModel();
    }

    public String setDefaultModel(int code) throws WinchException {
        // An unknown code returns a message rather than throwing. With valid cached registers,
        // WINCH_MODEL is set to 0 in the cache before the registers are merged into the chosen
        // model.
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

    /**
     * "true" and "false" match in any case; other text is decoded as an integer, nonzero meaning
     * true. So "0x1" gives true, "0" false, and "yes" throws.
     */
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

    /**
     * Integer.decode accepts signs and prefixes: "0x1F" is 31, "#10" is 16 and "010" is 8.
     */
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

    /**
     * Values of any JSON type are turned to text with toString, so numbers and booleans from the
     * message reach the typed parsers as strings.
     */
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
        // Stops execution if the device is on or powered, forces this device off, then forces the
        // expansion port device off when it is still on; each step's result is added to the
        // returned text.
        StringBuilder result = new StringBuilder();
        if (isOnOrPowered()) {
            stopExecution();
            result.append("StopExecution: OK");
        }
        result.append(" forcePowerOff=").append(forcePowerOff());
        if (expansionPortPowerIsOn()) {
            if (deviceManager != null) {
                Device xp = deviceManager.getDevice(xpPortName.get());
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
    
    /**
     * False when the device manager or the named device is missing.
     */
    private boolean expansionPortPowerIsOn() {
        boolean result = false;
        if (deviceManager != null) {
            Device xp = deviceManager.getDevice(xpPortName.get());
            if (xp != null) {
                result = xp.isOn();
            }
        }
        return result;
    }

    public synchronized RegCache getRegCache() {
        return winchConfigCache;
    }

    /**
     * A new client gets the model list and then a full status, by marking every item for
     * retransmission.
     */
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

    /**
     * Worked example shape: {"message":"models","models":{"100":{...}}}, keyed by model code; a
     * serialization failure gives "{}".
     */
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
    
    /**
     * Writes defaultConfigBits without updating winchConfigCache; the next poll merges the new
     * value.
     */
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
        // Reads CONFIG straight from the winch, not from the cache.
        WinchConfigBits bits = new WinchConfigBits(access.readIntField(WinchPortField.CONFIG));
        return bits.toString();
    }

    // schedules a one-time winch power-off after the failure wait, if shutdown on failure is enabled
    public void schedulePowerOffWinch(){
        // Schedules one power-off at most; while one is pending, further calls do nothing. The
        // flag is read again when it fires, so disabling it meanwhile skips the power-off.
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
        // Called when a poll reads status, when a domain is found, by cancelAllFutures and when
        // the failure flag goes false; all of these mean the scheduled power-off is no longer
        // wanted.
        note(() -> "calling stopScheduledPowerOffWinch");
        if (shutdownTask != null) {
            inform("stopping auto power-off winch callback");
            shutdownTask.cancel(false);
            shutdownTask = null;
        }
    }


    public String setPollingInterval(String ti) {
        // The observable's validator checks the range, and its listener restarts polling with the
        // new interval if polling is running.
        TimeInterval update = pollingInterval.set(new TimeInterval(ti));
        return update.toString();
    }
    
    public final CommandAPI GetCommandAPI(){
        return api;
    }
    
    // whether the expansion port name refers to a known device
    private boolean goodDevice(){
        // The name is trimmed and upper-cased before lookup, as correctPowerDependencies stores
        // it.
        String xp = xpPortName.get().trim().toUpperCase();      
        return deviceManager != null &&  
            xp != null &&
            deviceManager.getDevice(xp) != null;
    }


    /**
     * Makes the trimmed, upper-cased expansion port the only power dependency: " t1 " becomes
     * "T1", is added if missing, and every other dependency is removed. The name itself is stored
     * in normalized form.
     */
    private void correctPowerDependencies() {
        final String methodName = "correctPowerDependencies";
        String xp = xpPortName.get().trim().toUpperCase();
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

    /**
     * Decision order: not alive gives Unchanged; disabled gives ExitedHappy; on with AMPS access
     * gives Happy; anything else gives Unhappy.
     */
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

    /**
     * Needs the device alive, on and with an AMPS manager; then checks the domains that already
     * exist and subscribes to new ones, once per power-on because of the executing flag. The
     * service state is recomputed in every case.
     */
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

    private void clearAMPSSettings(){
        
        // Polling and the controller power-off are stopped before the references are cleared, so a
        // poll does not run against cleared access.
        api.stopAutoPowerOffCtrlCallback();
        api.stopPolling();

        // Each compareAndSet clears only the value just read, so a reference set by a new domain
        // in between is not cleared.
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
        // Unsubscribes once, and only when execution was running.
        if (executing.compareAndSet(true, false) && ampsManager != null) {
            ampsManager.unsubscribeToAddedDomains(domainListener);
        }
        // Stop and brake only with AMPS access; its failures are logged so shutdown continues.
        AMPSAccess access = ampsAccess.get();
        if (access != null) {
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

    /**
     * Sets both tickler flags before cancelling, so each tickler loop exits at its next check, and
     * cancels the payload power-on task and any scheduled winch power-off.
     */
    public void cancelAllFutures(){
        if(payloadOnTask != null)
            payloadOnTask.cancel(true);
        ticklerSinkerFutureInterrupt = true;
        if(ticklerSinkerFuture != null)
            ticklerSinkerFuture.cancel(true);

        ticklerTLPDCFutureInterrupt = true;
        if(ticklerTLPCFuture != null)
            ticklerTLPCFuture.cancel(true);

        stopScheduledPowerOffWinch();
    }

    /**
     * Accepts a domain only if its PDC address is valid and it contains a PDC winch module. It
     * then builds the AMPSAccess, restarts polling and power bookkeeping, hands the access to a
     * waiting payload task, aborts any command, starts the thin line tickler and configures the
     * winch modem.
     */
    private void checkForNewDomain(AMPSDomain domain) {
        if (domain.GetPDCAddress() < 0) {
            warn(Logger.hereMethod(), "invalid domain CAN node", domain.GetDomainInformation());
            return;
        }
        String methodName = "checkForNewDomain";
        inform(methodName, domain.GetDomainInformation());
        boolean foundWinchModule = false;
        for (AMPSModule module : domain.GetModules()) {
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
            // A second winch domain replaces the first, so everything learned from the first is
            // reset before the new access is built.
            if(ampsAccess.get() != null){
                warn(Logger.hereMethod(), "ampsAccess is being overwritten, so resetting all previous states");
                resetState();
            }
            access = new AMPSAccess(this, ampsManager, domain, executor);
            // Subscribe to module availability changes.
            access.addModuleStateHandler(this::handleModuleUpdates);
        } catch (WinchException | IllegalArgumentException ex) {
            warn(methodName, ex.getMessage());
            access = null;
        }

        inform(methodName, "Access is " + ((access == null) ? "null" : "set") + "");
 
        if (access != null) {
            // Polling is stopped before the access is swapped, and restarted at once afterwards.
            api.stopPolling();
            ampsAccess.set(access);
            inform("Winch found at", access,"shutting down bootup watchdog");
            // The domain was found, so the failure power-off scheduled in postPowerOnAction is
            // cancelled.
            stopScheduledPowerOffWinch();

            if(expansionSwitchReset.isTrue())
                debugRedoSwitch();
            getActualPowerProperty().set(Device.PowerState.ON);
            notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.winchPower, Device.PowerState.ON));
            notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.winchFnd, access.domainAvailable()));
            api.startPolling(0L);
            
            setState(getNewState());
            
            // Only a waiting payload power-on task gets the access, so nothing is left in the
            // queue.
            if(ampsAccessBQ.hasWaitingConsumer())
                ampsAccessBQ.offer(access);

            try {
                inform("Starting abort and power on command at recognition of the domain");
                // Any command left from an earlier domain is aborted and replaced by AbortCommand;
                // failures are logged and ignored.
                commandExecutor.abort(new AbortCommand(shortTimeout.get(), "stop", this, access, api, null),
                        new WinchException(WinchException.Subtype.ABORTED_BY_USER, "Aborted by user command"));
            } catch (WinchException | InterruptedException ex) {
                severe("checkForNewDomain: caught exception while executing initial abort and power ON command (ignored): " + ExceptionUtils.getStackTrace(ex));
            }

        } else {
            warn(methodName, "Access is null! AMPS access is not available to " + domain.GetDomainInformation());
        }

        // Created even when building the AMPSAccess failed, so the port-level diagnostics can
        // still try the domain.
        AMPSAccessForWinch accessForWinch = new AMPSAccessForWinch(this, ampsManager);
        ampsAccessForWinch.set(accessForWinch);

        // Start the TL PC PDC Tickler
        if(ticklerTLPCFuture != null){
            ticklerTLPDCFutureInterrupt = true;
            ticklerTLPCFuture.cancel(true);

            // Waits for a cancelled tickler to finish before starting a fresh one, so two ticklers
            // never run at once.
            while(!ticklerTLPCFuture.isDone()){
                inform("Waiting for the Thin Line Power Coms PDC Tickler to complete before powering off the thin line: cancelled?->"+ticklerTLPCFuture.isCancelled()+" done?->"+ticklerTLPCFuture.isDone());
                sleep(1000);
            }
            // As for the sinker tickler: the lock is free once the running tickler has returned.
            synchronized (ticklerPDCTLPC) { }
        }
        ticklerTLPDCFutureInterrupt = false;
        // Started with no delay under its own lock, the same lock that the wait above takes.
        ticklerTLPCFuture = executor.schedule(() -> { synchronized (ticklerPDCTLPC) { ticklerPDCTLPC.run(); } }, 0, TimeUnit.MILLISECONDS);

        if(ampsAccessBQ.isEmpty() == false)
            warn("winch blocking queue is not empty, odd");
        
        try{
            // Init the pressure and temperature read
            searchForPressTemp(PressAndTempLocation.PDCWinchInternal);
        }catch(WinchException|NullPointerException ex){
            warn("Added new Winch domain, but couldn't find the "+ PressAndTempLocation.PDCWinchInternal.name()+" pressure and temperature 0x600A_0000 sensor");
        }
        
        if (access != null){
            try{
                // getLastWinchStatus throws until a poll has completed; the catch then skips the
                // winch modem configuration, apart from a warning.
                winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "Winch Detected: "+getLastWinchStatus().toString());
                winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "Winch Configuration: "+getWinchConfiguration());

                WinchModemAggregator_0x6010_2000 winchModem = new WinchModemAggregator_0x6010_2000(ampsAccessForWinch.get(), WinchDeviceIndentifiers.PDCWinch);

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
        // False when no access exists or its domain reports unavailable.
        AMPSAccess access = ampsAccess.get();
        return access != null && access.domainAvailable();
    }

    /**
     * Returns the cached sensor for the location, first dropping the entry if the manager no
     * longer knows its domain, and creating a new one when missing. A missing map or access shows
     * up as NullPointerException, which callers catch.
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
     * Builds a simple or full status text of the sensor at the location; every failure becomes
     * text in the result, logged only when print is set.
     */
    public String GetPressureAndTemperatureStatus(boolean print, boolean simpleStatus, PressAndTempLocation location){
        StringBuilder sb = new StringBuilder();
        
        try{
            PressureAndTemperature_0x600A_0000 localPressTemp = searchForPressTemp(location);
            try{
                int[] statusAndPT = localPressTemp.GetStatusAndNow();
    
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
     * Returns depth (m), temperature (°C), pressure (kPa) and pressure (decibars) from the
     * sinker's external sensor. It needs thin line power and an available sinker, and throws
     * MODULE_NOT_AVAILABLE otherwise.
     */
    public double[] GetPressureDepthAndTemp() throws WinchException{
        
        ObservableObject<LLT> gpsLoc = location.getLocation();
            
        double latitude = gpsLoc.get().getLatitude();
                
        if(thinLinePowerState.get()){
            if(pdcSinkerAvailable.get() == false)
                throw new WinchException(WinchException.Subtype.MODULE_NOT_AVAILABLE, "PDC Sinker has not enumerated. External pressure is not available");
            
            try{
                PressureAndTemperature_0x600A_0000 localPressTemp = searchForPressTemp(PressAndTempLocation.PDCSinkerExternal);
    
                // The status read comes before GetPressAndTemp, which reads the values it fetches.
                localPressTemp.GetStatusAndNow();

                int[] out = localPressTemp.GetPressAndTemp();

                // Temperature is the raw value times 0.1, so a raw 215 gives 21.5 °C; depth uses
                // the vehicle latitude from the location service.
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
    
    @UsedByPilots(label = "Get Internal Pressure",
        tooltip = "Report the internal P&T status for the PDC Winch. If the PDC Sinker is available, do the same",
        expert = true)
    public String getInternalPTStatus(){
        StringBuilder sb = new StringBuilder();

        // The sinker's sensor is reported only when the sinker is available; with the winch off
        // nothing is read.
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

        // Returns the text part of CheckForLeaks; errors talking to the module become text.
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

    /**
     * These status getters share one pattern: build the port class for the location on the
     * module-level access and return its GetAllInfo, or a message with the exception text.
     */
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
     * Used by the sinker tickler to test whether the sinker is reachable: failure text starts with
     * "Unable to get", and it is logged only in verbose mode.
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

    /**
     * Throws IllegalStateException unless the service is alive and enabled; the two-argument form
     * can allow a disabled device.
     */
    public void verifyStarted(String methodName) {
        verifyStarted(methodName, false);
    }
    
    private void verifyStarted(String methodName, boolean okIfDisabled) throws IllegalStateException {
        ServiceState currentState = getState();
        if (currentState.stage != ServiceState.Stage.Alive) {
            throw new IllegalStateException(methodName + ": device is not alive (" + currentState + ")");
        }
        if (!okIfDisabled && enabled().isFalse()) {
            throw new IllegalStateException(methodName + ": device is disabled");
        }
    }
    
    /**
     * Checks, in order, alive, enabled, powered on and AMPS access resolved, throwing
     * IllegalStateException with the calling method's name at the first failure.
     */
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
        // Worked trace: notifyWebStatus() queues a send; notifyWebStatus(false, false) does
        // nothing; notifyWebStatus(false, true) queues one. When a send is already pending nothing
        // new is queued, since the running nwsRunnable loops until no new items remain.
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
        // Sets the model, writes only the registers that differ from what the winch holds, updates
        // the model from the resulting values and publishes it. The work runs on the executor but
        // the caller waits for it with join. A second call while one is running returns false
        // without doing anything.
        String methodName = "correctWinchModel";
        Objects.requireNonNull(wmc, "model");
        // We'll only work with a model, and that's if we're not busy.
        if (correctionTask != null && !correctionTask.isDone()) {
            warn(methodName, "busy loading model", wmc.toString());
            return false;
        }
        // verifyStartedAndAccessible inside the task throws IllegalStateException, which join
        // rethrows wrapped in a CompletionException.
        correctionTask = CompletableFuture.supplyAsync(() -> { 
            boolean changed = false;
            verifyStartedAndAccessible(methodName);
            note(()-> methodName, ": new WMC:", wmc.toString());
            // The model is installed before the writes, so readers see it even if a write fails;
            // the failure only makes this return false.
            winchModel.set(wmc);
            note(()-> methodName, "Model set WMC:", wmc.toString());
            try {
                WinchModelConfig newConfig = wmc;
                RegCache portFields = newConfig.toRegisters();
                note(()-> methodName, "Model register values:", portFields.toString());
                // The returned cache holds the values read from the winch plus the confirmed
                // writes, and the model is refreshed from that.
                RegCache cache = writeThroughCache(portFields);
                newConfig.updateFromRegisters(cache);
                note(()-> methodName, "Model updated WMC:", wmc.toString());
            } catch (WinchException t) {
                severe(methodName, ": caught while setting length from config cache (using default): ", t, System.lineSeparator(), ExceptionUtils.getStackTrace(t));
                return false;
            }
            // True when the web status changed because of the model; everything is still marked
            // for retransmission and a send is queued.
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
        // Reads every configuration register, writes the requested values that differ and returns
        // the resulting values. With a new usable line length, the working limits are first set to
        // 0 and 1, then the line length is written, then the new maximum and, last, the new
        // minimum, so each write lands while the minimum stays below the maximum.
        String methodName = "writeThroughCache";
        AMPSAccess access = verifyStartedAndAccessible(methodName);
        // Compare against the values read from the winch, and write through
        // only where they differ.
        RegCache currentValues = readAllConfigs();
        note(()-> methodName, ": current config values", currentValues);

        // The collapse to 0 and 1 happens even when the line length itself does not change.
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
        // After the ordered writes, the loop writes any remaining field whose current value
        // differs; the fields written above now match and are skipped.
        for (RegCache.Reading reading: toWrite.getAll()) {
            if (!currentValues.hasMatch(reading.field, reading.value)) {
                access.writeIntFieldChecked(reading.field, reading.value);
                currentValues.put(reading);
            }
        }
        note(()-> methodName, ": updated config values", currentValues);
        return currentValues;
    }
    
    
    /**
     * Reads one register, refusing fields that are not configuration fields and a domain that has
     * not been resolved.
     */
    private RegCache.Reading readConfig(WinchPortField field) throws WinchException {
        String methodName = "readConfig";
        Val.notNull(field, methodName+": field is not null");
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

    
    /**
     * Reads every configuration field in ascending index order, which the priority queue gives
     * regardless of enum order; any read failure ends the whole read.
     */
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
        note(()-> Logger.hereMethod(), result);
        return result;
    }
    
    /**
     * A dump of all configuration registers read from the winch.
     */
    public String dumpConfig() throws WinchException {
        RegCache result = readAllConfigs();
        return result.toString(true);
    }
    

    /**
     * Anything stored under the name that is not a map is treated as empty, so a damaged entry
     * loads no models rather than failing.
     */
    private Map<String, Object> getVariableMap(String configName) {
        Object ob = getParameters().get(configName);
        return (ob instanceof Map) ? (Map<String, Object>) ob : new TreeMap<>();
    }
    
    /**
     * Stored as a CFHashMap so the parameters can persist it.
     */
    private void putVariableMap(String configName, Map<String, Object> map) {
        getParameters().put(configName, new CFHashMap(map));
    }
    
    /**
     * A new map on each call, so callers can change it without touching defaultModels.
     */
    protected Map<Integer, WinchModelConfig> getDefaultWinchModels() {
        Map<Integer, WinchModelConfig> result = new ConcurrentSkipListMap<>();
        for (WinchModelConfig wmc: defaultModels) {
            result.put(wmc.getModelCode(), wmc);
        }
        return result;
    }
    

    /**
     * Builds each stored model; an entry that fails or repeats an earlier name or code is logged
     * and skipped, so the first of two models with the same code is kept.
     */
    private Map<Integer, WinchModelConfig> loadWinchModels() {
        Map<Integer, WinchModelConfig> result = new ConcurrentSkipListMap<>();
        Map <String, Object> modelMap = getVariableMap("models");
        Set<String> configNames = new HashSet<>();
        modelMap.entrySet().forEach( ent -> {
            try {
                WinchModelConfig wmc = new WinchModelConfig((Map<String, Object>) ent.getValue());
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
                severe("loadWinchModels: caught "+t.getClass().getSimpleName()+": "+t+" (model will be ignored)");
            }
        });
        return result;
    }
    
    /**
     * Keyed by model code as text, the same shape loadWinchModels reads back.
     */
    private void saveWinchModels(Collection<WinchModelConfig> models) {
        Map<String, Object> copy = new TreeMap<>();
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
        // Gathers model, registers, cache and web status into one JSON object; any failure returns
        // "{}", and a failed register read just leaves "eeprom" out.
        try {
            AMPSAccess access = verifyStartedAndAccessible("printAllModelSettings");
            Map <String, Object> all = new TreeMap<> ();
            Optional<WinchModelConfig> model = Optional.ofNullable(winchModel.get());
            if (model.isPresent()) {
                all.put("model", model.get().toMap());
            }
            try {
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
        // Reads the full status register group from the winch each call; failures return "{}".
        try {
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
        // Returns the model as JSON, or "{}" while none is loaded.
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
        // Writes the model code register directly, without changing the loaded model or the cache,
        // and returns the full status read afterwards.
        AMPSAccess access = verifyStartedAndAccessible("writeModel");
        access.writeIntFieldChecked(WinchPortField.WINCH_MODEL, model);
        return printFullStatus();
    }
    
    public String getDefaultModelsJSON () {
        // Built from the compiled defaults, not from the models stored in the parameters.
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
        // Writes every field whose name matches exactly and reads it back; an unknown name writes
        // nothing and returns an empty string.
        StringBuilder sb = new StringBuilder();
        for (WinchPortField port: WinchPortField.values()) {
        if (port.name().equals(name)) {
            warn(Logger.hereMethod(), port, val);
            sb.append("writing {").append(port.describe()).append("} val:").append(val);
            AMPSAccess access = verifyStartedAndAccessible("writeModel");
            access.writeIntFieldChecked(port, val);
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
        // Same as writeFieldName but matching on register index; several fields sharing an index
        // are each written.
        StringBuilder sb = new StringBuilder();
        for (WinchPortField port: WinchPortField.values()) {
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
    
    /**
     * Only read-write fields are listed, name to index, sorted by name.
     */
    public Map<String, Object> getWinchPortFields() {
        Map<String, Object> res = new TreeMap<>();
        for (WinchPortField port: WinchPortField.values()) {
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
        // Clears only the stored web settings; the winch is not touched.
        return winchWebStatus.clearConfigs();
    }
    
    /**
     * These power features of the base device do not apply to the winch and throw
     * UnsupportedOperationException.
     */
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
        // Reads ampsAccess more than once, so the result comes from whatever access is set at each
        // read.
        if (ampsAccess.get() != null) {
            note(() -> ampsAccess.get().toString(), ampsAccess.get().getDomain().GetDomainInformation()  );             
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
        // Snapshot of the power, availability and reference states used by the payload power-on
        // reports; references are shown as present or absent, with the raw request flags last.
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
        // Reads fields from a port of a module in moduleMap; an unknown slot returns a message,
        // while an unknown port throws from getPort.
        warn(Logger.hereMethod(), module, port, field, count);
        if (moduleMap.isEmpty()) return "map empty";
        warn(Logger.hereMethod(), "Searching...");
            WinchModule m = moduleMap.get(module);
            warn(Logger.hereMethod(), "module", m);
            if (m == null) return "no module " + module;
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
        // Writes back the switch's own current configuration and logs whether the switch returned
        // the same configuration.
        ExpansionPortSwitchMatrixService.ConfigSet obj = expSwitchService.getConfigObject();


        try {
            warn(Logger.hereMethod(), "going to reset expansion switch with its current settings");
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
        // Only the change to false acts: a pending failure power-off is cancelled.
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
        // Polling is restarted only when it is running; the new interval is also used as the
        // initial delay.
        service.note(()-> "polling interval "+currentValue+" => "+newValue);
        if (pollingFuture != null) {
            api.startPolling(newValue.getMilliseconds());
        }
    }
    
    private void onWinchStateChanged(Service service, ObservableObject observable, ServiceState currentValue, ServiceState newValue) {
        service.note(()-> "winch state "+currentValue+" => "+newValue);
        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.winchState, newValue));
    }
    
    /**
     * onWinchEnabledChanged(service, observable, old, new)
     * 
     */
    private void onWinchEnabledChanged(Service service, ObservableObject observable, Boolean currentValue, Boolean newValue) {
        // The winch is marked not found on any enable change; disabling also stops execution, and
        // the state is recomputed either way.
        service.note(()-> "winch enabled "+currentValue+" => "+newValue);
        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.winchEn, newValue),
        winchWebStatus.set(WinchWebStatus.Setting.winchFnd, false));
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
        // OFF clears cached state and tells clients to clear their fields; the new power state is
        // published and the service state recomputed.
        service.note(()-> "winch power "+currentValue+" => "+newValue);
        if (newValue == PowerState.OFF) {
            resetState();
        }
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
        // Each name change makes the new port the only power dependency.
        correctPowerDependencies();
        notifyWebStatus(winchWebStatus.setWinchExpansionPort(newValue));
    }
    
    /**
     * onSinkerPayloadPowerChanged(obs, old, new)
     * 
     */
    private void onSinkerPayloadPowerChanged(ObservableObject observable, Boolean currentValue, Boolean newValue) {
        // Off clears the power port reference, forcing it to null when it changed meanwhile.
        if (!newValue) {
            // clear the port reference
            WinchPort powerPort = sinkerPowerPort.get();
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
        // Losing the sinker clears the modem reference and payload power and blanks the sinker
        // fields; finding it, when it was unavailable before, runs the post-enumeration
        // configuration.
        if (!newValue) {
            // Wipe the Sinker Modem Aggregate port from memory if it was no longer available, so things that need it can be forced to wait for its return.
            WinchPort modem = sinkerModemAgg.get();
            if (!sinkerModemAgg.compareAndSet(modem, null)) {
                warn("unable to clear sinker modem reference, will force");
                sinkerModemAgg.set(null);
            }
            sinkerPayloadPowerState.set(newValue);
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

    //listener that intentionally does nothing
    private static void onValueChanged(
            ObservableObject oo,
            Double currentValue,
            Double newValue) {
    }

    /**
     * Mirrors the setting into web status for the web form.
     */
    private void onRdsRequiredChanged(
            ObservableObject oo,
            Boolean currentValue,
            Boolean newValue) {

        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.cmdArg_rdsRequired, newValue));
    }

    private void onThinLinePowerChanged(ObservableObject oo, Boolean currentValue, Boolean newValue) {
        // Thin line off means the sinker cannot be reached, so the modem reference is cleared and
        // sinker availability set false, which runs the sinker listener in turn.
        if (!newValue) {
            //sanity check - make sure the reference is cleaned out if ever
            //needed
            WinchPort modem = sinkerModemAgg.get();
            if (!sinkerModemAgg.compareAndSet(modem, null)) {
                warn("unable to clear sinker modem reference, will force");
                sinkerModemAgg.set(null);
            }

            pdcSinkerAvailable.set(newValue);
            winchWebStatus.set(WinchWebStatus.Setting.externalDepthM, "");
        }

        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.thinLinePower,
                newValue ? PowerState.ON.toString() : PowerState.OFF.toString()));
    }

    /**
     * Both the displayed value and the form argument follow the setting.
     */
    private void onAutoPowerOnThinLineChanged(ObservableObject oo, Boolean currentValue, Boolean newValue) {

        notifyWebStatus(
                winchWebStatus.set(WinchWebStatus.Setting.autoPowerOnThinLineDisplay, newValue),
                winchWebStatus.set(WinchWebStatus.Setting.cmdArg_autoPowerOnThinLineArg, newValue));
    }

    private void onDepthUpdated(
            final ObservableObject oo,
            DepthUpdate oldValue,
            final DepthUpdate newValue) {

        // Non-finite depths such as NaN are shown as text, "NaN", rather than formatted in meters.
        final double depth = newValue.getDepth();

        final String txt;
        if (Double.isFinite(depth)) {
            txt = StdNumberFormat.metersFmt.format(depth);
        } else {
            txt = String.valueOf(depth);
        }

        notifyWebStatus(winchWebStatus.set(WinchWebStatus.Setting.externalDepthM, txt));
    }

    /**
     * Runs at most one request at a time on the executor, refusing more while one is queued or
     * running. The closed flag is set by close but not consulted when enqueueing.
     */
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

            // Null arguments throw from Val.notNull before anything is scheduled.
            Val.notNull(runnable, "runnable");

            Val.notNull(runnableDesc, "runnableDesc");

            boolean result;
            if (executor == null) {
                warn("enqueueRunnable: executor is null, "
                        + runnableDesc + " will not be enqueued");
                result = false;

            } else {
                // The busy flag stays set from here until the runnable's finally block, so a
                // request arriving in between throws IllegalStateException.
                if (!busy.compareAndSet(false, true)) {

                    final String msg =
                            "enqueueRunnable: executor has scheduled task ("
                                    + desc + "): ignoring " + runnableDesc;

                    warn(msg);
                    throw new IllegalStateException(msg);
                }

                inform("enqueueRunnable: scheduling " + runnableDesc);

                desc = runnableDesc;

                // Runs under a temporary thread name so logs show which work is running;
                // exceptions are logged and, with a socket, sent to the requester.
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
                        // Cleared in finally, so a failing runnable still frees the executor for
                        // the next request.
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
            // Only marks the executor closed; work already scheduled still runs.
            this.closed.set(true);
        }
    }

    /**
     * immutable data collected during polling
     */
    public class PollingData {

        /**
         * Taken when the object is created, before any field is read from the winch.
         */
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
         * The model in use when this snapshot was taken; getLength converts counts with it even if
         * the model changes later.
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

        /**
         * Reads the status group (full or short), merges it with the given readings and adds
         * sinker pressure. It then rebuilds status and hardware bits from the cache, updates web
         * status, sets the power-down flags and writes the CSV lines. Construction itself reads
         * the winch, so it can throw WinchException.
         */
        public PollingData(
                AMPSAccess access,
                WinchStatus winchStatus,
                TSMCHwBits tsmcHwBits,
                boolean getFullStatus) throws WinchException {

            if (winchStatus != null) {

                cache.put(new RegCache.Reading(WinchPortField.CONTROL_OR_STATUS, winchStatus.getStatus()));
            }

            if (tsmcHwBits != null) {

                cache.put(new RegCache.Reading(WinchPortField.TSMC_HW_BITS, tsmcHwBits.getBits()));
            }

            WinchPortField statusField = WinchPortField.STATUS_SET;

            if (getFullStatus) {

                statusField = WinchPortField.FULL_STATUS_MANUALLY_DEFINED;
            }

            // A reply here proves the winch is talking, which is why the scheduled failure
            // power-off is cancelled below.
            RegCache statusReadings = access.readFieldGroup(statusField);

            if (statusReadings != null) {

                cache.mergeFields(statusReadings);

                //the winch answered, so cancel any scheduled power off
                stopScheduledPowerOffWinch();
            }

            double[] externalPressTemp = null;

            try {
                // Pressure is optional: without thin line power or sinker the four values stay NaN
                // and no depth update is made.
                externalPressTemp = GetPressureDepthAndTemp();

            } catch (final WinchException ex) {

                //defaults to nans
                externalPressTemp = new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN};
            }

            pressureDepthMeters = externalPressTemp[0];
            externalSinkerTemperature = externalPressTemp[1];
            pressurekPa = externalPressTemp[2];
            pressureDecibars = externalPressTemp[3];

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

                // Rebuilt from the cache, so a status passed in is replaced by one stamped with
                // this snapshot's time, and a status read from the winch is used when none was
                // passed.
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

            if (!useDeltaStatus) {
                //resend everything (no deltas)
                winchWebStatus.markAllForRetransmission();
            }

            // Without both the status and the hardware bits, both flags are false. Powered with
            // the brake not commanded gives stopPowerDown; powered with it commanded gives
            // readyToPowerDown; unpowered gives neither.
            final boolean missingReading = (winchStatus == null || tsmcHwBits == null);

            //powered and brake not commanded
            stopPowerDown = !missingReading && winchStatus.isPowered() && !tsmcHwBits.isBrakeCommanded();

            //powered and brake commanded
            readyToPowerDown = !missingReading && !stopPowerDown && winchStatus.isPowered() && tsmcHwBits.isBrakeCommanded();

            writeToCSV();
        }

        /**
         * @return the mechanical depth, e.g. drum/depth conversion
         */
        public Double getDepthBasedOnCableLength() {
            // Null when drum counts or the model are missing; otherwise the cable length turned
            // into depth from the surface.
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
            // Converts the drum position count to meters with the model captured at construction;
            // any conversion failure, including a null model, gives null.
            Double result = null;
            RegCache.Reading reading = cache.get(WinchPortField.DRUM_POS);

            if (reading != null) {

                try {
                    result = wmc.lengthAtCounts(reading.value);
                } catch (Throwable t) {
                    //ok
                }
            }

            return result;
        }

        /**
         * Worked example: "EstimatedDepthFromSurface=21.0 PressureDepthAtSinker=12.3
         * TemperatureAtSinker=15.2 kPaPressureAtSinker=225.3 CablePayOutLength=10.0" and a
         * timestamp; without pressure the sinker parts are left out, and unknown lengths print
         * "?".
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();

            Double dp;

            sb.append("EstimatedDepthFromSurface=")
                    .append((dp = getDepthBasedOnCableLength()) == null ? "?" :
                            StdNumberFormat.metersFmt.format(dp));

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

            // Pressure columns are filled only when thin line power is on and the sinker is
            // available; otherwise they stay empty.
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

                // The raw count is the second colon-separated piece of the reading's text form.
                String[] out = cache.get(WinchPortField.DRUM_POS).toString(false).split(":");
                drumPos = out[1];
            }

            polledDataLog.writeToLog("PolledDepth",
                    dp == null ? emptyValue : StdNumberFormat.metersFmt.format(
                            convertCableLengthToEstimatedDepthFromSurface(dp)),
                    dp == null ? emptyValue : StdNumberFormat.metersFmt.format(dp),
                    drumPos, pressureDepthM, externalTemp, externalPres);

            polledDataLog.writeToLog("PolledStatus", winchStatus == null ? emptyValue : winchStatus.toString(','));
        }

        public Map<String, Object> getStatusRecord() {
            Map<String, Object> result = new TreeMap<>();

            result.put("cache", cache.getStatusRecord());

            result.put("timestamp", ISO8601Date.format(timestamp));

            return result;
        }
    }

    /**
     * Wraps one AMPS port: its status is read with a one-field command, errors and warnings are
     * the status masked, and availability follows the last read. Reads and writes throw
     * IllegalStateException while the port is unavailable, so callers must set availability first.
     */
    public class WinchPort {

        public static final int STATUS_FIELD = 0;
        public static final int IDX_AVAILABLE_OO = 0;
        public static final int IDX_STATUS_OO = 0;
        public static final int IDX_ERRORS_OO = 0;
        public static final int IDX_WARNINGS_OO = 0;

        /**
         * Status, errors and warnings start at this value until a read succeeds.
         */
        public static final int DEFAULT_VALUE = 0x80000000;
        private int errorMask;
        private int warningMask;

        protected final ObservableObject<Integer> status = new ObservableObject<>(DEFAULT_VALUE);
        protected final ObservableObject<Integer> errors = new ObservableObject<>(DEFAULT_VALUE);
        protected final ObservableObject<Integer> warnings = new ObservableObject<>(DEFAULT_VALUE);
        protected final ObservableObject<Boolean> available = new ObservableObject<>(Boolean.FALSE);

        /**
         * Ordered so PortOO indices select them: 0 availability, 1 status, 2 errors, 3 warnings.
         */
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

        /**
         * WinchModule passes 0 for both masks, so for its ports errors and warnings are always 0.
         */
        public WinchPort(AMPSManager manager, AMPSDomain domain, AMPSModule module, AMPSPort port, int errorMask, int warningMask) {
            this.manager = manager;
            this.domain = domain;
            this.module = module;
            this.port = port;
            this.errorMask = errorMask;
            this.warningMask = warningMask;
        }

        /**
         * Built on first use from ampsAccess and cached afterwards, so an address survives a later
         * change of access.
         */
        public AMPSAccess.Address getAddress() {
            if (address != null) {

                return address;
            }

            address = ampsAccess.get().buildAddress(domain, domain.GetDomainName(), module.GetModuleAddress(), port.portAddress, port.portType, false);

            return address;
        }

        /**
         * Reads the status field once; success stores status, errors and warnings and marks the
         * port available, while a failed send or a NACK marks it unavailable. With the domain down
         * it returns false without changing availability.
         */
        public final boolean getStatus() {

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

            note(() -> Logger.hereMethod(),
                    "module", module.GetModuleAddress(),
                    "port", port.portAddress,
                    "state", isAvailable);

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
         * Reads consecutive fields; a failed send or a NACK throws IllegalStateException, and an
         * ACK without data throws NullPointerException.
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

        /**
         * Writes one field and then reads it back with readIntFields, so the returned array holds
         * the value the port actually keeps.
         */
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

                data = readIntFields(field, 1);

            } else {

                throw new IllegalStateException(getAddress().toString(true) + " availble=false");
            }

            return data;
        }

    }

    /**
     * Indexes into WinchPort.observables for addPortSubscriber; the numbers must match that
     * array's order.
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

	/**
	 * Wraps one AMPS module in a slot: it checks the module's metadata and port types against what
	 * enumeration reported, tickles it for its uptime, sets its clock once per availability
	 * period, and spreads unavailability to its ports.
	 */
	public class WinchModule {
		/**
		 * The metadata block is 13 fields long: the port count is at index 12, and port types
		 * start at index 13.
		 */
		final private static int META_SIZE = 13;
		private AMPSManager	manager;
		private AMPSDomain domain;
		private AMPSModule module;
		private Map<Integer,WinchPort> ports;
		private int slotNum;
		protected  final ObservableObject<Boolean> available = new ObservableObject<>(Boolean.TRUE);
		private boolean timeSet = false;
		private long uptimeSeconds = -1L;

		public WinchModule(AMPSManager manager, AMPSDomain domain, AMPSModule module, int slotNum) {
			this.manager = manager;
			this.domain = domain;
			this.module = module;
			this.ports = new HashMap<>();
			// Ports are keyed by port address; getStatus later looks them up as 1..portCount, the
			// i-th reported type going with address i + 1.
			module.GetPorts().stream().forEach(ap->{
				ports.compute(ap.portAddress, (k,v)->new WinchPort(this.manager, this.domain, this.module,ap, 0, 0 ));
			});
			// Losing the module marks every port unavailable and clears timeSet, so the clock is
			// sent again when the module comes back.
			available.addListener((observable, oldValue, newValue) ->{
				Boolean current = (Boolean) newValue;
				if(!current){
					WinchDevice.this.note(()->"availability", current, ", disabling ports for module", slotNum);
					ports.entrySet().stream().forEach(e->e.getValue().setAvailability(current));
					timeSet=false;
				}
			});
			this.slotNum = slotNum;
		}
		public WinchPort getPort(int portAddress) throws WinchException{
			WinchPort port = Optional.ofNullable(ports.get(portAddress)).orElseThrow(()->new WinchException(WinchException.Subtype.PORT_IS_NULL,"invalid port"));
			return port;
		}
		/**
		 * The observable subscribed to is chosen by oo's index, so the listener sees availability,
		 * status, errors or warnings.
		 */
		public void addPortSubscriber(int portAddress,PortOO oo,ObservableObject.Listener listener) throws WinchException {
			WinchPort port = Optional.ofNullable(getPort(portAddress)).orElseThrow(()-> new WinchException(WinchException.Subtype.PORT_IS_NULL,"port not found"));
			port.observables[oo.getIdx()].addListener(listener);
		}
		public boolean domainAvailable(){
			return domain.IsAvailable();
		}
		/**
		 * Reads the module's metadata and accepts it only if the type and port count match
		 * enumeration and each reported port type matches its port, each port then being read for
		 * status. Fewer than 14 fields, a NACK or a failed send all give false, and the result
		 * sets availability.
		 */
		public final boolean getStatus() {
			boolean ret=false;
			final AMPSCmd myCmd = new AMPSCmd(1, 8, domain.GetPDCAddress(), module.GetModuleAddress(), 0, 0, 127);
			AMPSCommsResponse result = WinchDevice.this.ampsManager.SendAMPSCommand(myCmd);
			if (result.IsOK()) {
				final AMPSCmdResponse response = new AMPSCmdResponse(WinchDevice.this.ampsManager, myCmd, result);

				WinchDevice.this.note(()->Logger.hereMethod(),"module",slotNum,"response result",result.getResultStatus());
				if (response.IsCmdAcked()) {
					if( response.GetFieldCount(0)>META_SIZE){
						int[] moduleparams = response.GetPortData(0);
						int type = moduleparams[1];
						if(type == module.GetModuleType()){
							int portCnt = moduleparams[12];
							if(portCnt == module.GetPorts().size()){
								WinchDevice.this.note(()->Logger.hereMethod(),"module",slotNum,"response size",moduleparams.length,"type", Integer.toHexString(type),"count", portCnt);
								// Counts of 0 or of 128 and above are rejected, leaving the result
								// false.
								if ((portCnt > 0) && (portCnt < 128)){
									// port types follow the module metadata block
									int[] portType = new int[moduleparams[12]];
									// Copies moduleparams[12] port types, the port count, from the
									// field after the metadata block.
									System.arraycopy(moduleparams, META_SIZE, portType, 0, moduleparams[META_SIZE-1]);
									ret = true;
									for(int i = 0;i<portType.length;i++){
										WinchPort specifiedPort = ports.get(i+1);
										int specifiedType = specifiedPort.port.portType;
										if(portType[i] != specifiedType){
											ret=false;
											WinchDevice.this.warn(Logger.hereMethod(),"module",slotNum,"mismatched port types specifiedType:",specifiedType,"read:",portType[i]);
											break;
										} else ret&= domainAvailable() && specifiedPort.getStatus();
									}
								}
							}
						}
					} else {
						WinchDevice.this.warn(Logger.hereMethod(),"module",slotNum,"insufficient fields, received",response.GetFieldCount(0),"expected at at least", META_SIZE);
					}
				} else {
					WinchDevice.this.warn(Logger.hereMethod(),"module", slotNum,String.format("NACK seq:%d node:%d, dst:%d",
															result.GetSequence(),
															result.getNodeID(),
															result.GetDestination()));
					ret = false;
				}
			} else {
				WinchDevice.this.warn(Logger.hereMethod(),"module", slotNum,"result from status was not ok", "status", result.getResultStatus(),"code", result.getResultCode());
				ret = false;
			}
			available.set(ret);
			return ret;
		}
		public WinchModule setAvailability(boolean isAvailable,boolean tickle, boolean setTime) {
			WinchDevice.this.note(()->Logger.hereMethod(),"module",slotNum,"state", isAvailable,"tickle",tickle, "setTime",setTime);
			if (!isAvailable){
				available.set(isAvailable);
			} else {
				// A status check comes first; the tickle must also return data, while the clock
				// result is only logged and does not affect availability.
				boolean result=domainAvailable() && getStatus();
				if(!result) {
					WinchDevice.this.warn(Logger.hereMethod(),"module", slotNum,"get status failed");
				} else{
					if(tickle){
						result &= tickle().length>0;
						if(!result) {
							WinchDevice.this.warn(Logger.hereMethod(),"module", slotNum,"tickle failed");
						}
					}
					if(setTime){
						boolean setResuit=setTime();
						WinchDevice.this.inform(Logger.hereMethod(),"module", slotNum,"set time status", setResuit);
					}
				}
				available.set(result);
			}
			return this;
		}
		/**
		 * Sends the GPS-or-system time once as little-endian Unix seconds; success needs the third
		 * payload byte to equal 0xe1. Worked example: 1 700 000 000 s is sent as those four bytes
		 * in little-endian order. A zero time or an unavailable module sends nothing.
		 */
		public boolean setTime() {
			if(timeSet){
				return true;
			}
			boolean retval=false;
			int linuxTime = (int) (WinchDevice.this.location.getGPSorSystemLLT().getTime() / 1000);
			if (linuxTime != 0 && available.isTrue()) {
				byte[] time = new byte[4];
				ByteBuffer bb = ByteBuffer.wrap(time).order(ByteOrder.LITTLE_ENDIAN);
				bb.putInt(linuxTime);
				bb.rewind();
				AMPSCmd command = new AMPSCmd(0, 97, domain.GetPDCAddress());
				command.AddPayload(time);
				AMPSCommsResponse response = manager.SendAMPSCommand(command);
				if (response.getResultStatus() == AMPSCommsResponse.Status.SEND_FAILED) {
					WinchDevice.this.severe(Logger.hereMethod(),"module", slotNum,"response error status=", response.getResultStatus());
				}
				if (response.IsOK() ) {
					byte[] buf = response.getPayload();
					if (buf.length >= 3 && buf[2] == (byte)0xe1) {
						WinchDevice.this.inform(Logger.hereMethod(),"module", slotNum,"time set to", linuxTime, ISO8601Date.toString(TimeUnit.SECONDS.toMillis(linuxTime)));
						retval=true;
					}
				}
			}
			timeSet =retval;
			return timeSet;
		}
		/**
		 * Records the module's uptime from bytes 6..9 of the reply, unsigned, the same field
		 * TickleModuleValidator reads at hex characters 12..19. Without AMPS access it returns the
		 * error payload unchanged.
		 */
		public byte[] tickle(){
			if(ampsAccess.get()!=null){
				byte[] data=ampsAccess.get().tickle(WinchModule.this.slotNum);
				uptimeSeconds = ByteUtilities.getInt(data, 6) & 0xFFFFFFFFL;
				return data;
			}
			return AMPSAccess.AMPS_ERROR_PAYLOAD;
		}
		public ObservableObject<Boolean> getModuleAvailability(){
			return available;
		}

		public boolean isAvailable() {
			return available.isTrue();
		}

		/**
		 * Uptime is shown as a period, and ports are keyed "port-N" by port address.
		 */
		public Map<String,Object> getStatusRecord(){
			Map<String,Object> record = new TreeMap<>();
			record.put("m_available", available.isTrue());
			record.put("slot",slotNum);
			record.put("timeSet",timeSet);
			record.put("type",module.GetModuleType());
			record.put("description", module.GetModuleDescription());
			record.put("bootloader",module.GetBootVersion());
			record.put("firmware",module.GetFWVersion());
			record.put("uptimeSec", ISO8601Date.toPeriodString(TimeUnit.SECONDS.toMillis(uptimeSeconds)));
			Map<String,Object> portsMap = new TreeMap<>();
			ports.entrySet().stream().forEach(e->portsMap.put(String.format("port-%d", e.getKey()), e.getValue().getStatusRecord()));
			record.put("ports",portsMap);
			return record;
		}
	}
	/**
	 * Turns a setting value into text for its description; the meters format is used for lengths.
	 */
	@FunctionalInterface
	public interface Formatter{
		String format(Object value);
	}
}
