package com.taldanix.winch.amps;

import com.taldanix.winch.services.Val;
import com.taldanix.winch.services.WinchException;

/**
 * Driver for one pressure-and-temperature port. Raw pressure and temperature are integers in steps
 * of 0.1 kPa and 0.1 C, scaled by the two factors below in both directions.
 */
public class PressureAndTemperature_0x600A_0000 extends WinchPortAbstract {
    public static final double pressureFactor = 0.1;
    public static final double tempFactor = 0.1;

    public final PressAndTempLocation location;

    /**
     * These bit positions describe the config word. The masks and shifts further down use the same
     * numbers as literals, so change both together.
     */
    public static final int minutesStartBit = 0;
    public static final int minutesEndBit = 7;
    public static final int typeStartBit = 28;
    public static final int typeEndBit = 31;

    /**
     * Bit positions in the status word. Bits 5 to 14 have no constant here.
     */
    public enum PressureAndTemperatureStatusBits implements FieldDefaults {
        /** Status bit to show meaurements are being sampled */
        SamplingOn(0),

        /** Fault bit to show measurements are not being sampled */
        SamplingFault(1),

        /** Fault bit to show sensor error */
        PTSensorFault(2),

        LeakDetected1(3),
        LeakDetected2(4),

        /** Was the sample valid */
        SampleValid(15),

        PressureLowAlarm(16),
        TemperatureLowAlarm(17),
        PressureHighAlarm(18),
        TemperatureHighAlarm(19),
        PressureLowFail(20),
        TemperatureLowFail(21),
        PressureHighFail(22),
        TemperatureHighFail(23),
        PressureNDeltaAlarm(24),
        TemperatureNDeltaAlarm(25),
        PressurePDeltaAlarm(26),
        TemperaturePDeltaAlarm(27),
        PressureNDeltaFail(28),
        TemperatureNDeltaFail(29),
        PressurePDeltaFail(30),
        /**
         * Bit 31 gives a bitMask of 1 << 31, which is negative as an int, so test masks with != 0
         * rather than > 0.
         */
        TemperaturePDeltaFail(31);

        public final int bitNum;
        public final int bitMask;

        PressureAndTemperatureStatusBits(int bitNumToSet){
            bitNum = bitNumToSet;
            bitMask = 1 << bitNumToSet;
        }
        @Override public int GetBitMask() { return bitMask; }
        @Override public int GetBitNum()  { return bitNum; }

        /**
         * Only SamplingFault and PTSensorFault count as faults here; leak, alarm, fail and delta
         * bits are left out. A new array is built on each call.
         */
        public static int[] GetFaultBitsArray() {
            return (new int[] {
                    SamplingFault.bitNum,
                    PTSensorFault.bitNum
            });
        }
    }

    /**
     * PDC 600a port definitions with the following fields in particular order
     * [0] = status  (w)
     * [1] = config   (r/w)
     * [2] = p_now   (r)
     * [3] = t_now   (r)
     * [4] = status0  (r)
     * [5] = p_avg0   (r)
     * [6] = t_avg0   (r)
     * [7] = p_max0   (r)
     * [8] = t_max0   (r)
     * [9] = p_min0   (r)
     * [10] = t_min0   (r)
     * [11] = off_time0   (r)
     * [12] = on_time0   (r)
     * [13] = status1  (r)
     * [14] = p_avg1   (r)
     * [15] = t_avg1   (r)
     * [16] = p_max1   (r)
     * [17] = t_max1   (r)
     * [18] = p_min1   (r)
     * [19] = t_min1   (r)
     * [20] = off_time1   (r)
     * [21] = on_time1   (r)
     * [22] = status2  (r)
     * [23] = p_avg2   (r)
     * [24] = t_avg2   (r)
     * [25] = p_max2   (r)
     * [26] = t_max2   (r)
     * [27] = p_min2   (r)
     * [28] = t_min2   (r)
     * [29] = off_time2   (r)
     * [30] = on_time2   (r)
     * [31] = status3  (r)
     * [32] = p_avg3   (r)
     * [33] = t_avg3   (r)
     * [34] = p_max3   (r)
     * [35] = t_max3   (r)
     * [36] = p_min3   (r)
     * [37] = t_min3   (r)
     * [38] = off_time3   (r)
     * [39] = on_time3   (r)
     * [40] = p_alarm_low   (r/w)
     * [41] = t_alarm_low  (r/w)
     * [42] = p_alarm_high   (r/w)
     * [43] = t_alarm_high  (r/w)
     * [44] = p_fail_low   (r/w)
     * [45] = t_fail_low   (r/w)
     * [46] = p_fail_high   (r/w)
     * [47] = t_fail_high   (r/w)
     * [48] = p_alarm_ndelta   (r/w)
     * [49] = t_alarm_ndelta   (r/w)
     * [50] = p_alarm_pdelta   (r/w)
     * [51] = t_alarm_pdelta   (r/w)
     * [52] = p_fail_ndelta   (r/w)
     * [53] = t_fail_ndelta   (r/w)
     * [54] = p_fail_pdelta   (r/w)
     * [55] = t_fail_pdelta   (r/w)
     * [56] = p_limit_low   (r/w)
     * [57] = t_limit_low   (r/w)
     * [58] = p_limit_high   (r/w)
     * [59] = t_limit_high   (r/w)
     * [60] = hist_idx   (r)
     * [61] = hist_0 to [124] = hist_63   (r)
     * [125] = fixed_offset   (r/w)
     */
    public enum PressureTemperaturePortDefinition {
        // [0] = status  (w)
        CONTROL_OR_STATUS(0, RWState.WO, false),

        // [1] = config   (r/w)
        CONFIG(1, RWState.RW, true),

        // [2] = p_now   (r)
        p_now(2, RWState.RO, true),

        // [3] = t_now   (r)
        t_now(3, RWState.RO, true),

        // [4] = status0  (r)
        status0(4, RWState.RO, true),

        // [5] = p_avg0   (r)
        p_avg0(5, RWState.RO, true),

        // [6] = t_avg0   (r)
        t_avg0(6, RWState.RO, true),

        // [7] = p_max0   (r)
        p_max0(7, RWState.RO, true),

        // [8] = t_max0   (r)
        t_max0(8, RWState.RO, true),

        // [9] = p_min0   (r)
        p_min0(9, RWState.RO, true),

        // [10] = t_min0   (r)
        t_min0(10, RWState.RO, true),

        // [11] = off_time0   (r)
        off_time0(11, RWState.RO, true),

        // [12] = on_time0   (r)
        on_time0(12, RWState.RO, true),

        // [13] = status1  (r)
        status1(13, RWState.RO, true),

        // [14] = p_avg1   (r)
        p_avg1(14, RWState.RO, true),

        // [15] = t_avg1   (r)
        t_avg1(15, RWState.RO, true),

        // [16] = p_max1   (r)
        p_max1(16, RWState.RO, true),

        // [17] = t_max1   (r)
        t_max1(17, RWState.RO, true),

        // [18] = p_min1   (r)
        p_min1(18, RWState.RO, true),

        // [19] = t_min1   (r)
        t_min1(19, RWState.RO, true),

        // [20] = off_time1   (r)
        off_time1(20, RWState.RO, true),

        // [21] = on_time1   (r)
        on_time1(21, RWState.RO, true),

        // [22] = status2  (r)
        status2(22, RWState.RO, true),

        // [23] = p_avg2   (r)
        p_avg2(23, RWState.RO, true),

        // [24] = t_avg2   (r)
        t_avg2(24, RWState.RO, true),

        // [25] = p_max2   (r)
        p_max2(25, RWState.RO, true),

        // [26] = t_max2   (r)
        t_max2(26, RWState.RO, true),

        // [27] = p_min2   (r)
        p_min2(27, RWState.RO, true),

        // [28] = t_min2   (r)
        t_min2(28, RWState.RO, true),

        // [29] = off_time2   (r)
        off_time2(29, RWState.RO, true),

        // [30] = on_time2   (r)
        on_time2(30, RWState.RO, true),

        // [31] = status3  (r)
        status3(31, RWState.RO, true),

        // [32] = p_avg3   (r)
        p_avg3(32, RWState.RO, true),

        // [33] = t_avg3   (r)
        t_avg3(33, RWState.RO, true),

        // [34] = p_max3   (r)
        p_max3(34, RWState.RO, true),

        // [35] = t_max3   (r)
        t_max3(35, RWState.RO, true),

        // [36] = p_min3   (r)
        p_min3(36, RWState.RO, true),

        // [37] = t_min3   (r)
        t_min3(37, RWState.RO, true),

        // [38] = off_time3   (r)
        off_time3(38, RWState.RO, true),

        // [39] = on_time3   (r)
        on_time3(39, RWState.RO, true),

        // [40] = p_alarm_low   (r/w)
        p_alarm_low(40, RWState.RW, true),

        // [41] = t_alarm_low  (r/w)
        t_alarm_low(41, RWState.RW, true),

        // [42] = p_alarm_high   (r/w)
        p_alarm_high(42, RWState.RW, true),

        // [43] = t_alarm_high  (r/w)
        t_alarm_high(43, RWState.RW, true),

        // [44] = p_fail_low   (r/w)
        p_fail_low(44, RWState.RW, true),

        // [45] = t_fail_low   (r/w)
        t_fail_low(45, RWState.RW, true),

        // [46] = p_fail_high   (r/w)
        p_fail_high(46, RWState.RW, true),

        // [47] = t_fail_high   (r/w)
        t_fail_high(47, RWState.RW, true),

        // [48] = p_alarm_ndelta   (r/w)
        p_alarm_ndelta(48, RWState.RW, true),

        // [49] = t_alarm_ndelta   (r/w)
        t_alarm_ndelta(49, RWState.RW, true),

        // [50] = p_alarm_pdelta   (r/w)
        p_alarm_pdelta(50, RWState.RW, true),

        // [51] = t_alarm_pdelta   (r/w)
        t_alarm_pdelta(51, RWState.RW, true),

        // [52] = p_fail_ndelta   (r/w)
        p_fail_ndelta(52, RWState.RW, true),

        // [53] = t_fail_ndelta   (r/w)
        t_fail_ndelta(53, RWState.RW, true),

        // [54] = p_fail_pdelta   (r/w)
        p_fail_pdelta(54, RWState.RW, true),

        // [55] = t_fail_pdelta   (r/w)
        t_fail_pdelta(55, RWState.RW, true),

        // [56] = p_limit_low   (r/w)
        p_limit_low(56, RWState.RW, true),

        // [57] = t_limit_low   (r/w)
        t_limit_low(57, RWState.RW, true),

        // [58] = p_limit_high   (r/w)
        p_limit_high(58, RWState.RW, true),

        // [59] = t_limit_high   (r/w)
        t_limit_high(59, RWState.RW, true),

        // [60] = hist_idx   (r)
        hist_idx(60, RWState.RO, true),

        // [61] = hist_0 to [124] = hist_63   (r)
        hist_00(61, RWState.RO, true),
        /**
         * Only the first and last history slots have constants. The slots between are read through
         * HISTORY_BUFFER_AND_INDEX.
         */
        hist_63(124, RWState.RO, true),

        // [125] = fixed_offset   (r/w)
        fixed_offset(125, RWState.RW, true),

        /**
         * Group reads use their own index, not the first member's field index. This group returns
         * four values in the order status, config, pressure, temperature, and callers index them
         * in that order.
         */
        STATUS_AND_NOW(
                150,
                new PressureTemperaturePortDefinition[]{ CONTROL_OR_STATUS, CONFIG, p_now, t_now }
        ),

        SAMPLE_SET_1(139, new PressureTemperaturePortDefinition[] {
                status1,
                p_avg1,
                t_avg1,
                p_max1,
                t_max1,
                p_min1,
                t_min1,
                off_time1,
                on_time1
        }),

        SAMPLE_SET_2(224, new PressureTemperaturePortDefinition[] {
                status2,
                p_avg2,
                t_avg2,
                p_max2,
                t_max2,
                p_min2,
                t_min2,
                off_time2,
                on_time2
        }),

        SAMPLE_SET_3(225, new PressureTemperaturePortDefinition[] {
                status3,
                p_avg3,
                t_avg3,
                p_max3,
                t_max3,
                p_min3,
                t_min3,
                off_time3,
                on_time3
        }),

        /**
         * Lists the same fields as SAMPLE_SET_0_RESET. The two differ only in the index used for
         * the read.
         */
        SAMPLE_SET_0_NO_RESET(226, new PressureTemperaturePortDefinition[] {
                status0,
                p_avg0,
                t_avg0,
                p_max0,
                t_max0,
                p_min0,
                t_min0,
                off_time0,
                on_time0
        }),

        SAMPLE_SET_0_RESET(227, new PressureTemperaturePortDefinition[] {
                status0,
                p_avg0,
                t_avg0,
                p_max0,
                t_max0,
                p_min0,
                t_min0,
                off_time0,
                on_time0
        }),

        /**
         * numFieldsToRead is 65 (hist_idx and the 64 slots), not the group length of 3, because the
         * group names only the endpoints of the history range.
         */
        HISTORY_BUFFER_AND_INDEX(
            239,
            new PressureTemperaturePortDefinition[]{ hist_idx, hist_00, hist_63 },
            65
        );

        public static final int historyMask = AMPSAccessForWinch.fieldMask(hist_idx.fieldIndex, hist_63.fieldIndex);
        public static final int statusAndNowMask = AMPSAccessForWinch.fieldMask(CONTROL_OR_STATUS.fieldIndex, t_now.fieldIndex);

        /**
         * Each sample-set mask spans the nine consecutive fields from statusN through on_timeN.
         */
        public static final int sampleSet0 = AMPSAccessForWinch.fieldMask(status0.fieldIndex, on_time0.fieldIndex);
        public static final int sampleSet1 = AMPSAccessForWinch.fieldMask(status1.fieldIndex, on_time1.fieldIndex);
        public static final int sampleSet2 = AMPSAccessForWinch.fieldMask(status2.fieldIndex, on_time2.fieldIndex);
        public static final int sampleSet3 = AMPSAccessForWinch.fieldMask(status3.fieldIndex, on_time3.fieldIndex);

        // Info about the specific field
        public final  int fieldIndex;                 // The field index of this
        public final RWState rwState;                 // Field is read-only, write-only or read/write
        public final boolean isConfig;                // Is this a config field
        public final PressureTemperaturePortDefinition[] group;    // Group of fields if more than one
        public final int numFieldsToRead;             // Total number of fields to read.

        /**
         * Constructor for single field port
         * @param fnum Field number of this
         * @param state State of this field e.g. r, w or w/r
         * @param isConf Is this a config field.
         */
        PressureTemperaturePortDefinition(int fnum, RWState state, boolean isConf){
            fieldIndex = fnum;
            rwState = state;
            isConfig = isConf;
            group = null;
            numFieldsToRead = 1;
        }

        /**
         * Constructor for a group of fields.
         * @param fnum First field of group
         * @param pts Group of fields
         * @param size Size of group (if set different to length of pts)
         */
        PressureTemperaturePortDefinition(int fnum, PressureTemperaturePortDefinition[] pts, int size){
            fieldIndex = fnum;
            rwState = RWState.RO;
            isConfig = false;
            group = Val.notNull(pts, "group");
            numFieldsToRead = size;
        }

        /**
         * Same as the sized constructor, with the size taken from the group length.
         */
        PressureTemperaturePortDefinition(int fnum, PressureTemperaturePortDefinition[] pts){
            fieldIndex = fnum;
            rwState = RWState.RO;
            isConfig = false;
            group = Val.notNull(pts, "group");
            numFieldsToRead = pts.length;
        }
    }

    /**
     * location must be non-null, because its module and port are used to select the port before
     * the field is set.
     */
    public PressureAndTemperature_0x600A_0000(
            AMPSAccessForWinch ampsAccess,
            PressAndTempLocation location)
            throws WinchException {
        super(
                ampsAccess,
                location.module, location.port,
                PressureAndTemperatureStatusBits.values());
        this.location = location;
    }

    /**
     * Returns the STATUS_AND_NOW group. StringOfStatusAndNow and GetPressAndTemp expect exactly
     * four values in group order.
     */
    public int[] GetStatusAndNow() throws WinchException {
        return ReadPortField(
                PressureTemperaturePortDefinition.STATUS_AND_NOW.fieldIndex,
                PressureTemperaturePortDefinition.STATUS_AND_NOW.numFieldsToRead);
    }

    /**
     * Type occupies bits 28 to 31 and minutes bits 0 to 7. The shifts passed with these masks (28
     * and 0) must match their low bits.
     */
    public static final int configBitsTypeMask = AMPSAccessForWinch.fieldMask(28,31);
    public static final int configBitsMinutesMask = AMPSAccessForWinch.fieldMask(0,7);

    // Two Config bits - Minutes between data collection
    // and Type 0 = internal pressure & temperature  Type 2 = external pressure & temperature
    // (actually 1 = High sensitive pressure and temp but can be read only)
    // The config bits are made up of 32 bits:
    // 4 bits of type
    // 20 bits of empty
    // 8 bits of minutes between sampling intervals

    /**
     * Output the config of this module, e.g.
     * Minutes (8)	 PressureType Internal (0)
     */
    @Override
    public String StringOfConfigBits(int configBits){
        int minutes = AMPSAccessForWinch.getMaskedValue(configBits, configBitsMinutesMask, 0);
        int pressureType = AMPSAccessForWinch.getMaskedValue(configBits, configBitsTypeMask, 28);
        // fromInt never returns null, so an unknown type prints as UNDEFINED rather than failing.
        return "Minutes (" + minutes + ")\t PressureType " + PressAndTempType.fromInt(pressureType);
    }

    public static AMPSPorts.WinchAmpsPorts GetConfigType(
            int configBits) throws WinchException {
        int pressureType = AMPSAccessForWinch.getMaskedValue(configBits, configBitsTypeMask, 28);
        // Any type value other than 0, 1 or 2 maps to UNDEFINED and falls to the default branch,
        // which throws.
        switch(PressAndTempType.fromInt(pressureType)) {
            case Internal:
                return AMPSPorts.WinchAmpsPorts.PressureAndTemperatureInternal;
            case External:
                return AMPSPorts.WinchAmpsPorts.PressureAndTemperatureExternal;
            case HighSensitivity:
                return AMPSPorts.WinchAmpsPorts.PressureAndTemperatureHighSensitivity;
            default:
                throw new WinchException(
                        WinchException.Subtype.UNEXPECTED_STATE,
                        "Can't determine Pressure and Temperature configuration. Unexpected value "
                                + pressureType + " which is " + PressAndTempType.fromInt(pressureType));
        }
    }

    // Returns the raw pressure and temperature now values.
    public int[] GetPressAndTemp() throws WinchException {
        // Indexing by ordinal() works only because CONTROL_OR_STATUS, CONFIG, p_now and t_now are
        // declared first, in the same order as the STATUS_AND_NOW group. Reordering the enum would
        // pick the wrong values.
        int[] out = GetStatusAndNow();
        return new int[]{
                out[PressureTemperaturePortDefinition.p_now.ordinal()],
                out[PressureTemperaturePortDefinition.t_now.ordinal()]
        };
    }

    public String StringOfPressure(int pressure) {
        double realPressure = pressure * pressureFactor;
        // String.format uses the default locale, so the decimal separator can differ. With a
        // point, 1013 prints as "101.3kPa".
        return String.format("%.1f", realPressure) + "kPa";
    }

    public String StringOfTemperature(int temp) {
        double realTemp = temp * tempFactor;
        return String.format("%.1f", realTemp) + "C";
    }

    /**
     * Returns whether the given status bit is set in statusBits
     * @param statusBits the set of status bits for this module
     * @return true if the bit is set
     */
    private boolean GetBitForPressureAndTemp(PressureAndTemperatureStatusBits type, int statusBits) {

        return AMPSAccessForWinch.getMaskedValue(statusBits, type.bitMask, type.bitNum) == 1;
    }

    /**
     * Return formatted string of all the faults
     * @param statusBits the set of status bits for this module
     */
    private String StringOfFaults(int statusBits){
        // A healthy reading gives only "SampleValid (true)". Any fault, or an invalid sample,
        // lists all three flags.
        String out = "";
        // Set of Fault bits to look for
        boolean samplingFault   = GetBitForPressureAndTemp(PressureAndTemperatureStatusBits.SamplingFault, statusBits);
        boolean ptSensorFault   = GetBitForPressureAndTemp(PressureAndTemperatureStatusBits.PTSensorFault, statusBits);
        boolean sampleValid = GetBitForPressureAndTemp(PressureAndTemperatureStatusBits.SampleValid, statusBits);

        // Only include all the fault info if a fault is set or the sample is not valid.
        if(!samplingFault && !ptSensorFault && sampleValid){
            if(sampleValid) {
                out += "SampleValid (" + sampleValid + ")";
            }
        } else {
            out += "SampleFault (" + samplingFault + ")"
                    + " PTSensorFault (" + ptSensorFault + ")"
                    + " SampleValid (" + sampleValid + ")";
        }
        return out;
    }

    public String StringOfStatusAndNow(
            int[] statusAndNowArray,
            boolean verbose){

        StringBuilder sb = new StringBuilder();

        // Malformed input yields a warning string instead of an exception. A null array still
        // throws NullPointerException.
        if(statusAndNowArray.length == 0){
            return "Warn: Pressure and Temperature STATUS_AND_NOW empty";
        }

        if(statusAndNowArray.length != 4){
            return "Warn: STATUS_AND_NOW returned " + statusAndNowArray.length
                    + " values and there should be four values";
        }

        // Show all status bits is verbose
        if(verbose){
            // Index 0 is the status word, 1 the config, 2 the pressure and 3 the temperature,
            // matching the STATUS_AND_NOW group.
            sb.append(StringOfStatusBits(statusAndNowArray[0]))
                    .append(System.lineSeparator());
        }

        // Summary of the fault bits
        sb.append(StringOfFaults(statusAndNowArray[0]));

        sb
                .append(System.lineSeparator())
                .append(StringOfConfigBits(statusAndNowArray[1]));

        sb
                .append(System.lineSeparator())
                .append("PressNow: (" + StringOfPressure(statusAndNowArray[2]) + ")");
        sb.append(System.lineSeparator())
                .append("TempNow: (" + StringOfTemperature(statusAndNowArray[3]) + ")");

        return sb.toString();
    }

    /**
     * There is no length check here: the array needs at least four elements or indexing throws.
     * The location argument is printed, not the location field, and the config word is not shown.
     */
    public String StringOfStatusAndNowSimple(
            int[] statusAndNowArray,
            String location
            ){

        StringBuilder sb = new StringBuilder();

        sb.append(location)
                .append(":");

        // Summary of the fault bits
        sb.append(StringOfFaults(statusAndNowArray[0]));

        sb.append(" PressNow: (" + StringOfPressure(statusAndNowArray[2]) + ")");
        sb.append(" TempNow: (" + StringOfTemperature(statusAndNowArray[3]) + ")");
        return sb.toString();
    }

    @Override
    public String GetAllInfo() throws WinchException {
        int[] statusBits = GetStatusAndNow();
        return StringOfStatusAndNow(statusBits, false);
    }

    @Override
    public int TogglePower(boolean powerState) throws WinchException {
        // Sampling is switched through the write-only status field using the SamplingOn bit. The
        // fault bits passed are SamplingFault and PTSensorFault.
        return TogglePower(
                powerState,
                PressureTemperaturePortDefinition.CONTROL_OR_STATUS.fieldIndex,
                PressureAndTemperatureStatusBits.SamplingOn.bitNum,
                false,
                0, 10,
                PressureAndTemperatureStatusBits.GetFaultBitsArray()
        );
    }

    /**
     * Bounds of a signed 16-bit half-word, used to check each scaled offset before packing.
     */
    static final int MAX_VALUE_16bit = Short.MAX_VALUE;
    static final int MIN_VALUE_16bit = Short.MIN_VALUE;

    public int writeOffsetPT(double offset_P_kPa, double offset_T_C) throws WinchException {
        // first convert to integers with steps of P = 0.1kPa T = 0.1C
        // It will be passed to a single integer in the form:
        // |---------------|---------------||---------------|---------------|
        // |     bits 31:16, 16 bit word   ||     bits 15:0, 16 bit word    |
        // |             offset T          ||           offset P            |

        // int_offset_P & int_offset_T are integers of 16 bits

        int int_offset_P = (int) Math.round(offset_P_kPa / pressureFactor);
        int int_offset_T = (int) Math.round(offset_T_C / tempFactor);

        //check if the values fit the short bits space
        if (int_offset_P < MIN_VALUE_16bit || int_offset_P > MAX_VALUE_16bit) {
            // Reached when the pressure offset rounds outside -3276.8 to 3276.7 kPa.
            throw new WinchException(WinchException.Subtype.INTERNAL_BAD_PARAMETER, "Invalid offset_P_kPa: "+offset_P_kPa);
        }
        if (int_offset_T < MIN_VALUE_16bit || int_offset_T > MAX_VALUE_16bit) {
            // Same bound for temperature: -3276.8 to 3276.7 C.
            throw new WinchException(WinchException.Subtype.INTERNAL_BAD_PARAMETER, "Invalid offset_T_C: "+offset_T_C);
        }
        //offset is a single field, 32 bits
        //value = 0xZZZZ YYYY
        //where T is ZZZZ and pressure is YYYY
        int value = ((int_offset_T & 0xFFFF) << 16) | (int_offset_P & 0xFFFF);

        // Example: 1.5 kPa and -0.3 C round to 15 and -3. -3 & 0xFFFF is 0xFFFD, so 0xFFFD000F is
        // written. Masking each half first stops a negative pressure from filling the temperature
        // half with sign bits.
        int output = ampsAccess.writeIntField(
            address,
            PressureTemperaturePortDefinition.fixed_offset.fieldIndex, value);
        // The write returns the value read back, and any difference is treated as a failed write.
        if (output != value) {
            throw new WinchException(WinchException.Subtype.READBACK_ERROR, "Value given was "+value+" but read back different number "+ output);
        }
        return output;
    }

    public double[] readOffsetPT() throws WinchException {
        //read offset
        int value[] = ampsAccess.readGroupField(
            address,
            PressureTemperaturePortDefinition.fixed_offset.fieldIndex, 1);
        //see writeOffsetPT for how data is encoded
        int offset_P_int = (short)(value[0] & 0x0000FFFF);
        // Example: 0xFFFD000F decodes to 15 and -3, giving 1.5 kPa and about -0.3 C. The results
        // carry double rounding, so compare them with a tolerance.
        int offset_T_int = (short)((value[0] & 0xFFFF0000)>>16);
        //cast to short to sign-extend the 16 bit values
        double offset_P = offset_P_int*pressureFactor;
        double offset_T = offset_T_int*tempFactor;
        return new double[] {offset_P, offset_T};
    }

    /**
     * Reads two consecutive fields from p_now, relying on t_now being at the next index (3).
     */
    public double[] readPT() throws WinchException {
        //read pressure and temperature now
        int value[] = ampsAccess.readGroupField(
            address,
            PressureTemperaturePortDefinition.p_now.fieldIndex, 2);

        // Raw values are scaled as full ints with no 16-bit sign cast, so 1013 becomes about 101.3
        // kPa.
        double P = value[0]*pressureFactor;
        double T = value[1]*tempFactor;
        return new double[] {P, T};
    }

    /**
     * Each location pairs a device with the port that serves it. The sinker has three ports, the
     * winch only the internal one.
     */
    public enum PressAndTempLocation {

        PDCWinchInternal(
                AMPSPorts.WinchAmpsPorts.PressureAndTemperatureInternal,
                AMPSPorts.WinchDeviceIndentifiers.PDCWinch),

        PDCSinkerInternal(
                AMPSPorts.WinchAmpsPorts.PressureAndTemperatureInternal,
                AMPSPorts.WinchDeviceIndentifiers.PDCSinker),

        PDCSinkerExternal(
                AMPSPorts.WinchAmpsPorts.PressureAndTemperatureExternal,
                AMPSPorts.WinchDeviceIndentifiers.PDCSinker),

        PDCSinkerHighSensitivity(
                AMPSPorts.WinchAmpsPorts.PressureAndTemperatureHighSensitivity,
                AMPSPorts.WinchDeviceIndentifiers.PDCSinker);



        public final AMPSPorts.WinchDeviceIndentifiers module;
        public AMPSPorts.WinchAmpsPorts port;

        PressAndTempLocation(
                AMPSPorts.WinchAmpsPorts confByte,
                AMPSPorts.WinchDeviceIndentifiers device) {
            port = confByte;
            module = device;
        }
        @Override public String toString() {
            return (module.name() + " " + port.toString());
        }
    }
    
    public enum PressAndTempType {
        Internal(        0),

        HighSensitivity( 1),

        External(        2),

        UNDEFINED(       3);

        public final int type;

        PressAndTempType(int type) { this.type = type; }

        /**
         * Returns UNDEFINED for any unmatched value and never returns null. An input of 3 also
         * matches UNDEFINED's own code.
         */
        public static PressAndTempType fromInt(int i) {
            for(PressAndTempType it : PressAndTempType.values()) {
                if(it.type == i){
                    return it;
                }
            }
            return PressAndTempType.UNDEFINED;
        }

        @Override
        public String toString() {
            return name() + " (" + type + ")";
        }

    }


}
