/*
 * Describes the words of the modem control port and turns raw port words into readable text. The
 * WinchModemCtrl constants give each word's index, access and config flag, or a read group with
 * its count. The smaller enums and masks pick bit fields out of single words. GetAllInfo reads
 * words 0 through 11 in one dump and passes them, by index, to the StringOf decoders. TogglePower
 * hands this port's power bit and fault bits to the shared power routine in WinchPortAbstract.
 */
package com.taldanix.winch.amps;

import com.taldanix.winch.services.Val;
import com.taldanix.winch.services.WinchException;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Field layout and decoding of the modem control port.
 */
public class WinchModemControl_0x6010_1000 extends WinchPortAbstract
{

    /**
     * Each constant maps one 32-bit word of the port to its field index, read/write state and
     * config flag. Group constants instead name their member fields and how many words to read
     * from their own index.
     */
    public static enum WinchModemCtrl
    {
        CONTROL_OR_STATUS(0, WinchPortAbstract.RWState.RW, false),
        /**
         * CONFIG is the only constant here built with isConfig set to true.
         */
        CONFIG(1, WinchPortAbstract.RWState.RW, true),
        // "command block" (RW)
        // 32 bit field for each
        cmd_support(2, WinchPortAbstract.RWState.RW, false),
        data_select(3, WinchPortAbstract.RWState.RW, false),
        // "address set 0"
        mac_lsb(4, WinchPortAbstract.RWState.RW, false),
        mac_msb(5, WinchPortAbstract.RWState.RW, false),
        ipv4(6, WinchPortAbstract.RWState.RW, false),
        reserved7(7, WinchPortAbstract.RWState.RO, false),
        ipv60(8, WinchPortAbstract.RWState.RW, false),
        ipv61(9, WinchPortAbstract.RWState.RW, false),
        ipv62(10, WinchPortAbstract.RWState.RW, false),
        ipv63(11, WinchPortAbstract.RWState.RW, false),

        // "data buffers" (RW)
        // each "data_bufX" is 32 bits
        data_buf0(16, WinchPortAbstract.RWState.RW, false),

        /**
         * The index works out to 16 + 111 = 127, so single buffer words run from 16 to 127, which
         * is 112 words.
         */
        data_buf112(16 + 111, WinchPortAbstract.RWState.RW, false),

        // GROUPS TO READ//
        addressSet0Master(160, // index
                new WinchModemCtrl[]
                {
                    mac_lsb,
                    mac_msb,
                    ipv4,
                    reserved7,
                    ipv60,
                    ipv61,
                    ipv62,
                    ipv63
                }), // group names, read's from 160-167
        /**
         * Both address set groups have the same index and the same eight members, so each reads
         * eight words, 160 through 167.
         */
        addressSet0Slave(160, // index
                new WinchModemCtrl[]
                {
                    mac_lsb,
                    mac_msb,
                    ipv4,
                    reserved7,
                    ipv60,
                    ipv61,
                    ipv62,
                    ipv63
                }),
        /**
         * The array lists only the first and last buffer, so the explicit count of 112 is used
         * instead of the array length of 2. Starting at 176, that covers words 176 through 287.
         */
        dataSet(176, new WinchModemCtrl[]
        {
            data_buf0, data_buf112
        }, 112),
        // read data buffers as groups, 112 at a time,
        // from 176-287
        // or read as single pieces, from 16-127
        plc_info_resolution(2816, WinchPortAbstract.RWState.RO, false),
        get_status(2580, WinchPortAbstract.RWState.RO, false);

        public final int fieldIndex;
        public final WinchPortAbstract.RWState rwState;
        public final boolean isConfig;
        /**
         * This is null for single-field constants and non-null for every group constant.
         */
        public final WinchModemCtrl[] group;
        /**
         * This is 1 for single fields. For groups it is the array length or the explicit count
         * given to the third constructor.
         */
        public final int numFieldsToRead;

        private WinchModemCtrl(int index, WinchPortAbstract.RWState rwState, boolean isConfig)
        {
            this.fieldIndex = index;
            this.rwState = rwState;
            this.isConfig = isConfig;
            this.group = null;
            this.numFieldsToRead = 1;
        }

        /**
         * The array is checked with Val.notNull before group.length is read, and every group is
         * read-only.
         */
        private WinchModemCtrl(int index, WinchModemCtrl[] group)
        {
            this.fieldIndex = index;
            this.rwState = WinchPortAbstract.RWState.RO;
            this.isConfig = false;
            this.group = Val.notNull(group, "group");
            this.numFieldsToRead = group.length;
        }

        /**
         * Here the read count does not depend on the array length, which lets a short list stand
         * for a long run of words.
         */
        private WinchModemCtrl(int index, WinchModemCtrl[] group, int groupLength)
        {
            this.fieldIndex = index;
            this.rwState = WinchPortAbstract.RWState.RO;
            this.isConfig = false;
            this.group = Val.notNull(group, "group");
            this.numFieldsToRead = groupLength;
        }

    }//enum WinchModemCtrl

    /**
     * Bit positions inside a control word. Single-bit fields get a mask from makeMask, and ranges
     * get one from fieldMask.
     */
    public static enum WinchModemCtrlField
    {
        modemPower(0),
        modemCmd(16, 27),
        commandSequence(28, 31)
        ;

        final int startBit;
        final int length;
        final int bitMask;

        private WinchModemCtrlField(int bit)
        {
            this.startBit = bit;
            this.length = 1;
            bitMask = AMPSAccessForWinch.makeMask(bit);
        }

        private WinchModemCtrlField(int bit0, int bit1)
        {
            this.startBit = bit0;
            // The length is bit1 minus bit0, so modemCmd gets 27 - 16 = 11 and commandSequence
            // gets 3.
            this.length = bit1 - bit0;
            bitMask = AMPSAccessForWinch.fieldMask(bit0, bit1);
        }

    }//enum WinchModemCtrlField
    
    /**
     * Status word bits. Each mask is 1 shifted by the bit number, so FaultHighBit gives 1 << 15 =
     * 0x8000. The constructor passes values() to the base class, which prints every constant in
     * StringOfStatusBits.
     */
    public static enum WinchModemCtrlStatus implements FieldDefaults
    {
        PowerState(0),
        Fault(1),
        FaultHighBit(15);

        public final int bitNum;
        public final int bitMask;

        private WinchModemCtrlStatus(int bit)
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
         * The result runs from Fault up to FaultHighBit, but FaultHighBit itself is left out. The
         * length is 15 - 1 = 14, holding bit numbers 1 through 14.
         */
        public static int[] GetFaultBitsArray()
        {
            int[] array = new int[FaultHighBit.bitNum - Fault.bitNum];
            for (int i = 0; i < array.length; ++i)
                array[i] = i + Fault.bitNum;
            return array;
        }

    }//enum WinchModemCtrlStatus

    public static final int tbdConfigBit = 0;
    public static final int tbdCmdBit = 0;

    public WinchModemControl_0x6010_1000(AMPSAccessForWinch ampsAccess, AMPSPorts.WinchDeviceIndentifiers id)
            throws WinchException
    {
        super(ampsAccess, id, AMPSPorts.WinchAmpsPorts.WinchModemCommunicationControl,
                WinchModemCtrlStatus.values());
    }

    /**
     * No config fields are decoded yet, so this prints the raw word in hex.
     */
    @Override
    public String StringOfConfigBits(int configBits)
    {
        return "TBD_ConfigBits: " + Integer.toHexString(configBits);
    }

    public String StringOfCommandBits(int commandBits)
    {
        return "TBD_CommandBits: 0x" + Integer.toHexString(commandBits);
    }

    /**
     * These are masks for the data_select word: a buffer index range starting at bit 0, and single
     * flags at bits 7, 28 and 29.
     */
    public static final int dataSelectBufferIndex = AMPSAccessForWinch.fieldMask(0, 3);
    public static final int dataSelectClearBuffer = AMPSAccessForWinch.makeMask(7);
    public static final int dataSelectChangeDataBufferIndex = AMPSAccessForWinch.makeMask(28);
    public static final int dataSelectChangeAddressSetIndex = AMPSAccessForWinch.makeMask(29);

    /**
     * The device selector sits in bits 8 through 11 of the data_select word and is shifted down by
     * 8 before it is matched.
     */
    public static enum DataSelectMacAndIP
    {
        master(0),
        sinker(1),
        otherDevice2(2),
        otherDevice3(3),
        notImplemented(4);

        //value is shifted by 8
        final int value;

        DataSelectMacAndIP(int value)
        {
            this.value = value;
        }
        private static final int mask = AMPSAccessForWinch.fieldMask(8, 11);

        /**
         * Any selector value above 3 maps to notImplemented. For example, 0x00000203 shifts down
         * to 2, which gives otherDevice2.
         */
        public static DataSelectMacAndIP fromBits(int dataSelectBits)
        {
            int num = AMPSAccessForWinch.getMaskedValue(dataSelectBits, mask, 8);
            switch (num)
            {
                case 0:
                    return master;
                case 1:
                    return sinker;
                case 2:
                    return otherDevice2;
                case 3:
                    return otherDevice3;
                default:
                    return notImplemented;
            }
        }

    }//enum DataSelectMacAndIP

    /**
     * For 0x00000203, this prints buffer index 3 and type otherDevice2(2).
     */
    public String StringOfDataSelect(int dataSelectBits)
    {
        int bufferIndex = AMPSAccessForWinch.getMaskedValue(dataSelectBits, dataSelectBufferIndex, 0);
        DataSelectMacAndIP type = DataSelectMacAndIP.fromBits(dataSelectBits);
        return "BufferIndex: " + bufferIndex + " DataSelectType: " + type.name() + "(" + type.value +  ")";

    }

    /**
     * The out array must be indexed by field index and hold at least 12 words, since ipv63 is at
     * index 11. The array that GetAllInfo reads meets this.
     */
    public String StringOfMacAndIP(int[] out)
    {

        long macLSB = Integer.toUnsignedLong(out[WinchModemCtrl.mac_lsb.fieldIndex]);
        long macMSB = Integer.toUnsignedLong(out[WinchModemCtrl.mac_msb.fieldIndex]);
        // Both halves are widened as unsigned values, so no sign bits leak in. An MSB of
        // 0x0000AABB and an LSB of 0xCCDDEEFF give 0xaabbccddeeff.
        long macAddress = (macMSB << 32) + macLSB;

        //get the ipv4 address
        long fullipv4 = Integer.toUnsignedLong(out[WinchModemCtrl.ipv4.fieldIndex]);
        StringBuilder sbipv4 = new StringBuilder();
        // The four octets are taken most significant first, from the ranges 24-31, 16-23, 8-15 and
        // 0-7. A word of 0x0A000001 prints as 10.0.0.1.
        sbipv4.append(AMPSAccessForWinch.getMaskedValue(fullipv4, AMPSAccessForWinch.fieldMask(24, 31), 24)).append(".");
        sbipv4.append(AMPSAccessForWinch.getMaskedValue(fullipv4, AMPSAccessForWinch.fieldMask(16, 23), 16)).append(".");
        sbipv4.append(AMPSAccessForWinch.getMaskedValue(fullipv4, AMPSAccessForWinch.fieldMask(8, 15), 8)).append(".");
        sbipv4.append(AMPSAccessForWinch.getMaskedValue(fullipv4, AMPSAccessForWinch.fieldMask(0, 7), 0));

        //get ipv6 address
        BigInteger BI_ipv60 = BigInteger.valueOf(Integer.toUnsignedLong(out[WinchModemCtrl.ipv60.fieldIndex]));
        BigInteger BI_ipv61 = BigInteger.valueOf(Integer.toUnsignedLong(out[WinchModemCtrl.ipv61.fieldIndex]));
        BigInteger BI_ipv62 = BigInteger.valueOf(Integer.toUnsignedLong(out[WinchModemCtrl.ipv62.fieldIndex]));
        BigInteger BI_ipv63 = BigInteger.valueOf(Integer.toUnsignedLong(out[WinchModemCtrl.ipv63.fieldIndex]));
        // ipv63 becomes the top 32 bits and ipv60 the bottom 32, since each earlier sum is shifted
        // left by 32 before the next word is added.
        BigInteger ipv6Num = BigInteger.ZERO;
        ipv6Num= ipv6Num.add(BI_ipv63);
        ipv6Num= ipv6Num.shiftLeft(32);
        ipv6Num= ipv6Num.add(BI_ipv62);
        ipv6Num= ipv6Num.shiftLeft(32);
        ipv6Num= ipv6Num.add(BI_ipv61);
        ipv6Num= ipv6Num.shiftLeft(32);
        ipv6Num= ipv6Num.add(BI_ipv60);

        // fit the big-endian bytes into exactly 16 bytes
        byte[] raw = ipv6Num.toByteArray();
        byte[] ipv6Bytes = new byte[16];
        int count = Math.min(raw.length, ipv6Bytes.length);
        // The copy is right-aligned. Extra leading sign bytes are dropped, and short arrays keep
        // zero padding in front. The result always holds the value's 16 low bytes.
        System.arraycopy(raw, raw.length - count, ipv6Bytes, ipv6Bytes.length - count, count);
        
        InetAddress addr = null;
        try
        {
            // With 16 bytes, InetAddress.getByAddress returns an IPv6 address, except that an
            // IPv4-mapped value comes back as an Inet4Address and prints in dotted form.
            addr = Inet6Address.getByAddress(ipv6Bytes);
        } catch (UnknownHostException ex)
        {
            System.out.println(ex.toString());
        }

        // getHostAddress prints IPv6 in full colon-separated form without zero compression, for
        // example 0:0:0:0:0:0:0:1.
        return "MAC: 0x" + Long.toHexString(macAddress) + " IPV4: " + sbipv4 + " IPV6: " + (addr == null ? "Unknown" : addr.getHostAddress());

    }

    @Override
    public String GetAllInfo() throws WinchException
    {
        StringBuilder sb = new StringBuilder();

        try
        {
            // Words 0 through 11 are read in one dump, so out[n] is field n. This is what
            // StringOfMacAndIP needs for its fixed indexes.
            int[] out = this.ampsAccess.portDumpNCData(this.address, 0, 12);

            sb.append("WinchModemCtrl all info:");
            sb.append(" Status: ").append(StringOfStatusBits(out[0]));
            sb.append(" Config: ").append(StringOfConfigBits(out[1]));
            sb.append(" Command: ").append(StringOfCommandBits(out[2]));
            sb.append(" DataSelect: ").append(StringOfDataSelect(out[3]));
            sb.append(" ").append(StringOfMacAndIP(out));
        }
        catch (WinchException ex)
        {
            // A failed read is reported inside the returned text instead of being thrown, so
            // callers always get a string from this path.
            sb.append(WinchModemControl_0x6010_1000.class.getName() + ": error: couldn't get fields: " + ex.getMessage());
        }

        return sb.toString();
    }

    @Override
    public int TogglePower(boolean powerState) throws WinchException
    {
        // This writes to word 0 and watches power bit 0, with no wait bit and 10 attempts. Fault
        // bits 1 through 14 must all be clear for success.
        return this.TogglePower(powerState, WinchModemCtrl.CONTROL_OR_STATUS.fieldIndex,
                WinchModemCtrlStatus.PowerState.bitNum, false, 0, 10, WinchModemCtrlStatus.GetFaultBitsArray());

    }

}// class WinchModemControl
