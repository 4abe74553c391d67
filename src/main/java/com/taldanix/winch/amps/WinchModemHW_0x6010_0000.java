/*
 * Describes the words of the modem hardware settings port and turns them into readable text. The
 * WinchModemHW constants give field indexes and access, and WinchModemHWStatus names the status
 * bits that the base class prints. The masks and start bits below cut config and AMPS connect
 * words into fields. GetAllInfo dumps words 0 through 2 and passes each one to its decoder.
 * TogglePower reuses the base class's power routine with this port's bits.
 */
package com.taldanix.winch.amps;

import com.taldanix.winch.services.Val;
import com.taldanix.winch.services.WinchException;

/**
 * Field layout and decoding of the modem hardware settings port.
 */
public class WinchModemHW_0x6010_0000 extends WinchPortAbstract
{

    /**
     * These are single-word fields only, so group stays null and numFieldsToRead is 1 for every
     * constant.
     */
    public static enum WinchModemHW
    {
        CONTROL_OR_STATUS(0, WinchPortAbstract.RWState.RW, false),
        CONFIG(1, WinchPortAbstract.RWState.RW, true),
        /**
         * amps_connect, gpio_dir and gpio_set are read-only yet still flagged as config fields.
         */
        amps_connect(2, WinchPortAbstract.RWState.RO, true), gpio_dir(3, WinchPortAbstract.RWState.RO, true),
        gpio_set(4, WinchPortAbstract.RWState.RO, true),
        ;

        public final int fieldIndex;
        public final WinchPortAbstract.RWState rwState;
        public final boolean isConfig;
        public final WinchModemHW[] group;
        public final int numFieldsToRead;

        private WinchModemHW(int index, WinchPortAbstract.RWState rwState, boolean isConfig)
        {
            this.fieldIndex = index;
            this.rwState = rwState;
            this.isConfig = isConfig;
            this.group = null;
            this.numFieldsToRead = 1;
        }

        private WinchModemHW(int index, WinchModemHW[] group)
        {
            this.fieldIndex = index;
            this.rwState = WinchPortAbstract.RWState.RO;
            this.isConfig = false;
            this.group = Val.notNull(group, "group");
            this.numFieldsToRead = group.length;
        }

    }//enum WinchModemHW

    /**
     * Status bits of the hardware port. The constructor passes values() to the base class, which
     * prints all ten of them in StringOfStatusBits.
     */
    public static enum WinchModemHWStatus implements FieldDefaults
    {
        PowerState(0),
        Fault(1),
        FaultLowBit(2),
        FaultHighBit(15),
        EthernetLinkActive(16),
        ModemGPIO2(18),
        ModemGPIO3(19),
        ModemGPIO7(23),
        ModemGPIO9(25),
        ModemGPIO12(28);

        public final int bitNum;
        public final int bitMask;

        private WinchModemHWStatus(int bit)
        {
            this.bitNum = bit;
            this.bitMask = 1 << bit;
        }

        @Override
        public int GetBitMask()
        {
            return this.bitMask;
        }

        @Override
        public int GetBitNum()
        {
            return this.bitNum;
        }

        /**
         * The range starts at Fault (bit 1), not FaultLowBit, and stops before FaultHighBit,
         * giving the 14 bit numbers 1 through 14.
         */
        public static int[] GetFaultBitsArray()
        {
            int lowBit = WinchModemHWStatus.Fault.bitNum;
            int highBit = WinchModemHWStatus.FaultHighBit.bitNum;
            int[] array = new int[highBit - lowBit];
            for (int i = 0; i < array.length; ++i)
                array[i] = i + lowBit;
            return array;
        }

    }//enum WinchModemHWStatus

    // serial mux selection, bits 0-1 of the config word
    public static final int serialMuxTypeMask = AMPSAccessForWinch.fieldMask(0, 1);
    /**
     * The start bit doubles as the shift count when the serial mux value is extracted.
     */
    public static final int serialMuxStartBit = 0;
    public static final int serialMuxEndBit = 1;

    public static final int ledEnabledBit = 31;

    @Override
    public String StringOfConfigBits(int ConfigBits)
    {
        int serialMuxStatus = AMPSAccessForWinch.getMaskedValue(ConfigBits, serialMuxTypeMask, serialMuxStartBit);
        // The word is widened with Integer.toUnsignedLong so that bit 31 is not a sign bit of the
        // input. The LED flag comes back as 0 or 1.
        long ledEnabled = AMPSAccessForWinch.getMaskedValue(Integer.toUnsignedLong(ConfigBits), AMPSAccessForWinch.fieldMask(ledEnabledBit, ledEnabledBit), ledEnabledBit);

        return "SerialMuxStatus (" + serialMuxStatus + ")\tLED Enabled (" + ledEnabled +  ")";
    }

    /**
     * The port number comes from bits 0 through 7, and the slot from bits 8 through 15, shifted
     * down by 8.
     */
    public static final int ampsConnectPort = AMPSAccessForWinch.fieldMask(0, 7);
    public static final int ampsConnectSlot = AMPSAccessForWinch.fieldMask(8, 15);
    public static final int ampsConnectMasterOrSlaveBit = 31;

    public String StringOfAmpsConnect(int ampsConnectBits)
    {
        int port = AMPSAccessForWinch.getMaskedValue(ampsConnectBits, ampsConnectPort, 0);
        int slot = AMPSAccessForWinch.getMaskedValue(ampsConnectBits, ampsConnectSlot, 8);
        // Bit 31 is read from the unsigned long form of the word, as in the config decoding.
        long master = AMPSAccessForWinch.getMaskedValue(Integer.toUnsignedLong(ampsConnectBits),
                AMPSAccessForWinch.fieldMask(ampsConnectMasterOrSlaveBit, ampsConnectMasterOrSlaveBit), ampsConnectMasterOrSlaveBit);
        // A word of 0x80000103 decodes as port 3, slot 1, Master. Any word with bit 31 clear reads
        // as Slave.
        return "AMPS Connect Port " + port + " slot " + slot + " " + (master == 0 ? "Slave" : "Master");

    }

    public WinchModemHW_0x6010_0000(AMPSAccessForWinch ampsAccess, AMPSPorts.WinchDeviceIndentifiers id)
            throws WinchException
    {
        super(ampsAccess, id, AMPSPorts.WinchAmpsPorts.WinchModemHardwareSettings,
                WinchModemHWStatus.values());
    }

    @Override
    public String GetAllInfo() throws WinchException
    {
        StringBuilder sb = new StringBuilder();

        try
        {

            // Only words 0 through 2 are read, so gpio_dir and gpio_set do not appear in this
            // dump.
            int[] out = this.ampsAccess.portDumpNCData(this.address, 0, 3);

            sb.append("WinchModemHW all info:");
            sb.append(" Status: ").append(StringOfStatusBits(out[0]));
            sb.append(" Config: ").append(StringOfConfigBits(out[1]));
            sb.append(" AmpsConnect: ").append(StringOfAmpsConnect(out[2]));
        }
        catch (WinchException ex)
        {
            // Read failures become part of the returned text instead of propagating.
            sb.append(WinchModemHW_0x6010_0000.class.getName() + ": error: couldn't get fields: " + ex.getMessage());
        }
        return sb.toString();
    }

    @Override
    public int TogglePower(boolean powerState) throws WinchException
    {
        // This writes to word 0 and watches power bit 0 over 10 attempts, with no wait bit. Fault
        // bits 1 through 14 must all be clear for success.
        return this.TogglePower(powerState, WinchModemHW.CONTROL_OR_STATUS.fieldIndex, WinchModemHWStatus.PowerState.bitNum,
                false, 0, 10, WinchModemHWStatus.GetFaultBitsArray());
    }

}// class WinchModemHW
