package com.taldanix.winch.web;

import com.fasterxml.jackson.jr.ob.JSON;
import com.taldanix.winch.services.ControlFieldCommandFault;
import com.taldanix.winch.services.RegCache;
import com.taldanix.winch.services.TSMCHwBits;
import com.taldanix.winch.services.Val;
import com.taldanix.winch.services.WinchDevice;
import com.taldanix.winch.services.WinchException;
import com.taldanix.winch.services.WinchModelConfig;
import com.taldanix.winch.services.WinchPortField;
import com.taldanix.winch.services.WinchStatus;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class is used by the WinchServer to maintain a map of values which are
 * transmitted (as a JSON encoded map) to the Winch Web client.
 * <p>
 * Each time WinchDevice calls back to WinchServer with monitoring information,
 * it stores the data in a WinchWebStatus object which is passed as a callback
 * parameter. WinchServer uses this object to update the variables on the web
 * page.
 */
public class WinchWebStatus {
    /**
     * parent receives the note calls and supplies the umbilical length and cable offset used for
     * the depths.
     */
    private final WinchDevice parent;

    /**
     * The following names are sent to browsers and referenced in
     * winch.html.
     * <p>
     * WARNING: Do not change names beginning with "cmdArg_" unless you also
     * make the change in winch.html!
     */
    public enum Setting {

        // ----------------------------------------------------------------------
        // These settings are used to monitor command execution
        
        executing(false, false),
        executingControl,
        executingState(String.class),
        executingText,
        
        // ----------------------------------------------------------------------
        // These settings are used to set the arguments values for TSMC commands.
        // If you change the name-spelling, you'll break javascript strings in the
        // winch.html web page.
        
        autoPowerOnThinLineDisplay,
        cmdArg_accPayOutDepth,
        cmdArg_accSleepAtDepth,
        cmdArg_accPayInDepth,
        cmdArg_accRepeatDelay,
        cmdArg_acsSchedule,
        cmdArg_acsPayOutDepth,
        cmdArg_acsSleepAtDepth,
        cmdArg_acsPayInDepth,
        cmdArg_apiIdleTimeout,
        cmdArg_autoPowerOnThinLineArg,
        cmdArg_gttpDepth,
        cmdArg_rdsRequired,

        // ----------------------------------------------------------------------
        // Configuration settings from the cabinet unit.
        
        cfgCableDia(null, false, WinchPortField.CABLE_DIA, Integer.class),
        cfgCableDiaM(Double.class),
        cfgI_S_Wait(null, false, WinchPortField.I_S_WAIT, Integer.class),
        cfgMDRatioDen(null, false, WinchPortField.MD_RATIO_DEN, Integer.class),
        cfgMDRatioNum(null, false, WinchPortField.MD_RATIO_NUM, Integer.class),
        cfgMinWorkingLength(null, false, WinchPortField.MIN_WORKING_LENGTH, Integer.class),
        cfgMinWorkingLengthM(Double.class),
        cfgMaxWorkingLength(null, false, WinchPortField.MAX_WORKING_LENGTH, Integer.class),
        cfgMaxWorkingLengthM(Double.class),
        cfgModelCode(null, false, WinchPortField.WINCH_MODEL, Integer.class),
        cfgPayOutSpeed(null, false, WinchPortField.PAY_OUT_SPEED, Integer.class),
        cfgPayOutSpeedMpm(Double.class),
        cfgReelDia(null, false, WinchPortField.REEL_DIA, Integer.class),
        cfgReelDiaM(Double.class),
        cfgReelCapacityM(Double.class),
        cfgReelInTorque(null, false, WinchPortField.REELIN_TORQUE, Integer.class),
        cfgReserveLength(null, false, WinchPortField.RESERVE_LENGTH, Integer.class),
        cfgReserveLengthM(Double.class),
        cfgSegmentLen(null, false, WinchPortField.SEGMENT_LEN, Integer.class),
        cfgSegmentLenM(Double.class),
        cfgStopLength(null, false, WinchPortField.STOP_LENGTH, Integer.class),
        cfgStopLengthM(Double.class),
        cfgTSID(null, false, WinchPortField.TS_ID, Integer.class),
        cfgTurnsPerLayer(null, false, WinchPortField.TURNS_PER_LAYER, Integer.class),
        cfgUseLineLength(null, false, WinchPortField.USE_LINE_LENGTH, Integer.class),
        cfgUseLineLengthM(Double.class),
        cfgUserSerial(String.class),
        cfgWinchDepth,

        // ----------------------------------------------------------------------
        
        clearFields,
        drumSlipCalc,
        depthM(Double.class),

        drumPos(null, false, WinchPortField.DRUM_POS, Integer.class),
        drumPosM(Double.class),
        payloadPower,

        pdcDrumPos(null, false, WinchPortField.PDC_DRUM_POS, Integer.class),
        pdcDrumPosM(Double.class),
        pdcDepthM(Double.class),

        externalDepthM(Double.class),

        hwBrake2(false, false),
        hwBrakeCmd(false, false),
        hwDecay(false, false),
        hwError(false, false),
        hwFault(false, false),
        hwProgFn(false, false),
        hwReset(false, false),
        hwSleep(false, false),

        mcStatusBits(null, false, WinchPortField.MC_STATUS, Integer.class),
        mcTemp(null, false, WinchPortField.MC_TEMP, Integer.class),
        mcTempC(String.class),
        mcVoltage(null, false, WinchPortField.MC_VOLTAGE, Integer.class),
        mcVoltageV(String.class),
        motorPos(null, false, WinchPortField.MOTOR_POS, Integer.class),

        statusBits(null, false, WinchPortField.CONTROL_OR_STATUS, Integer.class),
        statusTimestamp,

        tsmcHwBits(null, false, WinchPortField.TSMC_HW_BITS, Integer.class),
        thinLinePower,
        winchPollingException,
        winchAmps,
        winchEn,
        winchFnd(false, false),
        winchModelLoaded,
        winchModelError,
        winchSinkerFnd(false, false),
        winchPower,
        winchState,

        wstBadCsum(false, false),
        wstBrkRel(null, false),
        wstBusy(false, false),
        wstCmd(false, false),
        /**
         * The power-off value is the string form of the fault, matching what
         * updateWith(WinchStatus) stores.
         */
        wstCmdFault(ControlFieldCommandFault.NO_ERROR.toString(), false),
        wstDrumSlip(false, false),
        wstFaulted(false, false),
        wstMotorStalled(false, false),
        wstMoveTimeout(false, false),
        wstMoveAborted(false, false),
        wstNotOK(false, false),
        wstNoResponse(false, false),
        wstOverrun(false, false),
        wstPowered(null, false),
        wstUnderV(false, false),
        
        /**
         * The xp settings have no power-off value and are sent with the expansion port name in
         * front.
         */
        xpEn(null, true),
        xpEthEn(null, true),
        xpEthPower(null, true),
        xpPower(null, true);

        /**
         * If non-null, then setPowerOffValues will use this value.
         */
        public final Comparable powerOffValue;
        /*
         * True to prepend the WinchWebStatus.winchExpansionPortName to any value
         * for this key in the JSON UI message.
         */
        public final boolean prependXP;
        /**
         * Settings with a field and a name not starting with "cfg" are loaded from a RegCache by
         * updateWith.
         */
        public final WinchPortField field;
        /**
         * parseSetting yields a Double only when this is Double.class, and an Integer otherwise.
         */
        public final Class clazz;

        /**
         * Default constructor: no power off value, no prefix, no field and an
         * Integer class.
         */
        Setting() {
            // Settings built with this constructor have no field and no power-off value, and parse
            // as Integer.
            this(null, false, null, Integer.class);
        }

        Setting(Class clazz) {
            this(null, false, null, clazz);
        }

        /**
         * Construct a member setting constant.
         * @param <T> The class of the powerOffValue. Must be Comparable.
         * @param powerOffValue The value to be stored when a power loss occurs.
         * @param prependXP 
         */
        <T extends Comparable<T>> Setting(T powerOffValue, boolean prependXP) {
            this(powerOffValue, prependXP, null, Integer.class);
        }

        /**
         * Construct a member setting constant.
         * @param <T> The class of the powerOffValue. Must be Comparable.
         * @param powerOffValue The value to be stored when a power loss occurs.
         * @param prependXP 
         * @param field WinchFramer setting (if any) from the MNet broadcast
         * messages that gets mapped to this
         * @param clazz is the type to automatically convert to when worked on in
         * WinchServerService (parseSettings uses this).
         */
        <T extends Comparable<T>> Setting(T powerOffValue, boolean prependXP, WinchPortField field, Class clazz) {
            // A null powerOffValue means setPowerOffValues leaves the setting alone.
            this.powerOffValue = powerOffValue;
            this.prependXP = prependXP;
            this.field = field;
            this.clazz = clazz;
        }

        /**
         * Convert this to a value
         * @param value to convert
         * @return Double value if clazz is Double, otherwise an Integer value.
         * @throws IllegalArgumentException if unparsable as a number or the
         * value is outside of the WinchPortField range.
         */
        public Number parseSetting(Object value) throws IllegalArgumentException {
            Val.notNull(value, "value");
            Number result;
            // Only Double settings parse as Double. String and every other class are decoded as
            // Integer.
            if (clazz == Double.class) {
                Double d = Double.parseDouble(value.toString());
                // The range is checked only when the field has both a minValue and a maxValue.
                if (field != null && field.minValue != null && field.maxValue != null
                        && (d < field.minValue.doubleValue()
                        || d > field.maxValue.doubleValue())) {
                    throw new IllegalArgumentException(field.toString() + ": a value of " + d + " falls outside of the valid range ("
                            + field.minValue + "..." + field.maxValue + ")");
                }
                result = d;
            } else {
                // Integer.decode also accepts hex and octal forms, so "0x10" gives 16 and "010"
                // gives 8. Unparsable input throws NumberFormatException, which is an
                // IllegalArgumentException.
                Integer i = Integer.decode(value.toString());
                if (field != null && field.minValue != null && field.maxValue != null
                        && (i.intValue() < field.minValue.intValue()
                        || i.intValue() > field.maxValue.intValue())) {
                    throw new IllegalArgumentException(field.toString() + ": a value of " + i + " falls outside of the valid range ("
                            + field.minValue + "..." + field.maxValue + ")");
                }
                result = i;
            }
            return result;
        }

        public String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append(this);
            if (field != null) {
                sb.append(" field=").append(field.describe());
            }
            if (clazz != null) {
                sb.append(" class=").append(clazz.getSimpleName());
            }
            if (powerOffValue != null) {
                sb.append(" powerOffValue=").append(powerOffValue);
            }
            if (prependXP) {
                sb.append(" prependXP");
            }
            return sb.toString();
        }
    }

    // ----------------------------------------------------------------------
    private Map<Setting, Comparable> map = new TreeMap<>();
    /**
     * Enum keys sort in declaration order, so the order of Setting sets the order of entries in
     * toString.
     */
    private Set<Setting> newItems = new TreeSet<>();
    /**
     * "T1" is the prefix until setWinchExpansionPort sets another name.
     */
    private String winchExpansionPortName = "T1";

    public WinchWebStatus(WinchDevice parent) {
        this.parent = parent;
    }

    public WinchWebStatus(WinchWebStatus rhs) {
        this.parent = Val.notNull(rhs, "rhs").parent;
        // The copy gets the same parent, values, pending marks and port name, read under rhs's
        // lock. Later puts or removals in either object do not affect the other.
        synchronized (rhs) {
            rhs.map.forEach((k, v) -> {
                this.map.put(k, v);
            });
            rhs.newItems.forEach(i -> {
                this.newItems.add(i);
            });
            this.winchExpansionPortName = rhs.winchExpansionPortName;
        }
    }

    /**
     * Test if this object has pending changes. This method must be quick.
     * <p>
     * @return true if there are changes that have not yet been transmitted
     * and cleared by calling getJsonAndClear
     */
    public synchronized boolean hasNewItems() {
        return !newItems.isEmpty();
    }

    /**
     * Mark a setting as having changed which will cause it to be transmitted
     * next time messages are prepared for the browser client.
     * <p>
     * @param settings to mark
     * @return true if there is at least one of the settings was previously
     * set and now marked changed.
     */
    public synchronized boolean markNew(Setting... settings) {
        boolean result = false;
        for (Setting s : settings) {
            // Only settings that already hold a value are marked. Others are ignored and do not
            // affect the result.
            if (this.map.containsKey(s)) {
                this.newItems.add(s);
                result = true;
            }
        }
        return result;
    }

    /**
     * Change the expansion winchExpansionPortName for this setting. Any present keys
     * with a true prependXP value will be marked for retransmission if the
     * winchExpansionPortName changes from its prior value. If the winchExpansionPortName
     * does not change, this method returns false and nothing else occurs.
     * <p>
     * @param portName to prepend to values for prependXP keys.
     * @return true if a retransmission will occur.
     */
    public synchronized boolean setWinchExpansionPort(String portName) {
        parent.note("setWinchExpansionPort portName=" + portName);
        boolean result = false;
        // portName must not be null. Only prependXP keys already in the map are marked, so a new
        // name with none of them present still returns false.
        if (!portName.equals(this.winchExpansionPortName)) {
            this.winchExpansionPortName = portName;
            for (Setting ss : map.keySet()) {
                if (ss.prependXP) {
                    newItems.add(ss);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Remove a setting from being transmitted to browsers on future messages.
     * <p>
     * @param name to remove
     * @return true if it was previously being transmitted.
     */
    public synchronized boolean remove(Setting name) {
        // A pending mark is kept. getJsonAndClear then skips the setting because its value is
        // null.
        return map.remove(name) != null;
    }

    /**
     * Get the current value of a setting.
     * <p>
     * @param name of setting
     * @return null or current value.
     */
    public synchronized Comparable get(Setting name) {
        return map.get(name);
    }

    /**
     * Gets a value, possibly in a parent object.
     * @param name of setting
     * @param list of parents to search if not here.
     * @return value or null.
     */
    private Comparable get(Setting name, WinchWebStatus... list) {
        Comparable value;
        // This object's lock covers only the local lookup, and each parent is then read under its
        // own lock. Parents are searched in the given order and the first non-null value wins.
        synchronized (this) {
            value = get(name);
        }
        if (value == null) {
            for (WinchWebStatus wws : list) {
                if ((value = wws.get(name)) != null) {
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Get value as a Double
     * @param name of setting
     * @param list of parents to search if not here.
     * @return value or null.
     */
    public Double getDouble(Setting name, WinchWebStatus... list) {
        Comparable value = get(name, list);
        // Non-numeric values such as String or Boolean give null rather than an exception.
        Double result = (value instanceof Number) ? ((Number) value).doubleValue() : null;
        return result;
    }

    /**
     * Get value as an Integer
     * @param name of setting
     * @param list of parents to search if not here.
     * @return value or null.
     */
    public Integer getInt(Setting name, WinchWebStatus... list) {
        Comparable value = get(name, list);
        // A Double is truncated by intValue, so 12.9 gives 12. A String or Boolean value gives
        // null.
        Integer result = (value instanceof Number) ? ((Number) value).intValue() : null;
        return result;
    }

    /**
     * Convert the list of changed settings into a JSON string, adding the
     * given message under the key "message" when it is not empty. If there are
     * no changed items, then an empty string is returned even if message is
     * not empty.
     * <p>
     * Upon returning, the table of changes is cleared.
     * <p>
     * Note that setting the winchExpansionPortName affects this call.
     * setWinchExpansionPort should have been called BEFORE calling this
     * method, if this needed to happen.
     * @param message optional string, called `message` in JSON.
     * @return JSON message string to send if needed. Empty string if not needed.
     */
    public synchronized String getJsonAndClear(String message) {
        parent.note("getJsonAndClear message=" + message);
        String result;
        // With nothing pending the result is "" and message is not sent.
        if (newItems.isEmpty()) {
            result = "";
        } else {
            Map<String, Object> newMap = new TreeMap<>();
            // message must not be null. An empty message adds no key. Keys are sorted by name, so
            // "message" falls among the setting names.
            if (!message.isEmpty()) {
                newMap.put("message", message);
            }
            for (Setting name : newItems) {
                Object value = map.get(name);
                if (value != null) {
                    // For prependXP settings the value becomes a string: xpPower=true with port
                    // "T1" is sent as "T1 true". A marked setting with no value, as after remove,
                    // is left out of the message.
                    newMap.put(name.toString(), (name.prependXP) ? winchExpansionPortName + " " + value : value);
                }
            }
            // Pending marks are cleared before serialization, so if serialization fails those
            // changes are not sent until they are set again or marked anew.
            newItems.clear();
            try {
                result = JSON.std.without(JSON.Feature.PRETTY_PRINT_OUTPUT).asString(newMap);
            } catch (IOException ex) {
                result = ""; // JSON serialization failed
            }
        }
        return result;
    }

    /**
     * Store the given config to this.WinchWebStatus.map if the value is
     * different. This method cannot be quick, because it might calculate a
     * derived parameter.
     * @param <T> The interface type of the value to store which must be
     * Comparable.
     * @param name of setting to store.
     * @param value is the new value to store. The newness can be found by
     * calling hasNewItems.
     * @param wmc for calculating model dependent vars. Null to disable.
     * @return true if added
     */
    public synchronized <T extends Comparable<T>> boolean set(Setting name, T value, WinchModelConfig wmc) {
        // The derived values are recomputed even when set finds the value unchanged, and the
        // result is true if either step changed the map.
        boolean result = set(name, value);
        result |= updateModelDependentVars(wmc, name);
        return result;
    }

    /**
     * Store the given value to this.WinchWebStatus.map.
     * @param <T> The interface type of the value to store which must be
     * Comparable.
     * @param name of setting to store.
     * @param value is the new value to store. The newness can be found by
     * calling hasNewItems.
     * @return true if added
     */
    public synchronized <T extends Comparable<T>> boolean set(Setting name, T value) {
        Val.notNull(name, "name");
        Val.notNull(value, "value");
        boolean result;
        Comparable inMap = map.get(name);
        // Values equal by compareTo leave the setting unmarked, so unchanged readings are not
        // resent. Each setting must keep one value class, because compareTo against a stored value
        // of another class throws ClassCastException.
        if (inMap != null && inMap.compareTo(value) == 0) {
            result = false;
        } else {
            map.put(name, value);
            newItems.add(name);
            result = true;
        }
        return result;
    }

    /**
     * Update the hardware bit settings from a TSMCHwBits packet.
     * @param hwBits packet on entry
     * @return true if data was put into the web status items.
     */
    public boolean updateWith(TSMCHwBits hwBits) {
        parent.note("updateWith TSMCHwBits " + hwBits);
        boolean result = false;
        // |= always evaluates its right side, so every set runs even after an earlier one returned
        // true.
        result |= set(Setting.hwBrake2, hwBits.isBrakeSet());
        result |= set(Setting.hwBrakeCmd, hwBits.isBrakeCommanded());
        result |= set(Setting.hwDecay, hwBits.isDecaying());
        result |= set(Setting.hwError, hwBits.isError());
        result |= set(Setting.hwFault, hwBits.isFaulted());
        result |= set(Setting.hwProgFn, hwBits.isBusy());
        result |= set(Setting.hwReset, hwBits.isReset());
        result |= set(Setting.hwSleep, hwBits.isAsleep());
        return result;
    }

    /**
     * Update the winch status settings on receipt of a WinchStatus packet.
     * @param winchStatus packet on entry
     * @return true if data was put into the web status items.
     */
    public boolean updateWith(WinchStatus winchStatus) {
        parent.note("updateWith WinchStatus " + winchStatus);
        boolean result = false;
        result |= set(Setting.wstBadCsum, winchStatus.isWMC_BadChecksum());
        result |= set(Setting.wstBrkRel, winchStatus.isBrakeReleased());
        result |= set(Setting.wstBusy, winchStatus.isControlField_CommandBusy());
        // Stored as a string so it compares equal with the string powerOffValue of wstCmdFault.
        result |= set(Setting.wstCmdFault, winchStatus.controlFieldCommandFault().toString());
        result |= set(Setting.wstDrumSlip, winchStatus.isDrumSlipping());
        result |= set(Setting.wstFaulted, winchStatus.isFaultedAndIgnoreNOP());
        result |= set(Setting.wstMotorStalled, winchStatus.isMotorStalled());
        result |= set(Setting.wstMoveTimeout, winchStatus.isMoveTimeout());
        result |= set(Setting.wstMoveAborted, winchStatus.isMoveAborted());
        result |= set(Setting.wstNotOK, winchStatus.isWMC_NotOK());
        result |= set(Setting.wstNoResponse, winchStatus.isWMC_NoResponse());
        result |= set(Setting.wstOverrun, winchStatus.isWMC_ResponseQueueOverrun());
        result |= set(Setting.wstPowered, winchStatus.isPowered());
        result |= set(Setting.wstUnderV, winchStatus.isUnderVoltage());
        return result;
    }

    /**
     * Update the non-config settings from a RegCache without model dependent
     * calculations.
     * @param cache to read settings from.
     * @return true if data was put into the web status items.
     * @throws WinchException declared for callers.
     */
    public synchronized boolean updateWith(RegCache cache) throws WinchException {
        return updateWith(cache, null);
    }

    /**
     * Update every non-config setting that has a field with a reading in the
     * given RegCache.
     * @param cache to read settings from.
     * @param wmc for calculating model dependent vars. Null to disable.
     * @return true if data was put into the web status items.
     */
    public synchronized boolean updateWith(RegCache cache, WinchModelConfig wmc) {
        boolean result = false;
        for (Setting ss : Setting.values()) {
            // Settings whose names start with "cfg" are skipped here and come from
            // updateWith(WinchModelConfig) instead. Moving a name into or out of the "cfg" prefix
            // also changes what clearConfigs removes.
            if (ss.field != null && !ss.name().startsWith("cfg") && cache.hasReading(ss.field)) {
                // With wmc, storing drumPos or pdcDrumPos also refreshes its metric length and
                // depth. updateWithUnits then refreshes mcTempC or mcVoltageV when ss is mcTemp or
                // mcVoltage.
                result |= set(ss, Integer.valueOf(cache.get(ss.field).value), wmc);
                result |= updateWithUnits(ss);
            }
        }
        return result;
    }

    /**
     * Store the entire content of the winch model configuration even if the
     * server or winch did not send it.
     * <p>
     * Note: Some of the returned config items are processed a little before
     * sending to reduce their precision.
     * @param wmc to process.
     * @return true if web items were changed
     */
    public synchronized boolean updateWith(WinchModelConfig wmc) {
        boolean result = false;
        if (wmc != null) {
            result |= set(Setting.cfgModelCode, wmc.getModelCode());
            result |= set(Setting.cfgCableDiaM, wmc.getCableDiameterM());
            result |= set(Setting.cfgReelDiaM, wmc.getSpoolOuterDiameterM());
            result |= set(Setting.cfgReserveLengthM, WinchModelConfig.forceTo10ths(wmc.getReserveLengthMTruncated()));
            result |= set(Setting.cfgStopLengthM, wmc.getStopCollarLengthM());
            result |= set(Setting.cfgUseLineLengthM, WinchModelConfig.forceTo10ths(wmc.getUsableLineLengthMTruncated()));
            result |= set(Setting.cfgReelCapacityM, wmc.getReelCapacity());
            result |= set(Setting.cfgTurnsPerLayer, wmc.getTurnsPerLayer());
            result |= set(Setting.cfgMDRatioDen, wmc.getMotorDrumRatioDenominator());
            result |= set(Setting.cfgMDRatioNum, wmc.getMotorDrumRatioNumerator());
            result |= set(Setting.cfgReelInTorque, wmc.getReelInTorque());
            result |= set(Setting.cfgSegmentLenM, WinchModelConfig.forceTo10ths(wmc.getSegmentLengthMTruncated()));
            result |= set(Setting.cfgI_S_Wait, wmc.getI_s_waitSec());
            result |= set(Setting.cfgMinWorkingLengthM, WinchModelConfig.forceTo10ths(wmc.getMinWorkingLengthMTruncated()));
            result |= set(Setting.cfgMaxWorkingLengthM, WinchModelConfig.forceTo10ths(wmc.getMaxWorkingLengthMTruncated()));
        }
        return result;
    }

    /**
     * Update the metric positions and depths derived from the drum position
     * counts using the winch model configuration.
     * @param wmc to read floating point values from.
     * @param config to update if present. Null if all.
     * @return true if the map changed
     */
    public synchronized boolean updateModelDependentVars(WinchModelConfig wmc, Setting config) {
        return updateModelDependentVars(wmc, config, false);
    }

    /**
     * Update the metric positions and depths derived from the drum position
     * counts using the winch model configuration.
     * @param wmc to read floating point values from.
     * @param config updated if present. Null if all.
     * @param updatingLineLength currently unused.
     * @return true if the map changed
     */
    public synchronized boolean updateModelDependentVars(WinchModelConfig wmc, Setting config, boolean updatingLineLength) {
        boolean result = false;
        if (wmc != null) {

            // A null config computes both groups, drumPos or pdcDrumPos computes one, and any
            // other setting computes nothing. A group is skipped while its count is absent, since
            // getInt would return null.
            if ((config == null || config == Setting.drumPos)
                    && this.map.containsKey(Setting.drumPos)) {
                Double drumPosM = wmc.lengthAtCounts(getInt(Setting.drumPos));
                result |= set(Setting.drumPosM, WinchModelConfig.forceTo10ths(drumPosM));
                // The umbilical, stop collar and cable offset are added to the unrounded drum
                // length, and only the sum goes through forceTo10ths. With 120.0 + 5.0 + 0.5 + 0.3
                // the depth is 125.8 m.
                result |= set(Setting.depthM,
                        WinchModelConfig.forceTo10ths(drumPosM
                                + parent.getUmbilicalLengthMeters()
                                + wmc.getStopCollarLengthM()
                                + parent.getCableLengthOffset()
                        )
                );
            }

            if ((config == null || config == Setting.pdcDrumPos)
                    && this.map.containsKey(Setting.pdcDrumPos)) {
                Double pdcDrumPosM = wmc.lengthAtCounts(getInt(Setting.pdcDrumPos));
                result |= set(Setting.pdcDrumPosM, WinchModelConfig.forceTo10ths(pdcDrumPosM));
                // Unlike depthM, pdcDepthM does not add parent.getCableLengthOffset().
                result |= set(Setting.pdcDepthM,
                        WinchModelConfig.forceTo10ths(pdcDrumPosM
                                + parent.getUmbilicalLengthMeters()
                                + wmc.getStopCollarLengthM()
                        )
                );
            }
        }
        return result;
    }

    /**
     * Using the values in getInt(name), update the corresponding
     * xxxUnits setting.
     * @param config is the name of a setting whose xxxUnits setting is
     * updated. If config is null, then all possible values of xxxUnits are.
     * If the base value for xxxUnits is not in the map, then no update occurs.
     * @return true if the map was modified.
     */
    public synchronized boolean updateWithUnits(Setting config) {
        boolean result = false;
        if (config == null || config == Setting.mcTemp) {
            if (this.map.containsKey(Setting.mcTemp)) {
                // mcTemp is in tenths of a degree, so 253 gives "25.3 C". %.1f uses the default
                // locale, so the decimal separator follows it.
                result |= set(Setting.mcTempC, String.format("%.1f C", getInt(Setting.mcTemp) / 10.0));
            }
        }
        if (config == null || config == Setting.mcVoltage) {
            if (this.map.containsKey(Setting.mcVoltage)) {
                // mcVoltage is in tenths of a volt, so 124 gives "12.4 V".
                result |= set(Setting.mcVoltageV, String.format("%.1f V", getInt(Setting.mcVoltage) / 10.0));
            }
        }
        return result;
    }

    /**
     * Set every setting that has a power off value to that value, as for
     * when power is lost.
     * <p>
     * @return true if the map changed
     */
    public synchronized boolean setPowerOffValues() {
        parent.note("setPowerOffValues");
        boolean result = false;
        for (Setting ack : Setting.values()) {
            if (ack.powerOffValue != null) {
                // Only settings with a non-null powerOffValue are reset, and others keep their
                // last value. Each change is marked, so the power-off state goes out in the next
                // message.
                result |= set(ack, ack.powerOffValue);
            }
        }
        return result;
    }

    /**
     * Mark all current settings for retransmission, so that the next
     * getJsonAndClear call prepares all values for the next web client message.
     * @return true if any setting was newly marked
     */
    public synchronized boolean markAllForRetransmission() {
        parent.note("markAllForRetransmission");
        boolean result = false;
        for (Setting name : map.keySet()) {
            // The result is true only when some key was not already pending.
            result |= newItems.add(name);
        }
        return result;
    }

    @Override
    public synchronized String toString() {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<Setting, Comparable> ent : map.entrySet()) {
            if (this.newItems.contains(ent.getKey())) {
                if (first) {
                    result.append("new: ");
                    first = false;
                } else {
                    result.append(" ");
                }
                result.append(ent.getKey())
                        .append("=").append(ent.getValue());
            }
        }
        boolean sp = !first;
        first = true;
        for (Map.Entry<Setting, Comparable> ent : map.entrySet()) {
            if (!this.newItems.contains(ent.getKey())) {
                if (first) {
                    if (sp) {
                        result.append("\n");
                    }
                    result.append("unchanged: ");
                    first = false;
                } else {
                    result.append(" ");
                }
                result.append(ent.getKey())
                        .append("=").append(ent.getValue());
            }
        }
        // The newline before " winch:" is added only when some entry was printed, e.g. "new:
        // drumPos=10\nunchanged: mcTemp=253\n winch:T1".
        if (sp || !first) {
            result.append("\n");
        }
        result.append(" winch:").append(this.winchExpansionPortName);
        return result.toString();
    }

    /**
     * Clear all items whose key begins with "cfg".
     * @return toString of this
     */
    public synchronized String clearConfigs() {
        // Only values are removed. Pending marks for cfg settings stay and are skipped when the
        // message is built.
        map.entrySet().removeIf(e -> e.getKey().name().startsWith("cfg"));
        return this.toString();
    }
}
