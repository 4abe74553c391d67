package com.taldanix.winch.services;
import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.logging.Logger;
import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.amps.AMPSModule;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.util.Dependency;
import com.taldanix.util.ISO8601Date;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.amps.AMPSAccessForWinch;
import com.taldanix.winch.amps.AMPSPorts;
import com.taldanix.winch.amps.SerialConfiguration;
import com.taldanix.winch.amps.SinkerPayloadPower_0x4002_0000;
import com.taldanix.winch.amps.ThinLinePower_0x600D_0000;
import com.taldanix.winch.amps.WinchModemHW_0x6010_0000;
import com.taldanix.winch.web.WinchWSEndpoint;
import com.taldanix.winch.web.WinchWebStatus;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TransferQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static com.taldanix.regulus.MapToJSON.mapToJSON;
import static com.taldanix.regulus.MapToJSON.mapToJSONorNull;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

@Scriptable("winch")
@WGDevice
public class WinchDevice extends Device implements WinchWSEndpoint.ServerOperations {

    @Dependency @StartWhen(ServiceState.Running) AMPSManager ampsManager;

    @Dependency ScheduledExecutorService executor;
    @Dependency @StartWhen(ServiceState.Running) TimeService time;

    /**
     * The AMPS access object for the AMPS system connected to this winch.
     */
    private final AtomicReference<AMPSAccess> ampsAccess = new AtomicReference<>();

    protected final AtomicReference<AMPSAccessForWinch> ampsAccessForWinch = new AtomicReference<>();

    protected final AtomicReference<WinchPort> sinkerModemAgg = new AtomicReference<>();

    protected final AtomicReference<WinchPort> sinkerPowerPort = new AtomicReference<>();

    /**
     * These queues act only as wake-up signals for the payload task; each handler offers to them
     * only when a consumer is already waiting.
     */
    protected TransferQueue<AMPSAccess> ampsAccessBQ = new LinkedTransferQueue<>();

    protected TransferQueue<WinchPort> sinkerModemPortBQ = new LinkedTransferQueue<>();

    protected TransferQueue<WinchPort> sinkerPowerPortBQ = new LinkedTransferQueue<>();

    private ObservableObject<TimeInterval> domainWait = new ObservableObject<>(DEFAULT_DOMAIN_WAIT);
    private ObservableObject<TimeInterval> modemWait = new ObservableObject<>(DEFAULT_MODEM_WAIT);
    private ObservableObject<TimeInterval> payloadWait = new ObservableObject<>(DEFAULT_PAYLOAD_WAIT);

    private final ObservableObject<Boolean> thinLinePowerState = new ObservableObject<>(false);
    private final ObservableObject<Boolean> pdcSinkerAvailable = new ObservableObject<>(false);
    private final ObservableObject<Boolean> sinkerPayloadPowerState = new ObservableObject<>(false);

    private WinchWebStatus winchWebStatus = new WinchWebStatus(this);

    /**
     * Fallback for slots with no registered handler; it only logs the module type as eight hex
     * digits and the availability.
     */
    protected Consumer<WinchModule> UKNOWN_MODULE = module -> warn("Unknown module slot", module.slotNum,
            "type", String.format("%08X", module.module.GetModuleType()),
            "state", module.isAvailable());

    /**
     * Sorted by slot number and safe for concurrent reads while module updates add entries.
     */
    protected ConcurrentSkipListMap<Integer, WinchModule> moduleMap = new ConcurrentSkipListMap<>();

    /**
     * Volatile because the payload task reads these flags on executor threads while other threads
     * write them.
     */
    volatile boolean enableThinlinePowerPort = false;
    volatile boolean enableSinkerPowerPort = false;

    // For tracking overall payload on task
    CompletableFuture<Boolean> payloadOnTask = null;
    /**
     * Holds time.nanoTime() units, so only differences taken with time.nanoTime() give meaningful
     * elapsed times.
     */
    long startPayloadOnTask = 0L;
    String stagePayloadOnTask = "";

    @UsedByPilots(label = "Sinker Payload Power On", tooltip = "Turn on integrator sinker payload power and if necessary all other components (e.g. winch, thin line, etc...)")
    public String integratorPayloadPowerOn() {
        String methodName = "integratorPayloadPowerOn";
        Map<String, Object> obs = getObservableStates();
        // Three outcomes: payload power already on reports the time since the last start as
        // "completed"; no task or a finished task starts a new one and blocks until it ends; a
        // task still running reports its elapsed time and current stage.
        if (sinkerPayloadPowerState.isTrue()) {
            obs.put("completed", ISO8601Date.toPeriodString(NANOSECONDS.toMillis(time.nanoTime() - startPayloadOnTask)));
        } else if (payloadOnTask == null || payloadOnTask.isDone()) {
            startPayloadOnTask = time.nanoTime();
            // Each stage runs on the injected executor, and a stage that returns false makes the
            // later stages fall through to false.
            payloadOnTask = CompletableFuture.supplyAsync(() -> {
                if (this.ampsAccess.get() != null) {
                    // already did this along with everything else
                    return true;
                }
                note((Supplier<String>) () -> methodName, Logger.hereLine());
                // unless the winch is on and the domain is known, power the winch on and wait to hear from the domain
                if (this.getActualPowerProperty().get() != Device.PowerState.ON || ampsAccess.get() == null) {
                    note((Supplier<String>) () -> methodName, Logger.hereLine());
                    winchOn();
                    note((Supplier<String>) () -> methodName, Logger.hereLine());
                    // The stage text carries the wall-clock deadline, now plus the wait, so a
                    // caller polling the "started" branch can see when this wait ends.
                    this.stagePayloadOnTask = "Waiting for domain (timeout=" + domainWait.get() +
                            "@" + ISO8601Date.format(time.currentTimeMillis() + domainWait.get().getMilliseconds()) + ")";
                    notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, this.stagePayloadOnTask));
                    try {
                        // The polled value is ignored; the wait ends on a hand-off or on timeout.
                        // Success is judged again from ampsAccess below, so a timeout gives false
                        // instead of an exception.
                        ampsAccessBQ.poll(domainWait.get().getMilliseconds(), MILLISECONDS);
                    } catch (InterruptedException ex) {
                        warn(methodName, ex.getMessage());
                        return false;
                    }
                    note((Supplier<String>) () -> methodName, Logger.hereLine());
                }
                return ampsAccess.get() != null;
            }, executor)
                    .thenApply(domainFound -> {
                        if (domainFound) {
                            // if the thinline power port is turned on and the
                            // modem is already configured then nothing to do
                            if (this.enableThinlinePowerPort && sinkerModemAgg.get() != null) {
                                return true;
                            }
                            note((Supplier<String>) () -> methodName, Logger.hereLine());
                            // otherwise wait for the thin line to be turned on
                            // and the modem configured
                            try {
                                this.powerOnThinLine();
                            } catch (WinchException ex) {
                                warn(methodName, ex.getMessage());
                                return false;
                            }
                            note((Supplier<String>) () -> methodName, Logger.hereLine());
                            this.stagePayloadOnTask = "Waiting for sinker modem (timeout=" + modemWait.get() +
                                    "@" + ISO8601Date.format(time.currentTimeMillis() + modemWait.get().getMilliseconds()) + ")";
                            notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, this.stagePayloadOnTask));
                            try {
                                // As with the domain wait, the polled port is ignored and the
                                // result comes from the enable flag and sinkerModemAgg.
                                sinkerModemPortBQ.poll(modemWait.get().getMilliseconds(), MILLISECONDS);
                            } catch (InterruptedException ex) {
                                warn(methodName, ex.getMessage());
                                return false;
                            }
                            note((Supplier<String>) () -> methodName, Logger.hereLine());
                            // and now this should all be set
                            return this.enableThinlinePowerPort && sinkerModemAgg.get() != null;
                        }
                        note((Supplier<String>) () -> methodName, Logger.hereLine());
                        return false;
                    }).thenApply(modemFound -> {
                        if (modemFound) {
                            // if the sinker power port is turned on and has the
                            // same state then nothing to do
                            if (this.enableSinkerPowerPort && sinkerPayloadPowerState.isTrue()) {
                                return true;
                            }
                            note((Supplier<String>) () -> methodName, Logger.hereLine());
                            try {
                                this.powerOnSinkerPayload();
                            } catch (WinchException ex) {
                                warn(methodName, ex.getMessage());
                                return false;
                            }
                            note((Supplier<String>) () -> methodName, Logger.hereLine());
                            this.stagePayloadOnTask = "Waiting for payload power (timeout=" + payloadWait.get() +
                                    "@" + ISO8601Date.format(time.currentTimeMillis() + payloadWait.get().getMilliseconds()) + ")";
                            notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, this.stagePayloadOnTask));
                            // The remaining time is recomputed from the start on each pass, so
                            // several hand-offs cannot stretch the total past payloadWait.
                            // Example: with a 30000 ms wait and 12 s elapsed, the next poll waits
                            // 18000 ms.
                            long waitTime = payloadWait.get().getMilliseconds();
                            long startTime = time.nanoTime();
                            int status = 0;
                            WinchPort powerPort = null;
                            // wait until the power port reports on or the payload wait runs out
                            while (status != 1 && waitTime > 0) {
                                note((Supplier<String>) () -> methodName, Logger.hereLine());
                                try {
                                    powerPort = sinkerPowerPortBQ.poll(waitTime, MILLISECONDS);
                                } catch (InterruptedException ex) {
                                    warn(methodName, ex.getMessage());
                                    return false;
                                }
                                note((Supplier<String>) () -> methodName, Logger.hereLine());
                                if (powerPort != null) {
                                    // Bit 0 of the port status means the port is on. A timed-out
                                    // poll returns null and leaves status unchanged.
                                    status = powerPort.getPortStatus().get() & 1;
                                }
                                note((Supplier<String>) () -> methodName, Logger.hereLine());
                                waitTime = payloadWait.get().getMilliseconds() - NANOSECONDS.toMillis(time.nanoTime() - startTime);
                            }
                            note((Supplier<String>) () -> methodName, Logger.hereLine());
                        } else {
                            note((Supplier<String>) () -> methodName, Logger.hereLine());
                        }
                        // The final answer comes from the enable flag and the observed power
                        // state, not from the loop's status, so the loop running out of time does
                        // not by itself decide the result.
                        return this.enableSinkerPowerPort && sinkerPayloadPowerState.isTrue();
                    });
            note((Supplier<String>) () -> methodName, Logger.hereLine());
            try {
                // Blocks the calling thread until the whole chain ends, so this call takes up to
                // the sum of the domain, modem and payload waits. Concurrent callers take the
                // "started" branch meanwhile.
                boolean complete = payloadOnTask.get();
                String period = ISO8601Date.toPeriodString(NANOSECONDS.toMillis(time.nanoTime() - startPayloadOnTask));
                note((Supplier<String>) () -> methodName, Logger.hereLine());
                Map<String, Object> result = getObservableStates();
                note((Supplier<String>) () -> methodName, Logger.hereLine());
                if (complete) {
                    result.put("completed", period);
                    note((Supplier<String>) () -> methodName, Logger.hereLine());
                } else {
                    result.put("failed", period);
                    note((Supplier<String>) () -> methodName, Logger.hereLine());
                }
                return mapToJSONorNull(result);
            } catch (InterruptedException | ExecutionException t) {
                Map<String, Object> result = getObservableStates();
                note((Supplier<String>) () -> methodName, Logger.hereLine());
                warn(methodName, t.getMessage());
                result.put("exception", t.getMessage());
                return mapToJSONorNull(result);
            }
        } else {
            obs.put("started", ISO8601Date.toPeriodString(NANOSECONDS.toMillis(time.nanoTime() - startPayloadOnTask)));
            obs.put("stage", this.stagePayloadOnTask);
        }
        return mapToJSONorNull(obs);
    }

    public String getObsJSON() {
        return mapToJSONorNull(getObservableStates());
    }

    public void handleModule(AMPSModule module, SimpleEntry<Integer, Boolean> moduleInfo,
            Consumer<WinchModule> consumer) {
        note((Supplier<String>) () -> Logger.hereMethod(), "info", moduleInfo, "checking module",
                module.GetModuleInformation());
        int slotNum = moduleInfo.getKey();
        boolean isAvailable = moduleInfo.getValue();
        // An existing slot has its availability updated in place; null means the slot is new and a
        // module object must be built.
        WinchModule m = moduleMap.computeIfPresent(slotNum, (k, v) -> v.setAvailability(isAvailable, true, false));
        if (m == null) {
            note((Supplier<String>) () -> "building module object type",
                    String.format("0x%08X ports:", module.GetModuleType(), module.GetNumPorts()),
                    "slot", slotNum);
            // Needs ampsAccess to be set before any new slot is seen, because its domain is read
            // here.
            m = new WinchModule(ampsManager, ampsAccess.get().getDomain(), module, slotNum);
            m.setAvailability(isAvailable, true, true);
            moduleMap.put(slotNum, m);
        }
        // The handler runs asynchronously, so this method returns before the handler acts. The
        // handler gets whatever object the map holds for the slot when it runs.
        CompletableFuture.runAsync(() -> consumer.accept(moduleMap.get(slotNum)), executor);
    }

    public void handleModuleWinch(WinchModule module) {
        note((Supplier<String>) () -> "winchModuleHandler", module.getStatusRecord());
    }

    public void handleModuleThinline(WinchModule module) {
        note((Supplier<String>) () -> Logger.hereMethod(), module.getStatusRecord());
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
            // A missing thin-line module marks thin-line power off without sending any command.
            thinLinePowerState.set(false);
        }
    }

    public void handleModuleSinker(WinchModule module) {
        note((Supplier<String>) () -> Logger.hereMethod(), module.getStatusRecord());
        if (module.isAvailable()) {
            Boolean sinkerAvailable = (Boolean) pdcSinkerAvailable.set(module.isAvailable());
            note((Supplier<String>) () -> Logger.hereMethod(), "set pdcSinkerAvailable state to", sinkerAvailable);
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

    public void handlePortWinchModemHW(WinchPort port) {
        if (port.available.isFalse()) {
            return;
        }
        // Bit 0 of the port status means the port is on.
        boolean isOn = port.available.isTrue() && (port.getPortStatus().intValue() & 1) == 1;
        note((Supplier<String>) () -> Logger.hereMethod(), "isOn:", isOn);
        // toggle only when the port state differs from the requested state
        if (!isOn && enableThinlinePowerPort || isOn && !enableThinlinePowerPort) {
            try {
                WinchModemHW_0x6010_0000 winchModemHW = new WinchModemHW_0x6010_0000(ampsAccessForWinch.get(),
                        AMPSPorts.WinchDeviceIndentifiers.ThinLinePowerComs);
                String results = winchModemHW.StringOfStatusBits(winchModemHW.TogglePower(enableThinlinePowerPort));
                // Reread after the toggle so the log shows the port state as seen afterwards.
                isOn = port.available.isTrue() && (port.getPortStatus().intValue() & 1) == 1;
                note((Supplier<String>) () -> Logger.hereMethod(), "isOn:", isOn, "result:", results);
            } catch (WinchException ex) {
                warn(Logger.hereMethod(), ex.getMessage());
            }
        }
    }

    public void handlePortThinlinePower(WinchPort port) {
        if (port.available.isFalse()) {
            return;
        }
        WinchPort resp = port;
        boolean isOn = port.available.isTrue() && (port.getPortStatus().intValue() & 1) == 1;
        note((Supplier<String>) () -> Logger.hereMethod(), "isOn:", isOn);
        // toggle only when the port state differs from the requested state
        if (!isOn && enableThinlinePowerPort || isOn && !enableThinlinePowerPort) {
            try {
                ThinLinePower_0x600D_0000 thinLinePowerPort = new ThinLinePower_0x600D_0000(ampsAccessForWinch.get(),
                        AMPSPorts.WinchDeviceIndentifiers.ThinLinePowerComs);
                String results = thinLinePowerPort.StringOfStatusBits(thinLinePowerPort.TogglePower(enableThinlinePowerPort));
                isOn = port.available.isTrue() && (port.getPortStatus().intValue() & 1) == 1;
                note((Supplier<String>) () -> Logger.hereMethod(), "isOn:", isOn, "result:", results);
            } catch (WinchException ex) {
                warn(Logger.hereMethod(), ex.getMessage());
                resp = null;
            }
        }
        // Records the state seen after any toggle attempt. A failed toggle leaves the value read
        // beforehand.
        thinLinePowerState.set(isOn);
        note((Supplier<String>) () -> Logger.hereMethod(), "set thinLinePowerState state to isOn:", isOn,
                "thinLinePowerState:", thinLinePowerState.get());
    }

    public void handlePortSinkerPower(WinchPort port) {
        if (port == null) {
            warn(Logger.hereMethod(), "port was null");
            return;
        }
        if (port.available.isFalse()) {
            // Clearing the cached port lets the payload task's checks fail while the port is
            // unavailable.
            sinkerPowerPort.set(null);
            return;
        }
        WinchPort resp = port;
        boolean isOn = port.available.isTrue() && (port.getPortStatus().intValue() & 1) == 1;
        note((Supplier<String>) () -> Logger.hereMethod(), "isOn:", isOn);
        // toggle only when the port state differs from the requested state
        if (!isOn && enableSinkerPowerPort || isOn && !enableSinkerPowerPort) {
            try {
                SinkerPayloadPower_0x4002_0000 sinkerPayloadPowerPort = new SinkerPayloadPower_0x4002_0000(ampsAccessForWinch.get(),
                        AMPSPorts.WinchDeviceIndentifiers.PDCSinker);
                String results = sinkerPayloadPowerPort.StringOfStatusBits(sinkerPayloadPowerPort.TogglePower(enableSinkerPowerPort));
                inform(Logger.hereMethod(), results);
                isOn = port.available.isTrue() && (port.getPortStatus().intValue() & 1) == 1;
                note((Supplier<String>) () -> Logger.hereMethod(), "isOn:", isOn, "result:", results);
            } catch (WinchException ex) {
                warn(Logger.hereMethod(), ex.getMessage());
                resp = null;
            }
        }
        // Published before sinkerPowerPort and the wake-up, so a woken payload task sees the
        // updated state.
        sinkerPayloadPowerState.set(isOn);
        note((Supplier<String>) () -> Logger.hereMethod(), "set sinkerPayloadPowerState state to isOn:",
                isOn, "sinkerPayloadPowerState:", sinkerPayloadPowerState.get());
        // Set to null when the toggle command threw.
        sinkerPowerPort.set(resp);
        // wake up a payload power-on task waiting for this port
        if (sinkerPowerPortBQ.hasWaitingConsumer()) {
            sinkerPowerPortBQ.offer(resp);
        }
    }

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
        note((Supplier<String>) () -> Logger.hereMethod(), "reading settings from port", port.getStatusRecord());
        try {
            // Only the first returned field is used, as the serial configuration word.
            int[] settings = port.readIntFields(7, 1);
            // A null or empty read publishes an empty serial setting instead of failing.
            if (settings != null && settings.length > 0) {
                note((Supplier<String>) () -> Logger.hereMethod(), "setting response", Arrays.toString(settings));
                note((Supplier<String>) () -> Logger.hereMethod(), String.format("settings=0x%08X,", settings[0]));
                SerialConfiguration conf = new SerialConfiguration(settings[0]);
                note((Supplier<String>) () -> Logger.hereMethod(), "publishing modem settings", conf.toString());
                notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, conf.toString()));
            } else {
                note((Supplier<String>) () -> Logger.hereMethod(), "could not read modem settings");
                notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, ""));
            }
        } catch (Exception ex) {
            warn(Logger.hereMethod(), ex.getMessage());
            notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, ex.getMessage()));
            resp = null;
        }
        sinkerModemAgg.set(resp);
        // wake up a payload power-on task waiting for the modem
        if (sinkerModemPortBQ.hasWaitingConsumer()) {
            sinkerModemPortBQ.offer(resp);
        }
    }

    /**
     * Returns the status information for all modules installed in the Winch
     * @return a JSON String representation of the module status records keyed by slot
     */
    public String printModules() {
        // Keys are slot numbers as strings, so this TreeMap orders them as text: "10" comes before
        // "2".
        Map<String, Object> resp = new TreeMap<>();
        moduleMap.entrySet().stream()
                .forEach(entry -> resp.put(Integer.toString(entry.getKey()),
                        entry.getValue().getStatusRecord()));
        return mapToJSON(resp);
    }

    public String printModule(int slotNum) {
        // slotNum must already be in moduleMap, because the status record is read directly from
        // the map entry for that slot.
        return mapToJSON(moduleMap.get(slotNum).getStatusRecord());
    }

    public void handleModuleUpdates (Map<Integer, SimpleEntry<AMPSModule, Boolean>> moduleStates) {
        moduleStates.entrySet().stream().forEach(entry -> {
            int slotNum = entry.getKey();
            SimpleEntry<AMPSModule, Boolean> moduleInfo = entry.getValue();
            SimpleEntry<Integer, Boolean> state = new SimpleEntry<>(slotNum, moduleInfo.getValue());
            AMPSModule module = moduleInfo.getKey();
            // Slots with no registered handler fall back to UKNOWN_MODULE, which only logs a
            // warning.
            this.handleModule(module, state, moduleHandlers.getOrDefault(slotNum, UKNOWN_MODULE));
        });
        // Handlers run asynchronously, but the map entries are updated synchronously in
        // handleModule, so this summary already shows the new availability.
        notifyWebStatus(true, winchWebStatus.set(WinchWebStatus.Setting.winchAmps, printModules()));
    }

    public void enumerateModules() {
        ampsAccess.get().enumerateModules();
    }

}
