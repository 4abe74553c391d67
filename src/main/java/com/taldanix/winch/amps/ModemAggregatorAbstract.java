/*
 * Base for a serial modem aggregator port that packs serial settings and channel routing into
 * 32-bit words and writes them with ampsAccess.writeIntField at the inherited address, using field
 * indexes from WinchModemAggregatorFields. The word each write returns is decoded back into text
 * by SerialConfiguration or the bit decoders here. The constructor hands the superclass the
 * AggregatorStatus bit definitions and keeps the port's display string for error messages.
 * Subclasses must override GetAllInfo, because the base version throws. Power switching goes
 * through the inherited TogglePower, using field 0 and PowerState bit 0.
 */
package com.taldanix.winch.amps;

import com.taldanix.winch.services.Val;
import com.taldanix.winch.services.WinchException;

/**
 * Serial COM port aggregator connects to both the modem port and the console serial COM port
 */
public abstract class ModemAggregatorAbstract extends WinchPortAbstract {
    public final static int baudRateDefault = 9600;
    /**
     * Holds WinchAmpsPorts.toString() of the port, for example "WinchModemAggregator (60102000) ",
     * and is used in GetAllInfo's exception text.
     */
    protected final String portName;

    public ModemAggregatorAbstract(AMPSAccessForWinch ampsAccess, AMPSPorts.WinchDeviceIndentifiers winchType, AMPSPorts.WinchAmpsPorts winchPort) throws WinchException {
        super(ampsAccess, winchType, winchPort, AggregatorStatus.values());
        portName = winchPort.toString();
    }

    /**
     * Maps each aggregator field to its integer index on the port, its read/write access and a
     * config flag. Every constant is built with the three-argument constructor, so for all of them
     * group is null and numFieldsToRead is 1.
     */
    public enum WinchModemAggregatorFields {
        //control/status
        CONTROL_OR_STATUS(0,RWState.RW, false),
        /**
         * com_modem is the only constant whose isConfig flag is true; com_user, though also a
         * serial config word, has false.
         */
        com_modem(1,RWState.RW, true),
        m_status(2,RWState.RO, false),
        mbyte_cnt_rx(3,RWState.RO, false),
        mbyte_cnt_tx(4,RWState.RO, false),
        m_off_time(5,RWState.RO, false),
        m_on_time(6,RWState.RO, false),
        com_user(7,RWState.RW, false),
        h_status(8,RWState.RW, false),
        hbyte_cnt_rx(9,RWState.RW, false),
        hbyte_cnt_tx(10,RWState.RW, false),
        h_off_time(11,RWState.RO, false),
        h_on_time(12,RWState.RO, false),
        routing(13,RWState.RW, false),
        config(14,RWState.RW, false),
        rsvd_15(15,RWState.RO, false),
        m_status_12(16,RWState.RO, false),
        m_byte_cnt_tx(17,RWState.RO, false),
        m_pckt_cnt_tx(18,RWState.RO, false),
        m_ack_cnt_tx(19,RWState.RO, false),
        m_nak_cnt_tx(20,RWState.RO, false),
        m_retry_cnt_tx(21,RWState.RO, false),
        m_byte_cnt_rx(22,RWState.RO, false),
        m_pckt_cnt_rx(23,RWState.RO, false),
        m_ack_cnt_rx(24,RWState.RO, false),
        m_nak_cnt_rx(25,RWState.RO, false),
        m_retry_cnt_rx(26,RWState.RO, false),
        m_disc_bcnt_rx(27,RWState.RO, false),
        m_disc_pcnt_rx(28,RWState.RO, false),
        rsvd_29(29,RWState.RO, false),    
        rsvd_30(30,RWState.RO, false),    
        rsvd_31(31,RWState.RO, false),    
        rsvd_32(32,RWState.RO, false),    
        rsvd_33(33,RWState.RO, false),    
        m_off_time_2(34,RWState.RO, false),    
        m_on_time_2(35,RWState.RO, false),    
        a_adr(36,RWState.RW, false),    
        a_config(37,RWState.RW, false),    
        a_status(38,RWState.RO, false),    
        a_bcnt_tx(39,RWState.RO, false),    
        a_pcnt_tx(40,RWState.RO, false),    
        a_bcnt_rx(41,RWState.RO, false),    
        a_pcnt_rx(42,RWState.RO, false),    
        rsvd_43(43,RWState.RO, false),    
        rsvd_44(44,RWState.RO, false),    
        rsvd_45(45,RWState.RO, false),    
        a_off_time(46,RWState.RO, false),    
        a_on_time(47,RWState.RO, false),    
        c_adr(48,RWState.RW, false),    
        c_config(49,RWState.RW, false),    
        c_status(50,RWState.RO, false),    
        c_bcnt_tx(51,RWState.RO, false),    
        c_pcnt_tx(52,RWState.RO, false),    
        c_bcnt_rx(53,RWState.RO, false),    
        c_pcnt_rx(54,RWState.RO, false),    
        rsvd_55(55,RWState.RO, false),    
        rsvd_56(56,RWState.RO, false),    
        rsvd_57(57,RWState.RO, false),    
        c_off_time(58,RWState.RO, false),    
        c_on_time(59,RWState.RO, false),    
        u_adr(60,RWState.RW, false),    
        u_config(61,RWState.RW, false),    
        u_status(62,RWState.RO, false),    
        u_bcnt_tx(63,RWState.RO, false),    
        u_pcnt_tx(64,RWState.RO, false),    
        u_bcnt_rx(65,RWState.RO, false),    
        u_pcnt_rx(66,RWState.RO, false),    
        rsvd_67(67,RWState.RO, false),    
        rsvd_68(68,RWState.RO, false),    
        rsvd_69(69,RWState.RO, false),    
        u_off_time(70,RWState.RO, false),    
        u_on_time(71,RWState.RO, false);

        public final int fieldIndex;
        public final RWState rwState;
        public final boolean isConfig;
        public final WinchModemAggregatorFields[] group;
        public final int numFieldsToRead;

        WinchModemAggregatorFields(int i, RWState rw,  boolean isComs) {
            fieldIndex=i;
            rwState=rw;
            isConfig = isComs;
            group=null;
            numFieldsToRead=1;
        }

        /**
         * numFieldsToRead follows the group's length, so a group of four members reads four
         * fields.
         */
        WinchModemAggregatorFields(int index, WinchModemAggregatorFields[] g) {
            fieldIndex=index;
            rwState=RWState.RO;
            isConfig=false;
            group=Val.notNull(g,"group");
            numFieldsToRead=group.length;
        }

        /**
         * read_hint replaces the group length as the read count, so it can differ from
         * group.length.
         */
        WinchModemAggregatorFields(int index, WinchModemAggregatorFields[] g, int read_hint) {
            fieldIndex=index;
            rwState=RWState.RO;
            isConfig=false;
            group=Val.notNull(g,"group");
            numFieldsToRead=read_hint;
        }

        /**
         * Only m_status and h_status have a description; any other constant falls through to
         * IllegalArgumentException, and a null argument throws NullPointerException from the enum
         * switch.
         */
        public static String StringOfStatusFromType(WinchModemAggregatorFields type) {
            switch (type) {
                case m_status:
                    return "modem receive path";
                case h_status:
                    return "umbilical (console) receive path";
            }

            throw new IllegalArgumentException("Incompatible type "+type.name()+" should be m or h status");
        }
    }


    /**
     * Bit positions in the aggregator status word, with bitMask as 1 shifted by bitNum, so
     * ConsoleChannelActive (bit 17) has mask 0x20000. Bits 6 to 15 have no constant.
     */
    public enum AggregatorStatus implements FieldDefaults {
        PowerState(0),
        ParityError(1),
        FramingError(2),
        OverrunError(3),
        NAKsReceived(4),
        AnyRetriedPackets(5),
        AMPSProtocolActive(16),
        ConsoleChannelActive(17),
        UserDataChannelActive(18),
        ;
        public final int bitNum;
        public final int bitMask;

        AggregatorStatus(int bit) {
            bitNum = bit;
            bitMask = 1<<bit;
        }

        @Override
        public int GetBitMask(){return bitMask;}

        @Override
        public int GetBitNum() {
            return bitNum;
        }

    }

    public enum SerialAggregatorOutputMode {
        NoPassThrough(0), ModemOnly(1), ConsoleOnly(2), BothModemAndConsole(3);

        public final int type;

        SerialAggregatorOutputMode(int i) {
            type=i;
        }

        /**
         * Accepts only 0 to 3, matching each constant's type; any other value, such as 4, throws
         * IllegalArgumentException.
         */
        public static SerialAggregatorOutputMode FromInt(int type) {
            switch (type) {
                case 0:
                    return NoPassThrough;
                case 1:
                    return ModemOnly;
                case 2:
                    return ConsoleOnly;
                case 3:
                    return BothModemAndConsole;
            }
            throw new IllegalArgumentException("Unknown SerialAggregatorOutputMode type specified ("+type+"). Needs to be 0, 1, 2, or 3.");
        }
    }

    /**
     * Writes to the com_modem field, while SetUserSerialConfig and WriteSerialCommsConfig both
     * target com_user.
     */
    public String SetSerialConfig(int baudRate, SerialConfiguration.StopBitsInfo stopBit, SerialConfiguration.Parity parity,SerialConfiguration.DataSize dataSize) throws WinchException {
        return WriteSerialConfig(WinchModemAggregatorFields.com_modem, baudRate, stopBit, parity, dataSize);
    }

    public String SetUserSerialConfig(int baudRate, SerialConfiguration.StopBitsInfo stopBit, SerialConfiguration.Parity parity,SerialConfiguration.DataSize dataSize) throws WinchException {
        return WriteSerialConfig(WinchModemAggregatorFields.com_user, baudRate, stopBit, parity, dataSize);
    }

    /**
     * Places the baud rate in the bits under baudRateMask and adds stop bits shifted by 20, parity
     * by 22 and data size by 24, each clipped to its SerialConfiguration mask. It then forces bit
     * 31 on, the same bit that ActivateSerialConfig writes on its own. The result string decodes
     * the word the device returns, not the word sent.
     */
    private String WriteSerialConfig(WinchModemAggregatorFields field, int baudRate, SerialConfiguration.StopBitsInfo stopBit, SerialConfiguration.Parity parity,SerialConfiguration.DataSize dataSize) throws WinchException {
        int in = baudRate & SerialConfiguration.baudRateMask;
        in += (stopBit.firmwareType << 20) & SerialConfiguration.stopBitMask;
        in += (parity.firmwareType << 22) & SerialConfiguration.parityMask;
        in += (dataSize.firmwareType << 24) & SerialConfiguration.dataSizeMask;

        in = in | 0x80000000;

        int out = ampsAccess.writeIntField(address, field.fieldIndex, in);
        return "Set config to "+StringOfSerialCommsConfiguration(out)+" 0x"+Integer.toHexString(out);
    }

    /**
     * Raw write of any value to any field index, with no encoding or checking; it returns whatever
     * writeIntField returns.
     */
    public int writePortDirect(int portNum, int val) throws WinchException {
        return ampsAccess.writeIntField(address, portNum, val);
    }

    public String WriteSerialCommsConfig(SerialConfiguration config) throws WinchException {
        return WriteSerialConfig(WinchModemAggregatorFields.com_user, config.baudRate, config.stopBit, config.parity, config.dataSize);
    }

    /**
     * Sends only bit 31 (0x80000000), with zero baud, stop bits, parity and data size, to
     * whichever field it is given. The returned word is decoded as a serial config even if the
     * field is not a com field.
     */
    public String ActivateSerialConfig(WinchModemAggregatorFields field) throws WinchException {
        int in = 0x80000000;
        int out = ampsAccess.writeIntField(address, field.fieldIndex, in);
        return "Activated serial config to "+StringOfSerialCommsConfiguration(out)+" 0x"+Integer.toHexString(out)+" in: 0x"+Integer.toHexString(in);
    }

    /**
     * 0x800000 sets only bit 23, which StringOfRouting reports as PDC_Direct_CAN_Destiniation;
     * 0x80 sets only bit 7, which StringOfRouting does not decode.
     */
    private final int enableChannelRouting = 0x800000;
    private final int disableChannelRouting = 0x80;

    /**
     * Overwrites the whole routing word, so any other routing bits become zero. A returned value
     * different from the one written is reported in the message, not thrown.
     */
    public String ToggleChannelRouting(boolean state) throws WinchException {
        if(state) {
            int out = ampsAccess.writeIntField(address, WinchModemAggregatorFields.routing.fieldIndex, enableChannelRouting);
            if (out == enableChannelRouting) {
                return "Enabled channel routing: 0x"+Integer.toHexString(out);
            }
            return "Tried to enable channel routing, but it returned a different number: 0x"+Integer.toHexString(out);
        }
        int out = ampsAccess.writeIntField(address, WinchModemAggregatorFields.routing.fieldIndex, disableChannelRouting);
        if (out == disableChannelRouting) {
            return "Disabled channel routing: 0x"+Integer.toHexString(out);
        }
        return "Tried to disable channel routing, but it returned a different number: 0x"+Integer.toHexString(out);
    }

    public String GetToggleChannelRouting() throws WinchException {
        // Reads one field starting at the routing index and reports the raw word in hex.
        int[] out = ampsAccess.portDumpNCData(address, WinchModemAggregatorFields.routing.fieldIndex, 1);
        return "Channel Routing set to 0x"+Integer.toHexString(out[0]);
    }

    @Override
    public String StringOfConfigBits(int configBits) {
        // NackRetries uses the literal mask 7 with shift 0, while the other two use
        // fieldMask(8,15) and fieldMask(16,31) with shifts of 8 and 16 matching each range's low
        // bit.
        int nackRetries = AMPSAccessForWinch.getMaskedValue(configBits,7,0);
        int maxSuperSAPacketSize = AMPSAccessForWinch.getMaskedValue(configBits,AMPSAccessForWinch.fieldMask(8,15),8);
        int interCharWaitTime = AMPSAccessForWinch.getMaskedValue(configBits,AMPSAccessForWinch.fieldMask(16,31),16);
        return "NackRetries: "+nackRetries+" MaxSuperSAPacketSize: "+maxSuperSAPacketSize+" InterCharWaitTime: "+interCharWaitTime;
    }

    /**
     * Parses the word locally through the SerialConfiguration constructor with no device access;
     * StringOfSerialCommsConfiguration does the same and returns its toString.
     */
    public SerialConfiguration GetSerialConfig(int comBits) {
        return new SerialConfiguration(comBits);
    }

    public String StringOfSerialCommsConfiguration(int comBits) {
        SerialConfiguration config = new SerialConfiguration(comBits);
        return config.toString();
    }

    /**
     * Decodes bits 16–18 and 23–29; a clear bit selects the first label and a set bit the second,
     * so 0x00010000 reports ModemMux as Umbilical and every other field with its first label. Bits
     * 26 and 28 print as true/false, and bits 19–22 and all bits below 16 are not shown.
     */
    public String StringOfRouting(int routingBits) {
        StringBuilder sb = new StringBuilder();
        {
            boolean modemMux = AMPSAccessForWinch.testBit(16, routingBits);
            boolean umbilicalMux = AMPSAccessForWinch.testBit(17, routingBits);
            boolean consoleMux = AMPSAccessForWinch.testBit(18, routingBits);
            boolean pdcDirectDestination = AMPSAccessForWinch.testBit(23, routingBits);
            boolean firmwareMuxRoute = AMPSAccessForWinch.testBit(24, routingBits);
            boolean firmwareMuxDestiniation = AMPSAccessForWinch.testBit(25, routingBits);
            boolean outputFrom = AMPSAccessForWinch.testBit(27, routingBits);
            boolean passOn= AMPSAccessForWinch.testBit(29, routingBits);

            sb.append("ModemMux(16) ").append(!modemMux ? "PDC" : "Umbilical");
            sb.append(" UmbilicalMux(17) ").append(!umbilicalMux ? "Console" : "Modem");
            sb.append(" ConsoleMux(18) ").append(!consoleMux ? "Umbilical" : "Debug");
            sb.append(" PDC_Direct_CAN_Destiniation(23) ").append(!pdcDirectDestination ? "Winch" : "Sinker");
            sb.append(" FirmwareMuxRoute(24) ").append(!firmwareMuxRoute ? "Console" : "Modem");
            sb.append(" FirmwareMuxDestiniation(25) ").append(!firmwareMuxDestiniation ? "Console" : "User");
            sb.append(" FirmwareGateUSART3(26) ").append(AMPSAccessForWinch.testBit(26, routingBits));
            sb.append(" OutputFrom(27) ").append(!outputFrom ? "Console" : "User");
            sb.append(" FirmwareGateModemMux(28) ").append(AMPSAccessForWinch.testBit(28, routingBits));
            sb.append(" PassOn(29) ").append(!passOn ? "Console" : "User");
        }
        return sb.toString();
    }

    /**
     * Bits 0–4 are shown as flags and bytes 1 to 3 as counts, while bits 5–7 are not reported. The
     * top-byte count converts status to an unsigned long and uses the long overload, so a word
     * with bit 31 set is not handled as a negative int.
     */
    public String StringOfComPortStatus(int status, String type) {
        StringBuilder sb = new StringBuilder();
        {

            sb.append("COM-portStatus for ").append(type);
            sb.append(": Reserved ").append( AMPSAccessForWinch.testBit(0, status));
            sb.append(" ParityError ").append(AMPSAccessForWinch.testBit(1, status));
            sb.append(" FramingError ").append(AMPSAccessForWinch.testBit(2, status));
            sb.append(" OverrunError ").append(AMPSAccessForWinch.testBit(3, status));
            sb.append(" InvalidRS232 ").append(AMPSAccessForWinch.testBit(4, status));
            sb.append(" ParityErrors ").append(AMPSAccessForWinch.getMaskedValue(status, AMPSAccessForWinch.fieldMask(8, 15),8));
            sb.append(" FramingErrors ").append( AMPSAccessForWinch.getMaskedValue(status, AMPSAccessForWinch.fieldMask(16, 23),16));
            sb.append(" OverrunErrors ").append( AMPSAccessForWinch.getMaskedValue(Integer.toUnsignedLong(status), AMPSAccessForWinch.fieldMask(24, 31),24L));
        }
        return sb.toString();
    }

    /**
     * The target address is the low byte and the source address the next byte;
     * StringOfSerialAggregatorPacketAddress labels them UserPayloadPacketAddress and
     * ConsolePacketAddress.
     */
    public static final int sagrPktAdrTargetMask = AMPSAccessForWinch.fieldMask(0, 7);
    public static final int sagrPktAdrSourceMask = AMPSAccessForWinch.fieldMask(8, 15);
    public String StringOfSerialAggregatorPacketAddress(int bits) {
        int targetAddress = AMPSAccessForWinch.getMaskedValue(bits,sagrPktAdrTargetMask,0);
        int sourceAddress = AMPSAccessForWinch.getMaskedValue(bits,sagrPktAdrSourceMask,8);
        return "UserPayloadPacketAddress "+targetAddress+" ConsolePacketAddress "+sourceAddress;
    }

    @Override
    public String GetAllInfo() throws WinchException {
        throw new UnsupportedOperationException("Must Override GetAllInfo from ModemAggregatorAbstract class for port "+portName);
    }

    @Override
    public int TogglePower(boolean powerState) throws WinchException {
        // Delegates to the superclass overload with CONTROL_OR_STATUS (index 0) as the field and
        // PowerState bit 0 as the bit to change.
        return TogglePower(powerState, WinchModemAggregatorFields.CONTROL_OR_STATUS.fieldIndex, AggregatorStatus.PowerState.bitNum );
    }
}
