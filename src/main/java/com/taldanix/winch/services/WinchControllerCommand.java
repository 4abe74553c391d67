package com.taldanix.winch.services;

/**
 * Maps winch controller commands to the corresponding GEO enum names.
 * <p>
 * Selected entries are omitted.
 * <p>
 * Provides for mappings from GEO values to Java Enum values.
 */

public enum WinchControllerCommand
{
	/**
	 * NOP is the only entry with needsInterlock false.
	 */
	NOP                                (   0, false),
	DETECT                             (   1, true), // see if the winch is powered up and alive
	GET_TSMC_VERSION                   (   2, true), // For development, get TSMC firmware version
	LOAD_CODE_ONTO_TSMC_FROM_PDC       (   3, true), // For development, load TSMC firmware from PDC
	READ_TSMC_CODE_FROM_PDC_DEBUG      (   4, true), // For development, load  TSMC firmware from PDC and then compare with TSMC firmware
	RESET_TSMC_FAULT                   (   5, true), // Execute a fault reset sequence to get the winch out of a latched fault state
	CLEAR_TSMC_MOTION_STATUS           (   7, true), // Clear MJOTION_STATUS_BIT_MOVE_WITHIN_TARGET_POSITION_WINDOW, etc
	BRAKE_HOLD                         (   8, true), // Tell the TSMC to do TSMC_COMMAND_MOTION_PRODUCE_TORQUE_HOLD_BRAKE on the motor
	BRAKE_RELEASE                      (   9, true), // Tell the TSMC to do TSMC_COMMAND_MOTION_PRODUCE_TORQUE_RELEASE_BRAKE on the motor
	/**
	 * Codes follow the controller's numbering and have gaps (6, 10, 11, 15 and others), so
	 * ordinal() is not the code.
	 */
	SET_HOME                           (  12, true),
	READ_ADJUSTED_MOTOR_POSITION       (  13, true),
	READ_RAW_MOTOR_POSITION            (  14, true),
	/**
	 * Its subfunction goes in bits 12..16 of WinchControlBits, written by setMoveCommand.
	 */
	MOVE_COMMAND                       (  16, true), // Reference command index.  Command subfunction number in bits[16..12]
	SEND_TSMC_COMMAND_SEQUENCE         (  23, true), // Tell the TSMC to execute the command sequence in the array commandList.[]
	SET_DRUM_AND_MOTOR_POSITIONS       (  24, true),
	READ_TSMC_VARIABLE                 (  28, true), // Read one of the variables located in the TSMC processor (see refman)
	WRITE_TSMC_VARIABLE                (  29, true), // Write one of the variables located in the TSMC processor (see refman)
    UPDATE_TSMC_VARIABLES              (  30, true), // Tell the TSMC to update all of the variables located in the TSMC processor (see refman)
	/**
	 * Every code must stay in 0..31 to fit the 5-bit command field in WinchControlBits.
	 */
	POWER_ON_TSMC                      (  31, true), // Power on TSMC boards and activate all of the processors, and develop initial status.
	;
	//---------------------------------------------------------------------------
	// local fields
	
	public final int code;
	public final boolean needsInterlock;
	
	//---------------------------------------------------------------------------
	// initialization
	
	private WinchControllerCommand(int code, boolean needsInterlock)
	{
		this.code = code;
		this.needsInterlock = needsInterlock;
	}
	
	//---------------------------------------------------------------------------
	// public API

	public static WinchControllerCommand fromCode(int code)
	{
		// Linear search. Returns null, never throws, for codes with no entry.
		WinchControllerCommand result = null;
		for (WinchControllerCommand cmd : WinchControllerCommand.values())
			if (cmd.code == code)
			{
				result = cmd;
				break;
			}
		return result;
	}
	
}
