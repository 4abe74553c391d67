/*
 * Shared base for AMPS port classes. It holds a resolved port address and the access object, and
 * builds reads, writes and status text on them. Subclasses supply their status bit enum through
 * the constructor, which StringOfStatusBits walks. They also implement config decoding, a full
 * dump and a power toggle. TogglePower writes a power value, then polls the same word until the
 * power bit matches with no fault bits set, sleeping between attempts. If that does not happen, it
 * throws with a decoded status.
 */
package com.taldanix.winch.amps;

import com.taldanix.regulus.services.Service;
import com.taldanix.winch.services.WinchException;

/**
 * For AMPS Devices and their Ports.
 * Non-typed (non-Enum) functions will work in all derived classes. This class has default objects that can be used for a winch.
 */
public abstract class WinchPortAbstract
{

    /**
     * Read/write access of a port field.
     */
    public static enum RWState
    {
        /**
         * Each constant gives the read and write flags for a field.
         */
        RO(true, false),
        RW(true, true),
        WO(false, true);

        public final boolean readable;
        public final boolean writeable;

        private RWState(boolean readable, boolean writeable)
        {
            this.readable = readable;
            this.writeable = writeable;
        }

    }//enum RWState

    //default values for each port. Not all ports will have the same attributes create those new port definitions in the derived class.
    public static enum DefaultFields
    {
        /**
         * Word 0 and word 1 are the indexes used by ReadStatus, ReadConfig and the
         * Enable/DisableControl writers.
         */
        CONTROL_OR_STATUS(0, RWState.WO, false),
        CONFIG(1, RWState.RW, true);

        public final int fieldIndex;
        public final RWState rwState;
        public final boolean isConfig;
        public final int numFieldsToRead;

        private DefaultFields(int index, RWState rwState, boolean isConfig)
        {
            this.fieldIndex = index;
            this.rwState = rwState;
            this.isConfig = isConfig;
            this.numFieldsToRead = 1;
        }

    }//enumDefaultFields
    
    /**
     * Subclass status enums implement this, so one loop can print any port's bits by mask and bit
     * number.
     */
    public interface FieldDefaults
    {
        int GetBitMask();
        int GetBitNum();
    }
    
    /**
     * This is the default pause between polls in TogglePower, used when a subclass does not pass
     * its own time.
     */
    public final static long ampsDefaultSleepTime_ms = 1000;
    
    protected final AMPSPorts.WinchDeviceIndentifiers module;
    public final AMPSPorts.WinchAmpsPorts port;
    public final AMPSAccessForWinch.Address address;
    protected final long togglePowerSleepTime_ms;

    protected final AMPSAccessForWinch ampsAccess;
    protected final FieldDefaults[] statusEnumValues;
    
    public WinchPortAbstract(AMPSAccessForWinch ampsAccess, AMPSPorts.WinchDeviceIndentifiers module, AMPSPorts.WinchAmpsPorts port,
            FieldDefaults[] statusEnumValues)
            throws WinchException
    {
        this(ampsAccess, module, port, statusEnumValues, ampsDefaultSleepTime_ms);
    }
    
    public WinchPortAbstract(AMPSAccessForWinch ampsAccess, AMPSPorts.WinchDeviceIndentifiers module, AMPSPorts.WinchAmpsPorts port,
            FieldDefaults[] statusEnumValues, long sleepTime)
            throws WinchException
    {
        // The address is resolved before any field is set, so a WinchException from GetAddress
        // stops construction.
        this.address = ampsAccess.GetAddress(module, port);
        this.ampsAccess = ampsAccess;
        this.port = port;
        this.statusEnumValues = statusEnumValues;
        this.togglePowerSleepTime_ms = sleepTime;
        this.module = module;
    }
    
    public int[] ReadPortField(int fieldIndex, int numFieldsToRead)
            throws WinchException
    {
        // This returns numFieldsToRead words, starting at fieldIndex, from this port's address.
        return this.ampsAccess.portDumpNCData(this.address, fieldIndex, numFieldsToRead);
    }

    //pass nonzero control word
    public int EnableControl() throws WinchException
    {
        // This writes 1 to word 0. The int overloads below write any given value to the same word,
        // so EnableControl(v) and DisableControl(v) behave the same way.
        return this.ampsAccess.writeIntField(this.address, DefaultFields.CONTROL_OR_STATUS.fieldIndex, 1);
    }

    public int EnableControl(int value) throws WinchException
    {
        return this.ampsAccess.writeIntField(this.address, DefaultFields.CONTROL_OR_STATUS.fieldIndex, value);
    }

    public int DisableControl() throws WinchException
    {
        return this.ampsAccess.writeIntField(this.address, DefaultFields.CONTROL_OR_STATUS.fieldIndex, 0);
    }

    public int DisableControl(int value) throws WinchException
    {
        return this.ampsAccess.writeIntField(this.address, DefaultFields.CONTROL_OR_STATUS.fieldIndex, value);
    }

    public String GetModuleName()
    {
        return AMPSPorts.WinchDeviceIndentifiers.StringFromInt(this.address.moduleAddress);
    }

    /**
     *
     * @return the status word of this port
     * @throws WinchException
     */
    public int ReadStatus() throws WinchException
    {
        // This reads exactly one word, 0. An empty result throws NO_POLLING_DATA, and more than
        // one word throws READBACK_ERROR, naming the length and the first word.
        int[] output = this.ReadPortField(DefaultFields.CONTROL_OR_STATUS.fieldIndex, DefaultFields.CONTROL_OR_STATUS.numFieldsToRead);
        
        if (output.length == 1)
            return output[0];
        else if (output.length == 0)
            throw new WinchException(WinchException.Subtype.NO_POLLING_DATA,
                    "Pressure and Temperature couldn't get status from the PDC" + this.GetModuleName() + ": output was empty");

        throw new WinchException(WinchException.Subtype.READBACK_ERROR,
                "Pressure and Temperature couldn't get status from the PDC" + this.GetModuleName()
                + ": output had a length greater than one (length of " + output.length + "). Output from port zero is: " + output[0]);
    }

    public int ReadConfig() throws WinchException
    {
        // This uses the same one-word rules as ReadStatus, applied to word 1.
        int[] output = this.ReadPortField(DefaultFields.CONFIG.fieldIndex, DefaultFields.CONFIG.numFieldsToRead);
        
        if (output.length == 1)
            return output[0];
        else if (output.length == 0)
            throw new WinchException(WinchException.Subtype.NO_POLLING_DATA,
                    "Pressure and Temperature couldn't get status from the PDC" + this.GetModuleName() + ": output was empty");

        throw new WinchException(WinchException.Subtype.READBACK_ERROR,
                "Pressure and Temperature couldn't get status from the PDC" + this.GetModuleName()
                + ": output had a length greater than one (length of " + output.length + "). Output from port zero is: " + output[0]);
    }

    public String StringOfStatusBits(int statusBits)
    {
        StringBuilder sb = new StringBuilder();
        // The word is printed as unsigned hex, so a set bit 31 shows as eight digits instead of a
        // minus sign.
        sb.append("Hex = " + "0x" + Integer.toUnsignedString(statusBits, 16) + " ");
        for (FieldDefaults bit : statusEnumValues)
        {
            // This prints each status constant's name with its bit value, extracted by mask and
            // shifted down by its bit number.
            sb.append(bit.toString() + " = " + AMPSAccessForWinch.getMaskedValue(statusBits, bit.GetBitMask(), bit.GetBitNum()) + " ");
        }
        
        return sb.toString();

    }

    /**
     * Subclasses decide how the config word is shown.
     */
    public abstract String StringOfConfigBits(int ConfigBits);
    
    public abstract String GetAllInfo() throws WinchException;
    
    public abstract int TogglePower(boolean powerState) throws WinchException;


    /**
     * This is the short form: no wait bit, 10 attempts and no fault bits, so only the power bit
     * decides success.
     */
    public int TogglePower(boolean powerState, int fieldIndex, int statusPowerBitNum)
            throws WinchException
    {
         return TogglePower(powerState, fieldIndex, statusPowerBitNum, false, 0, 10);
    }
    
    /**
     * This returns true as soon as any listed bit is set. An empty list never reports a fault.
     */
    private boolean TestForFaults(int status, int ... statusFaultBitNumbers)
    {
        for (int i = 0; i < statusFaultBitNumbers.length; ++i)
            if (AMPSAccessForWinch.testBit(statusFaultBitNumbers[i], status))
                return true;
        return false;
        
    }

    /**
     * This superclass version of TogglePower() is meant to be used for all
     * devices that denote power as a bit in their status word.
     *
     * @param timeout Use enough time so that wait checks to the status word
     * can reasonably respond that the unit was unable to change state.
     */
    public int TogglePower(boolean powerState, int fieldIndex, int statusPowerBitNum, 
            boolean waitBitAvailable, int waitBit, int timeout, int ... statusFaultBitNums)
            throws WinchException
    {
        
        // This writes 1 or 0 to the given word before polling. The same word is then read back and
        // tested for the power bit.
        this.ampsAccess.writeIntField(this.address, fieldIndex, (powerState ? 1 : 0));

        // This ensures at least one read and check happens even when the timeout is zero or
        // negative.
        if (timeout <= 0)
            timeout = 1;

        int[] status = new int[]{0};
        
        for (; timeout > 0; timeout--)
        {
            // Each attempt reads one word at fieldIndex and keeps it for the error text.
            status = this.ampsAccess.readGroupField(this.address, fieldIndex, 1);

            // A set wait bit postpones checking, but only while a wait bit is in use and more
            // attempts remain. On the last attempt, the check always runs.
            if (timeout <= 1 || !waitBitAvailable || !AMPSAccessForWinch.testBit(waitBit, status[0]))
            {
            //check for errors
                if (AMPSAccessForWinch.testBit(statusPowerBitNum, status[0]) == powerState && !TestForFaults(status[0], statusFaultBitNums))
                    return status[0];
                // On the last attempt, a failed check stops the loop, so the final sleep is
                // skipped. With a timeout of 10, that means ten reads and at most nine sleeps.
                if (timeout == 1 && (AMPSAccessForWinch.testBit(statusPowerBitNum, status[0]) != powerState || TestForFaults(status[0], statusFaultBitNums)))
                    break;
                        
            }
            // With the default sleep time, each pause is 1000 ms.
            Service.sleep(this.togglePowerSleepTime_ms);
        }

        // something is wrong with the board if we've reached here.
        StringBuilder sb = new StringBuilder("Unable to toggle power " + (powerState ? "ON" : "OFF") + " for "
                + this.address.toString() + " after waiting " + timeout + " seconds. Status: " + this.StringOfStatusBits(status[0])
                + "\nTestPowerBit(" + statusPowerBitNum + "): " + AMPSAccessForWinch.testBit(statusPowerBitNum, status[0]) + ".");
        // This adds to the message only the fault bits that are set in the last word read.
        for (int i = 0; i < statusFaultBitNums.length; ++i)
        {
            if (AMPSAccessForWinch.testBit(statusFaultBitNums[i], status[0]))
                sb.append("TestFaultBit(" + statusFaultBitNums[i] + "): "
                        + AMPSAccessForWinch.testBit(statusFaultBitNums[i], status[0]));
        }


        // Every attempt failed, so the caller gets a READBACK_ERROR with the decoded status.
        throw new WinchException(WinchException.Subtype.READBACK_ERROR, sb.toString());

    }

    public Service getParentService()
    {
        return this.ampsAccess.getParentService();
    }
    
}// class WinchPortAbstract
