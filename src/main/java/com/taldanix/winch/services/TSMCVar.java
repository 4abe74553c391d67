/*
 * Maps controller variable codes 2 to 21 to named constants, each marked readable and/or
 * writeable, and looks them up again by code.
 */
package com.taldanix.winch.services;

public enum TSMCVar {
    TURN_CMD_LSB(2, false, true),
    TURN_CMD_MSB(3, false, true),
    REELIN_TORQUE(4, true, true),
    PAY_OUT_SPEED(5, true, true),
    SEGMENT_LEN(6, true, true),
    I_S_WAIT(7, true, true),
    STOP_DEPTH(8, true, true),
    USE_LINE_LEN(9, true, true),
    MIN_WKG_DEPTH(10, true, true),
    MAX_WKG_DEPTH(11, true, true),
    TURS_PER_LAYER(12, true, true),
    MAX_LAYERS(13, true, true),
    MD_RATIO_NUM(14, true, true),
    MD_RATIO_DEN(15, true, true),
    PC_MOTOR_POS(16, true, true),
    PC_DRUM_POS(17, true, true),
    MOTOR_POS(18, true, false),
    DRUM_POS(19, true, false),
    MC_TEMP(20, true, false),
    MC_VOLT(21, true, false);


    public final int code;
    public final boolean writeable;
    public final boolean readable;


    /**
     * Arguments run code, readable, writeable, so the two turn-command words are write-only and
     * MOTOR_POS through MC_VOLT are read-only.
     */
    TSMCVar(int code, boolean readable, boolean writeable) {
        this.code = code;
        this.readable = readable;
        this.writeable = writeable;
    }

    /**
     * Linear scan that returns null for codes with no constant, such as 0, 1 or 22.
     */
    static public TSMCVar fromCode(int code) {
        for (TSMCVar tsmcVar : TSMCVar.values()) {
            if (tsmcVar.code == code) return tsmcVar;
        }
        return null;

    }
}
