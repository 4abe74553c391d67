/*
 * An immutable view of a 32-bit control word: bit 0 is power, bit 1 is abort, bits 4..8 hold a
 * WinchControllerCommand code and bits 12..16 hold a command index. Each setter returns a new
 * object in which one field of the int is replaced, so the original stays untouched and calls can
 * be chained.
 */
package com.taldanix.winch.services;

/**
 * Represents the WinchControlBits structure from the Winch GEO.
 * This is an opaque object used only to send a command to a remote PDC
 * that does the actual work.
 */

public class WinchControlBits
{
	//-----------------------------------------------------------
	// static constants
	
	private static final int powerMask = 0x01;
	private static final int abortMask = 0x02;
	
	private static final int winchControllerCommandMask  = 0x01f0; // See enum for values
	private static final int winchControllerCommandShift = 4;

	private static final int  commandIndexMask  = 0x001f000; // See enum for values
	private static final int  commandIndexShift = 12;
	
	private static final int lowVoltageOverrideMask  = 0x80000000;
	private static final int lowVoltageOverrideShift = 31;
	
	//-----------------------------------------------------------
	// local fields
	
	private final int bits;

	//-----------------------------------------------------------
	// Initialization
	
	public WinchControlBits()         { this(0); }
	public WinchControlBits(int bits) { this.bits = bits; }
	
	//-----------------------------------------------------------
	// Fields
	
	public int getBits() { return bits; }
	
	
	public boolean getPower() { return (bits & powerMask) != 0; }
	public WinchControlBits setPower(boolean on) { return new WinchControlBits(on ? bits | powerMask : bits & (~powerMask)); }
	
	public boolean getAbort() { return (bits & abortMask) != 0; }
	public WinchControlBits setAbort(boolean abort) { return new WinchControlBits(abort ? bits | abortMask : bits & (~abortMask)); }

	public WinchControllerCommand getWinchControllerCommand()
	{
		// A code with no matching enum constant, such as 6, yields null, and toString then leaves
		// the command out.
		int code = (bits & winchControllerCommandMask) >> winchControllerCommandShift;
		return WinchControllerCommand.fromCode(code);
	}
	
	public WinchControlBits setWinchControllerCommand(WinchControllerCommand cmd)
	{
		// The old command bits are cleared first so the codes do not merge. For example,
		// MOVE_COMMAND's code 16 becomes 0x100.
		return new WinchControlBits((bits & (~winchControllerCommandMask)) | (cmd.code << winchControllerCommandShift));
	}
	
	//------------------------------------------------------------------------------------------
	// Command codes

	public int            getCommandIndex() { return (bits & commandIndexMask) >> commandIndexShift; }
	/**
	 * The shifted index is masked to the field, so only its low five bits survive: an index of 33
	 * is stored as 1.
	 */
	public WinchControlBits setCommandIndex(int index) { return new WinchControlBits((bits & (~commandIndexMask)) | ((index << commandIndexShift) & commandIndexMask)); }
			
	public WinchControlBits setMoveCommand(MoveCommandSubFunction moveType)
	{
		WinchControlBits local = setWinchControllerCommand(WinchControllerCommand.MOVE_COMMAND);
		// Sets both fields at once: the command becomes MOVE_COMMAND and the index holds the move
		// subfunction code. A code of 3 on an empty word gives 0x3100.
		return new WinchControlBits(local.getBits() & (~commandIndexMask) | ((moveType.code << commandIndexShift) & commandIndexMask));
	}
	
	//------------------------------------------------------------------------------------------
	// toString

	@Override
	public String toString()
	{		
		StringBuilder sb = new StringBuilder();
		sb.append("0x").append(Integer.toUnsignedString(bits, 16));
		sb.append(getPower() ? " powerOn" : " powerOff");
		if (getAbort()) sb.append(" abort!");
		WinchControllerCommand cmd = getWinchControllerCommand();
		if (cmd != null) sb.append(" command=").append(cmd);
		return sb.toString();
	}

}
