/*
 * Names each register field of the winch controller port with its index, whether it can be read or
 * written, whether it is a config field and, for some, a numeric range. The two group constants
 * use the varargs constructor: they take the index of their first member and are always read-only,
 * non-config and without a range, whatever their members are. fromIndex scans the constants in
 * declaration order, so a single field declared earlier is found before any group that shares its
 * index. describe and format build text for logs and messages.
 */
package com.taldanix.winch.services;

/**
 * The register fields of the winch controller port (0x600C0001), by index. STATUS_SET and
 * FULL_STATUS_MANUALLY_DEFINED are groups: consecutive fields read in one dump, from the index of
 * their first member.
 */
public enum WinchPortField
{
    /**
     * Index 0 is shared with both groups, but fromIndex(0) returns this constant because it is
     * declared first.
     */
    CONTROL_OR_STATUS  ( 0, RWState.RW, false),
    CONFIG             ( 1, RWState.RW, true),
    MC_STATUS          ( 2, RWState.RO, false),
    TSMC_HW_BITS       ( 3, RWState.RO, false),
    MC_TEMP            ( 4, RWState.RO, false),
    MC_VOLTAGE         ( 5, RWState.RO, false),
    MOTOR_POS          ( 6, RWState.RO, false),
    DRUM_POS           ( 7, RWState.RO, false),
    PDC_DRUM_POS       ( 8, RWState.RO, false),
    WINCH_MODEL        ( 9, RWState.RW, true),
    /**
     * The five-argument form sets the range. The int bounds are boxed to Integer and stored as
     * Number.
     */
    CABLE_DIA          (10, RWState.RW, true, 1, 10000),
    MD_RATIO_NUM       (11, RWState.RW, true, 1, 32767),
    MD_RATIO_DEN       (12, RWState.RW, true, 1, 32767),
    REEL_DIA           (13, RWState.RW, true, 1, 10000),
    STOP_LENGTH        (14, RWState.RW, true, 1, 80),
    TURNS_PER_LAYER    (15, RWState.RW, true, 1, 4080),
    REELIN_TORQUE      (16, RWState.RW, true, 0, 30000),
    /**
     * Fields written without bounds get null for both minValue and maxValue.
     */
    RESERVE_LENGTH     (17, RWState.RW, true),
    USE_LINE_LENGTH    (18, RWState.RW, true),
    MIN_WORKING_LENGTH (19, RWState.RW, true),
    MAX_WORKING_LENGTH (20, RWState.RW, true),
    SEGMENT_LEN        (21, RWState.RW, true),
    I_S_WAIT           (22, RWState.RW, true, 0, 65535),
    PAY_OUT_SPEED      (23, RWState.RW, true),
    /**
     * TS_ID is the only field that is read-only but still marked as config.
     */
    TS_ID              (24, RWState.RO, true),
    TURN_CMD           (25, RWState.RW, false),
    /**
     * INTERLOCK, at index 26, is write-only and belongs to neither group.
     */
    INTERLOCK          (26, RWState.WO, false),

    /**
     * STATUS_SET holds the nine fields at indices 0 to 8, so its index is 0.
     */
    STATUS_SET(CONTROL_OR_STATUS, CONFIG, MC_STATUS, TSMC_HW_BITS, MC_TEMP, MC_VOLTAGE, MOTOR_POS, DRUM_POS,
            PDC_DRUM_POS),
    /**
     * This group covers indices 0 to 24, which is 25 fields. It leaves out TURN_CMD and INTERLOCK.
     */
    FULL_STATUS_MANUALLY_DEFINED(CONTROL_OR_STATUS, CONFIG, MC_STATUS, TSMC_HW_BITS, MC_TEMP, MC_VOLTAGE,
            MOTOR_POS, DRUM_POS, PDC_DRUM_POS, WINCH_MODEL, CABLE_DIA, MD_RATIO_NUM, MD_RATIO_DEN, REEL_DIA,
            STOP_LENGTH, TURNS_PER_LAYER, REELIN_TORQUE, RESERVE_LENGTH, USE_LINE_LENGTH, MIN_WORKING_LENGTH,
            MAX_WORKING_LENGTH, SEGMENT_LEN, I_S_WAIT, PAY_OUT_SPEED, TS_ID),
    /**
     * The semicolon ends the constant list so that the nested type, the fields and the
     * constructors can follow.
     */
    ;

    public enum RWState
    {
        RO(true, false),
        RW(true, true),
        WO(false, true);

        public final boolean readable;
        public final boolean writeable;

        RWState(boolean readable, boolean writeable)
        {
            this.readable = readable;
            this.writeable = writeable;
        }
    }

    public final int index;
    public final RWState rwState;
    public final boolean isConfig;
    /**
     * Empty for a single field; for a group, the fields in register order from index on.
     */
    public final WinchPortField[] group;
    /**
     * The register's range, or null where none is known.
     */
    public final Number minValue, maxValue;

    WinchPortField(int index, RWState rwState, boolean isConfig)
    {
        this(index, rwState, isConfig, null, null);
    }

    WinchPortField(int index, RWState rwState, boolean isConfig, Number minValue, Number maxValue)
    {
        this.index = index;
        this.rwState = rwState;
        this.isConfig = isConfig;
        // Single fields get a zero-length array, never null, so group.length > 0 is how the rest
        // of the code tells a group apart.
        this.group = new WinchPortField[0];
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * The varargs list must not be empty: group[0] is read here to take the group's index.
     */
    WinchPortField(WinchPortField... group)
    {
        this.index = group[0].index;
        // A group is fixed as RO with no range, even though most of its members are RW.
        this.rwState = RWState.RO;
        this.isConfig = false;
        this.group = group;
        this.minValue = null;
        this.maxValue = null;
    }

    /**
     * The first field declared with that index (a single field before the groups that start
     * there), or null.
     */
    public static WinchPortField fromIndex(int index)
    {
        // values() returns a new array on every call, and this is a linear scan. For example,
        // fromIndex(0x0D) passes indices 0 to 12 and returns REEL_DIA.
        for (WinchPortField f : values())
        {
            if (f.index == index)
            {
                return f;
            }
        }
        // Gives null for any index that no constant has, such as 27, 99 or any negative number.
        return null;
    }

    public static String describe(int index)
    {
        WinchPortField f = fromIndex(index);
        // An unknown index is shown in decimal and hex, so describe(99) gives "unknown field 99
        // (0x63)".
        return f != null ? f.describe() : "unknown field " + index + " (0x" + Integer.toHexString(index) + ")";
    }

    public String describe()
    {
        // Integer.toHexString writes lowercase hex with no padding. For example, REEL_DIA gives
        // "REEL_DIA(index=0xd, RW, config)".
        StringBuilder sb = new StringBuilder(name()).append("(index=0x").append(Integer.toHexString(index))
                .append(", ").append(rwState);
        if (isConfig)
        {
            sb.append(", config");
        }
        // Only groups add a count, so STATUS_SET gives "STATUS_SET(index=0x0, RO, 9 fields)".
        if (group.length > 0)
        {
            sb.append(", ").append(group.length).append(" fields");
        }
        return sb.append(")").toString();
    }

    /**
     * The value in decimal and hex.
     */
    public String format(int value)
    {
        // A negative value shows as its 32-bit two's complement, so CABLE_DIA.format(-1) gives
        // "CABLE_DIA=-1 (0xffffffff)".
        return name() + "=" + value + " (0x" + Integer.toHexString(value) + ")";
    }
}
