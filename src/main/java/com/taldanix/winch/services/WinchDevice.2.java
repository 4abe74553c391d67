package com.taldanix.winch.services;

import com.fasterxml.jackson.jr.ob.JSON;
import com.taldanix.regulus.amps.AMPSDomainListener;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.util.Dependency;
import com.taldanix.util.ExceptionUtils;
import com.taldanix.util.ISO8601Date;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.web.WinchWSEndpoint;
import com.taldanix.winch.web.WinchWebStatus;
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

/**
 * Responsible for managing the power and connection state of the winch, as well as responding to requests to move
 * the winch.
 */
@WGDevice
@Scriptable("winch")
public class WinchDevice extends Device implements WinchWSEndpoint.ServerOperations {
	@Dependency
	ScheduledExecutorService executor;
	@Dependency @StartWhen(ServiceState.Running)
	TimeService time;

	private final AtomicBoolean executing = new AtomicBoolean(false);
	private LogToDisk winchLog;
	private final AtomicReference<AMPSAccess> ampsAccess = new AtomicReference<>();
	private CommandExecutor commandExecutor;

	/**
	 * Static, so the setting is shared by every WinchDevice instance.
	 */
	private static ObservableObject<Boolean> autoPowerOffEnable = new ObservableObject<>(true);

	/**
	 * Short timeout value, kept within its default, minimum and maximum
	 */
	private ObservableObject<TimeInterval> shortTimeout = new ObservableObject<>(shortTimeoutDefault,
			new RangeValidator("shortTimeout", shortTimeoutDefault, shortTimeoutMin, shortTimeoutMax, this));

	/**
	 * Drum motion timeout value, kept within its default, minimum and maximum
	 */
	private ObservableObject<TimeInterval> motionTimeout = new ObservableObject<>(motionTimeoutDefault,
			new RangeValidator("motionTimeout", motionTimeoutDefault, motionTimeoutMin, motionTimeoutMax, this));

	/**
	 * Polling interval value, kept within its default, minimum and maximum
	 */
	private ObservableObject<TimeInterval> pollingInterval = new ObservableObject<>(pollingIntervalDefault,
			new RangeValidator("pollingInterval", pollingIntervalDefault, pollingIntervalMin, pollingIntervalMax, this));

	/**
	 * Length of the umbilical, in meters.
	 */
	private ObservableObject<Double> umbilicalLengthMeters = new ObservableObject<>(8.0,
			new RangeValidator("umbilicalLength", 8.0, 4.0, 20.0, this));

	/**
	 * Static offset applied to the cable length.
	 */
	private ObservableObject<Double> cableLengthOffset = new ObservableObject<>(1.0);
	/**
	 * Tolerances used when moving the winch to a target.
	 */
	private ObservableObject<Double> depthTolerance = new ObservableObject<>(1.0,
			new RangeValidator("depthTolerance", 1.0, 0.05, 50.0, this));
	private ObservableObject<Integer> overshootTolerance = new ObservableObject<>(32,
			new RangeValidator("overshootTolerance", 32, 0, 100, this));
	private ObservableObject<Integer> undershootTolerance = new ObservableObject<>(32,
			new RangeValidator("undershootTolerance", 32, 0, 100, this));

	private final AtomicReference<IntervalEnforcer<String>> announcementEnforcer = new AtomicReference<>();

	private final ObservableObject<Boolean> thinLinePowerState = new ObservableObject<>(false);

	private WinchWebStatus winchWebStatus = new WinchWebStatus(this);

	private ObservableObject<Boolean> depthSensorRequired = new ObservableObject<>(false);

	private ObservableObject<Boolean> autoPowerOnThinLine = new ObservableObject<>(false);
	private ObservableObject<Boolean> autoPowerOnSinkerPayload = new ObservableObject<>(false);

	private final ObservableObject<DepthUpdate> lastDepthUpdate = new ObservableObject<>(new DepthUpdate());

	private ObservableObject<Boolean> shutdownOnFailureEnabled = new ObservableObject<>(Boolean.TRUE);

	/**
	 * Volatile because the executor's threads and the command threads both read and replace these
	 * handles.
	 */
	private volatile ScheduledFuture<?> pollingFuture = null;

	//may be stale while polling is off
	private volatile PollingData lastPollingData = null;

	private volatile ScheduledFuture<?> powerDownCtrlFuture = null;

	/**
	 * Cache of the winch register fields.
	 */
	private final RegCache winchConfigCache = new RegCache();

	public static final WinchModelConfig thinLinePowered = new WinchModelConfig(WinchDevice.DEFAULT_150_CONFIG);

	private final AtomicReference<Map<Integer, WinchModelConfig>> winchModels = new AtomicReference<>();
	private final AtomicReference<WinchModelConfig> winchModel = new AtomicReference<>();

	private final AtomicReference<Boolean> autoCastRunning = new AtomicReference<>(false);

	CompletableFuture<String> shutdownFuture;

	public static final double TRIM_TOLERANCE = 0.1;

	ScheduledFuture<?> shutdownTask;
	private AtomicBoolean activePolling = new AtomicBoolean(false);

	/**
	 * This class holds implementation specific hooks that allow the phased commands to be developed correctly
	 */
	private final CommandAPI api = new CommandAPI() {

		@Override
		public double convertMetersOfCableToEstimatedDepthFromSurface(double cableLengthMeters) {
			return WinchDevice.this.convertCableLengthToEstimatedDepthFromSurface(cableLengthMeters);
		}

		@Override
		public void startPolling(long delayMS) {
			inform("startPolling");
			stopPolling();
			// Stops any earlier schedule first so only one fixed-rate poll runs at a time. The
			// interval is read once here, so a later change to pollingInterval applies only after
			// polling is restarted.
			pollingFuture = executor.scheduleAtFixedRate(pollingCallback, delayMS, pollingInterval.get().getMilliseconds(), TimeUnit.MILLISECONDS);
		}

		@Override
		public PollingData getPollingData(AMPSAccess access, WinchStatus winchStatus, TSMCHwBits tsmcBits) throws WinchException {
			// Refuses to read once shutdown has begun, so commands stop with ABORTED_BY_USER.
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

		@Override
		public void startAutoPowerOffCtrlCallback() {
			// Schedules at most one pending power-off, and only when the last poll reported the
			// controller ready to power down.
			if (autoPowerOffEnable.isTrue() && lastPollingData!=null && lastPollingData.readyToPowerDown && powerDownCtrlFuture==null) {
				inform("scheduling auto power-off in "+autoPowerOffTimeout);
				powerDownCtrlFuture = executor.schedule(() -> {
					// Cleared before the work runs so a later call can schedule a new power-off
					// even if this one fails.
					powerDownCtrlFuture = null;
					// The flag is checked again when the timer fires, because it may have been
					// turned off after scheduling.
					if (autoPowerOffEnable.isTrue()) {
						warn("powerDown-callback: powering off controller");
						try {
							commandExecutor.runCommand(new PowerCommand(
									false, shortTimeout.get(), "", getDevice(), ampsAccess.get(), api, null), true);
						} catch (Throwable t) {
							// Failures are logged rather than thrown, since nothing waits on this
							// scheduled task.
							severe("powerDown-callback: while powering down automatically caught " + ExceptionUtils.getStackTrace(t));
						}
					} else {
						note("powerDown-callback: powering off controller (ignored since autoPowerOffEnable=false)");
					}
				}, autoPowerOffTimeout.get().getMilliseconds(), TimeUnit.MILLISECONDS);
			}
		}

		@Override
		public void stopAutoPowerOffCtrlCallback() {
			inform("stopping auto power-off callback");
			if (powerDownCtrlFuture!=null) {
				// Does not interrupt a power-down that has already started.
				powerDownCtrlFuture.cancel(false);
				powerDownCtrlFuture = null;
			}
		}

		private final Runnable pollTask = () -> {
			final String methodName = "pollTask";
			AMPSAccess access = ampsAccess.get();
			// Without an AMPS domain no poll is made, but the web status is still pushed below.
			if (isShuttingDown() || access==null || !access.domainAvailable()) {
				//nothing to poll without an available AMPS domain
			} else try {
				lastPollingData = new PollingData(access, null, null, true);
				note((Supplier<String>) () -> "pollTask: PollingData: "+lastPollingData);

				winchConfigCache.mergeFields(lastPollingData.cache);
				note((Supplier<String>) () -> "pollTask: ConfigCache: "+winchConfigCache);
				RegCache.Reading reading = winchConfigCache.get(WinchPortField.CONFIG);
				//check for matching config and reset if needed
				if (reading!=null && reading.value==defaultConfigBits.getBits()) {
					note("CONFIG file matches defaults");
				} else {
					if (reading!=null) {
						note("current CONFIG field is " + new WinchConfigBits(reading.value));
					}
					note("Overwriting CONFIG field with default: " + defaultConfigBits);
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
							// Rethrown so the outer handler records the polling error and may
							// power the winch off.
							throw t;
						}
					} else if (isUpdatingModel()) {
						//do nothing while the model is being updated
					} else {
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
							// The last good registers are written back before rethrowing, so the
							// winch keeps a consistent model.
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
				// A poll that gets this far clears any earlier polling error.
				winchWebStatus.remove(WinchWebStatus.Setting.winchPollingException);
			} catch (Throwable ex) {
				severe("pollTask: caught " + ExceptionUtils.getStackTrace(ex));
				// A failed poll schedules a power-off only while shutdownOnFailureEnabled is true.
				if (shutdownOnFailureEnabled.isTrue()) {
					schedulePowerOffWinch();
				}
				winchWebStatus.set(WinchWebStatus.Setting.winchPollingException, ex.getMessage());
			}
			// Reached after every tick, including skipped and failed polls, so the status
			// timestamp always advances.
			notifyWebStatus(true,
					updateWebStatus(),
					winchWebStatus.set(WinchWebStatus.Setting.statusTimestamp, ISO8601Date.toString(time.currentTimeMillis())));
		};
		CompletableFuture<?> pollTaskFuture = null;
		private final Runnable pollingCallback = () -> {
			final String methodName = "pollingCallback";
			note((Supplier<String>) () -> "pollingCallback(): active:", pollTaskFuture==null);
			//pollTaskFuture is also changed by stopPolling, so work on a local copy
			CompletableFuture<?> task = pollTaskFuture;
			// Starts a new poll only when the previous one has finished, so a slow poll is never
			// overlapped; ticks that land during a poll are skipped, not queued.
			if (task==null || task.isDone()) {
				// Runs the poll on the executor so the fixed-rate tick returns at once instead of
				// blocking later ticks.
				pollTaskFuture = CompletableFuture.runAsync(pollTask, executor);
				if (ampsAccess.get()==null || isShuttingDown()) {
					warn(methodName, "shutting down, skipping enumeration");
				} else {
					ampsAccess.get().enumerateModules();
				}
			} else {
				note((Supplier<String>) () -> "pollingCallback", "previous poll not complete");
			}
		};

		@Override
		public void stopPolling() {
			inform("stopPolling");
			if (pollingFuture!=null) {
				pollingFuture.cancel(false);
				pollingFuture=null;
			}
			if (pollTaskFuture!=null) {
				// The interrupt flag has no effect on a CompletableFuture, so a poll already
				// running completes; only the handle is dropped.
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

		@Override
		public void noteExecuting(String text, String control) {
			note((Supplier<String>) () -> "noteExecuting text=\""+text+"\" control=\""+control+"\"");
			// The executing flag is true exactly when text is non-empty; text must not be null.
			notifyWebStatus(
					winchWebStatus.set(WinchWebStatus.Setting.executingText, text),
					winchWebStatus.set(WinchWebStatus.Setting.executingControl, control),
					winchWebStatus.set(WinchWebStatus.Setting.executing, !text.isEmpty()));
		}

		@Override
		public int getMCUpdateRateSec() {
			RegCache.Reading reading = winchConfigCache.get(WinchPortField.CONFIG);

			// Before CONFIG has been read, the default config decides the update rate.
			WinchConfigBits configBits = reading==null ? defaultConfigBits : new WinchConfigBits(reading.value);
			int result = configBits.periodicUpdateRateSec();
			return result;
		}

		@Override
		public int getLastDrumPos(AMPSAccess amps) throws WinchException {
			PollingData last=lastPollingData;
			RegCache.Reading reading;
			int result;
			// Uses the cached drum position when the last poll has one; otherwise a fresh read is
			// made, which also replaces lastPollingData and throws while shutting down.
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
			// The cache is taken to mirror the device, so an equal cached value skips the write
			// entirely.
			if (reading==null || reading.value!=value) {

				inform(methodName + ": setting " + field + " to " + value);
				AMPSAccess amps = verifyStartedAndAccessible(methodName);
				amps.writeIntFieldChecked(field, value);
				// Reached only if the checked write did not throw, so a failed write leaves the
				// cache unchanged.
				winchConfigCache.put(new RegCache.Reading(field, value));//update cache since the set was confirmed
			} else {
				note((Supplier<String>) () -> methodName + ": " + field + " is already " + value);
			}
		}

		/**
		 * Writes the field to the device and records the value in the cache.
		 */
		@Override
		public void writeConfigAndUpdateCache(WinchPortField field, int value) throws WinchException {
			final String methodName = "writeConfigAndUpdateCache";
			// The value is logged in hex too, e.g. 255 gives "(0xff)"; a negative value keeps its
			// sign, e.g. -1 gives "(0x-1)".
			inform(methodName + ": setting " + field + " to " + value + " (0x" + Integer.toString(value, 16) + ")");
			AMPSAccess amps = verifyStartedAndAccessible(methodName);
			amps.writeIntFieldChecked(field, value);
			winchConfigCache.put(new RegCache.Reading(field, value));
		}

		@Override
		public double getMinLengthM(final AMPSAccess amps, final WinchModelConfig wmc) throws WinchException {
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

		@Override
		public void forwardExceptionToRequester(Throwable t, WebSocket requester) {
			final String methodName = "forwardExceptionToRequester";
			Map<String, Object> msgmap = new TreeMap<>();
			msgmap.put("message", "execerror");
			msgmap.put("errormessage", ExceptionUtils.getRootCause(t).getMessage());
			try {
				// Produces one compact line with keys in TreeMap order, e.g.
				// {"errormessage":"...","message":"execerror"}.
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

		@Override
		public void announceEvent(String text) {
			// Every event is written to the disk log; it is announced only when an announcement
			// enforcer is set.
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


	final AMPSDomainListener domainListener = domain -> checkForNewDomain(domain);

	private volatile ScheduledFuture<?> ticklerTLPCFuture = null;

}
