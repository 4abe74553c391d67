/*
 * Wraps a 16-bit configuration word: bits 0, 1 and 4 to 11 are single flags, and bits 12 to 15
 * hold a periodic update rate. The constructor keeps only the low 16 bits, and no method changes
 * bits afterwards. Every setter goes through setBit or setField, which return this when nothing
 * changes and a new object otherwise, so callers must keep the returned object. Flags are read
 * with testBit, and the rate field is read and written through getField and setField using a mask
 * built by mask.
 */
package com.taldanix.winch.services;

public class WinchConfigBits
{
	
	//------------------------------------------------------------------------------------------
	// The bit numbers in WinchConfigBits as described in the Winch.geo file
	// These are used by the remote GEOs
	
	private static final int inhibitTsmcIsrVarOutputBit         = 0;
	private static final int blinkRedLedBit                     = 1;
	private static final int enableTsmcStatusOutputBit          = 4;
	private static final int enableTsmcGpioOutputStatusBit      = 5;
	private static final int enableTsmcGpioInputStatusBit       = 6;
	private static final int enableTemperatureBit               = 7;
	private static final int enableVoltageBit                   = 8;	
	private static final int enableMotorPosBit                  = 9;
	private static final int enableDrumPosBit                   = 10;
	private static final int useTorqueOnPayOutBit               = 11;
	/**
	 * Bits 12 through 15 form one four-bit field rather than separate flags.
	 */
	private static final int periodicUpdateRateLowBit           = 12;
	private static final int periodicUpdateRateHighBit          = 15;
	
	
	/**
	 * Only the low 16 bits are meaningful; the int constructor strips anything above them, so
	 * 0x12345 is stored as 0x2345.
	 */
	private static final int validMask = 0x0000ffff;
	
	//------------------------------------------------------------------------------------------
	// local fields
	
	private int bits;
	
	//------------------------------------------------------------------------------------------
	// initialization
	
	public  WinchConfigBits() { bits = 0; }

	public  WinchConfigBits(int bits)
	{
		this.bits = bits & validMask;
	}
	//------------------------------------------------------------------------------------------
	// Internal helpers
	
	/**
	 * Test a bit.
	 * 
	 * @param bitNum the number of the bit to test.
	 * @return true if the bit is set, false otherwise (or parameter error)
	 */
	private boolean testBit(int bitNum)
	{
		boolean result;
		// Out-of-range bit numbers read as false. Since bits holds only 16 bits, bits 16 to 31
		// also always read false.
		if ((bitNum < 0) || (bitNum > 31))
			result = false;
		else
			result = (bits & (1 << bitNum)) != 0;
		return result;
	}
	
	/**
	 * Set a bit.  Out of range parameters do nothing and return this object unchanged. 
	 * Otherwise, return a new object.
	 * 
	 * @param bitNum the number of the bit to set or clear.
	 * @return this, or a new object
	 */
	private WinchConfigBits setBit(int bitNum, boolean state)
	{
		int result;
		if ((bitNum < 0) || (bitNum > 31))
			result = bits;
		else
			if (state)
				result = (bits | (1 << bitNum)) & validMask;
			else
				result = bits & (~(1 << bitNum));
		// An unchanged value returns this, and any change yields a new object, so this object is
		// never modified in place.
		return bits == result ? this : new WinchConfigBits(result);
	}

	/**
	 * Shifts the field down to bit 0 and masks it: with bits 0x5000 and field 12..15 the result is
	 * 5.
	 */
	private int getField(int lowBit, int highBit) { return (bits >> lowBit) & mask(lowBit, highBit); }
	
	private WinchConfigBits setField(int lowBit, int highBit, int value)
	{
		// Clears the field, then ORs in value cut to the field width. setField(12, 15, 4) on
		// 0x0001 gives 0x4001, and a value of 20 would keep only its low four bits, which give 4.
		int result = (bits & ~(mask(lowBit, highBit) << lowBit)) | (mask(lowBit, highBit) & value) << lowBit;
		return bits == result ? this : new WinchConfigBits(result);
	}
	
	private static int mask(int lowBit, int highBit)
	{
		// Yields highBit - lowBit + 1 one-bits, so mask(12, 15) is 0xF. An invalid range yields 0,
		// which makes getField read 0 and setField leave bits as they are.
		return ((lowBit > highBit) || (lowBit < 0) || (highBit > 31)) ?
					0 :
					(1 << (highBit - lowBit) + 1) - 1;
	}
	//------------------------------------------------------------------------------------------
	// Public API

	//----------------------------------------
	// getBits, toString
	
	public int getBits() { return bits; }

	//----------------------------------------
	// Bits from lowest to highest
	
	public boolean inhibitTsmcIsrVarOutput() { return testBit(inhibitTsmcIsrVarOutputBit); }
	public WinchConfigBits inhibitTsmcIsrVarOutput(boolean newState) { return setBit(inhibitTsmcIsrVarOutputBit, newState); }

	public boolean blinkRedLed() { return testBit(blinkRedLedBit); }
	public WinchConfigBits blinkRedLed(boolean newState) { return setBit(blinkRedLedBit, newState); }

	public boolean enableTsmcStatusOutput() { return testBit(enableTsmcStatusOutputBit); }
	public WinchConfigBits enableTsmcStatusOutput(boolean newState) { return setBit(enableTsmcStatusOutputBit, newState); }

	public boolean enableTsmcGpioOutputStatus() { return testBit(enableTsmcGpioOutputStatusBit); }
	public WinchConfigBits enableTsmcGpioOutputStatus(boolean newState) { return setBit(enableTsmcGpioOutputStatusBit, newState); }

	public boolean enableTsmcGpioInputStatus() { return testBit(enableTsmcGpioInputStatusBit); }
	public WinchConfigBits enableTsmcGpioInputStatus(boolean newState) { return setBit(enableTsmcGpioInputStatusBit, newState); }
	
	public boolean enableTemperature() { return testBit(enableTemperatureBit); }
	public WinchConfigBits enableTemperature(boolean newState) { return setBit(enableTemperatureBit, newState); }

	public boolean enableVoltage() { return testBit(enableVoltageBit); }
	public WinchConfigBits enableVoltage(boolean newState) { return setBit(enableVoltageBit, newState); }
	
	public boolean enableMotorPos() { return testBit(enableMotorPosBit); }
	public WinchConfigBits enableMotorPos(boolean newState) { return setBit(enableMotorPosBit, newState); }
	
	public boolean enableDrumPos() { return testBit(enableDrumPosBit); }
	public WinchConfigBits enableDrumPos(boolean newState) { return setBit(enableDrumPosBit, newState); }
	
	public boolean useTorqueOnPayOut() { return testBit(useTorqueOnPayOutBit); }
	public WinchConfigBits useTorqueOnPayOut(boolean newState) { return setBit(useTorqueOnPayOutBit, newState); }

	/**
	 * The field stores the rate minus one: a stored 0 means 1 second, and the four-bit maximum of
	 * 15 means 16 seconds.
	 */
	public int      periodicUpdateRateSec() { return 1 + getField(periodicUpdateRateLowBit, periodicUpdateRateHighBit); }
	public WinchConfigBits periodicUpdateRateSec(int newValue)
	{
		int max = mask(periodicUpdateRateLowBit, periodicUpdateRateHighBit);
		// Rates 1 to 16 are accepted. A rate of 5 is stored as 4, which makes bits 12..15 read
		// 0x4000, while 0 or 17 throws IllegalArgumentException.
		int periodicUpdateRateVal = Val.inclusiveBetween(1,  1 + max,  newValue,  "newValue") - 1;
		return setField(periodicUpdateRateLowBit, periodicUpdateRateHighBit, periodicUpdateRateVal);
	}
	
	@Override
	public String toString()
	{
		// Starts with the raw word in upper-case hex, such as 0x4180, followed by the decoded
		// fields; the inhibit flag appears only when it is set.
		StringBuilder sb = new StringBuilder("0x" + Integer.toUnsignedString(bits, 16).toUpperCase());
		if (inhibitTsmcIsrVarOutput()) sb.append(" inhibitTSMCVarOutput!");
		sb.append(" led=").append(blinkRedLed());
		sb.append(" drum=").append(enableDrumPos());
		sb.append(" gpioIn=").append(enableTsmcGpioInputStatus());
		sb.append(" gpioOut=").append(enableTsmcGpioOutputStatus());
		sb.append(" motor=").append(enableMotorPos());
		sb.append(" temp=").append(enableTemperature());
		sb.append(" voltage=").append(enableVoltage());
		sb.append(" updateRate=").append(periodicUpdateRateSec()).append("sec");
		return sb.toString();
	}
}
