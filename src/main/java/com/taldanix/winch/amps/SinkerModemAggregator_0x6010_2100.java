/*
 * Describes the register layout of a sinker modem aggregator port and turns one full read of it
 * into a readable report. The nested enum gives each named sub-port its index, read/write state
 * and config flag. GetAllInfo uses those indices to pick words out of a single bulk dump of
 * indices 0 through 89. Inherited formatting helpers decode each word, so this class only chooses
 * which words to decode and how to label them.
 */
package com.taldanix.winch.amps;

import static com.taldanix.winch.amps.WinchPortAbstract.RWState.RO;
import static com.taldanix.winch.amps.WinchPortAbstract.RWState.RW;

import com.taldanix.winch.services.Val;
import com.taldanix.winch.services.WinchException;

/**
 * Concrete aggregator for one device; ampsAccess, address and portName used in GetAllInfo come
 * from the superclass.
 */
public class SinkerModemAggregator_0x6010_2100 extends ModemAggregatorAbstract {
    
    /**
     * Fixes the port type to SinkerModemAggregator, so callers only supply the access object and
     * the device identifier to bind to.
     */
    public SinkerModemAggregator_0x6010_2100(AMPSAccessForWinch ampsAccess, 
            AMPSPorts.WinchDeviceIndentifiers id) throws WinchException  {
        super(ampsAccess, id, AMPSPorts.WinchAmpsPorts.SinkerModemAggregator);
    }
    
    

    
    /**
     * Indices run without gaps from 0 to 89, one constant each, so GetAllInfo can request 90
     * values from index 0 and use fieldIndex directly as an array position. Every constant uses
     * the three-argument constructor, so group is always null and numFieldsToRead is 1. com_modem
     * is the only constant flagged as config.
     */
    public static enum SinkerModemAggregatorFields {

        //
        // Common status/config aka aggregator settigs sub-ports
        //  
        CONTROL_OR_STATUS(0, RW, false),
        com_modem(1, RW, true),
        m_status(2, RO, false),
        mbyte_cnt_rx(3, RO, false),
        mbyte_cnt_tx(4, RO, false),
        m_off_time(5, RO, false),
        m_on_time(6, RO, false),
        com_user(7, RW, false),
        u_status(8, RW, false),
        ubyte_cnt_rx(9, RW, false),
        ubyte_cnt_tx(10, RW, false),
        u_off_time(11, RO, false),
        u_on_time(12, RO, false),
        com_spare(13, RW, false),
        s_status(14, RW, false),
        sbyte_cnt_rx(15, RW, false),
        sbyte_cnt_tx(16, RW, false),
        s_off_time(17, RO, false),
        s_on_time(18, RO, false),
        /**
         * routing and config are decoded by StringOfRouting and StringOfConfigBits at the end of
         * GetAllInfo.
         */
        routing(19, RW, false),
        config(20, RW, false),
        rsvd_21(21, RO, false),
        
        //
        // Modem Specific Interface
        //
        m_status_22(22, RO, false),
        m_byte_cnt_tx(23, RO, false),
        m_pckt_cnt_tx(24, RO, false),
        m_ack_cnt_tx(25, RO, false),
        m_nak_cnt_tx(26, RO, false),
        m_retry_cnt_tx(27, RO, false),
        m_byte_cnt_rx(28, RO, false),
        m_pckt_cnt_rx(29, RO, false),
        m_ack_cnt_rx(30, RO, false),
        m_nak_cnt_rx(31, RO, false),
        m_retry_cnt_rx(32, RO, false),
        m_disc_bcnt_rx(33, RO, false),
        m_disc_pcnt_rx(34, RO, false),
        rsvd_35(35, RO, false),
        rsvd_36(36, RO, false),
        rsvd_37(37, RO, false),
        rsvd_38(38, RO, false),
        rsvd_39(39, RO, false),
        m_off_time2(40, RO, false),
        m_on_time2(41, RO, false),
        
        //
        // Winch - AMPS Comms Serial Aggregator Channel Interface
        //
        a_adr(42, RW, false),
        a_config(43, RW, false),
        a_status(44, RO, false),
        a_bcnt_tx(45, RO, false),
        a_pcnt_tx(46, RO, false),
        a_bcnt_rx(47, RO, false),
        a_pcnt_rx(48, RO, false),
        rsvd_49(49, RO, false),
        rsvd_50(50, RO, false),
        rsvd_51(51, RO, false),
        a_off_time(52, RO, false),
        a_on_time(53, RO, false),
        
        //
        // Winch Console Port Serial Aggregator Channel Interface
        //  
        c_adr(54, RW, false),
        c_config(55, RW, false),
        c_status(56, RO, false),
        c_bcnt_tx(57, RO, false),
        c_pcnt_tx(58, RO, false),
        c_bcnt_rx(59, RO, false),
        c_pcnt_rx(60, RO, false),        
        rsvd_61(61, RO, false),
        rsvd_62(62, RO, false),
        rsvd_63(63, RO, false),
        c_off_time(64, RO, false),
        c_on_time(65, RO, false),

        
        //
        // User Port Serial Aggregator Channel Interface
        //
        u_adr(66, RW, false),
        u_config(67, RW, false),
        u_status_62(68, RO, false),
        u_bcnt_tx(69, RO, false),
        u_pcnt_tx(70, RO, false),
        u_bcnt_rx(71, RO, false),
        u_pcnt_rx(72, RO, false),        
        rsvd_73(73, RO, false),
        rsvd_74(74, RO, false),
        rsvd_75(75, RO, false),
        u_off_time2(76, RO, false),
        u_on_time2(77, RO, false),

        //
        // Spare Port Serial Aggregator Channel Interface
        //
        s_adr(78, RW, false),
        s_config(79, RW, false),
        s_status_62(80, RO, false),
        s_bcnt_tx(81, RO, false),
        s_pcnt_tx(82, RO, false),
        s_bcnt_rx(83, RO, false),
        s_pcnt_rx(84, RO, false),          
        rsvd_85(85, RO, false),
        rsvd_86(86, RO, false),
        rsvd_87(87, RO, false),
        s_off_time2(88, RO, false),
        s_on_time2(89, RO, false),

        ;
        /**
         * Position of this field in the port's value array; it serves both as the read offset and
         * as the index into dump results.
         */
        public final int fieldIndex;
        public final RWState rwState;
        public final boolean isConfig;

        // if fieldIndex is a container of multiple fields 
        public final SinkerModemAggregatorFields[] group;
        /**
         * How many consecutive values a read of this field covers: 1 for a single field, otherwise
         * set by the group constructors.
         */
        public final int numFieldsToRead;
        
        /**
         * Single-value constructor used by every constant here: no group, one value to read.
         */
        SinkerModemAggregatorFields(int _fieldIndex, RWState _rwState, boolean _isConfig) {
            fieldIndex = _fieldIndex;
            rwState = _rwState;            
            isConfig = _isConfig;
            group = null;
            numFieldsToRead = 1;
        }
        
        /**
         * The field is forced read-only and non-config, and the read count equals the group size,
         * e.g. a two-member group yields numFieldsToRead 2. A null group cannot produce a
         * constant, because its length is read on the last line.
         */
        SinkerModemAggregatorFields(int _fieldIndex, SinkerModemAggregatorFields[] _group) {
            fieldIndex = _fieldIndex;
            rwState = RO;
            isConfig = false;            
            group = Val.notNull(_group, "group");
            numFieldsToRead = _group.length;
        }
        
        /**
         * Same as the group constructor, but with an explicit read count that need not match the
         * group length.
         */
        SinkerModemAggregatorFields(int _fieldIndex, SinkerModemAggregatorFields[] _group, int _numFieldsToRead) {
            fieldIndex = _fieldIndex;
            rwState = RO;            
            isConfig = false;       
            group = Val.notNull(_group, "group");
            numFieldsToRead = _numFieldsToRead;
        }
        
        /**
         * Maps the three per-channel status fields to the label handed to StringOfComPortStatus.
         * Any other constant, such as m_status_22, throws IllegalArgumentException, and a null
         * argument fails in the switch with NullPointerException.
         */
        public static String StringOfStatusFromType(SinkerModemAggregatorFields type) {
            switch (type) {
                case m_status:
                    return "modem receive path";
                case u_status:
                    return "umbilical (console) receive path";
                case s_status:
                    return "spare receive path";
                default:
                    throw new IllegalArgumentException("Incompatible type "
                            + type.name() + " should be m, u, or s status");
            }
        }
    }



    
    @Override
    public String GetAllInfo() throws WinchException{
         StringBuilder sb = new StringBuilder();
        try{
            // One bulk read starting at index 0 with count 90, so out[i] holds field i; for
            // example routing (index 19) is read from out[19]. Every later lookup depends on this
            // start being 0.
            int[] out = ampsAccess.portDumpNCData(address, 0, 90);
            sb.append(this.portName + " all info:");
            // out[0] is CONTROL_OR_STATUS, rendered through the inherited status-bit formatter.
            sb.append(System.lineSeparator()).append(" Status: ").append(StringOfStatusBits(out[0]));
            // The status words at indices 2, 8 and 14 are each decoded with the label that
            // StringOfStatusFromType picks for the same constant.
            sb.append(System.lineSeparator()).append(" m_status: ")
                    .append(StringOfComPortStatus(out[SinkerModemAggregatorFields.m_status.fieldIndex], 
                            SinkerModemAggregatorFields.StringOfStatusFromType(SinkerModemAggregatorFields.m_status)));
            sb.append(System.lineSeparator()).append(" u_status: ")
                    .append(StringOfComPortStatus(out[SinkerModemAggregatorFields.u_status.fieldIndex],
                            SinkerModemAggregatorFields.StringOfStatusFromType(SinkerModemAggregatorFields.u_status)));
            sb.append(System.lineSeparator()).append(" s_status: ")
                    .append(StringOfComPortStatus(out[SinkerModemAggregatorFields.s_status.fieldIndex], 
                            SinkerModemAggregatorFields.StringOfStatusFromType(SinkerModemAggregatorFields.s_status)));
            // com_modem (1) and com_user (7) are decoded as serial settings under the names
            // WinchSerial and UserSerial.
            sb.append(System.lineSeparator()).append(" WinchSerial: ")
                    .append(StringOfSerialCommsConfiguration(out[SinkerModemAggregatorFields.com_modem.fieldIndex]));
            sb.append(System.lineSeparator()).append(" UserSerial: ")
                    .append(StringOfSerialCommsConfiguration(out[SinkerModemAggregatorFields.com_user.fieldIndex]));
            sb.append(System.lineSeparator()).append(" AMPSChannelRouting: ")
                    .append(StringOfSerialAggregatorPacketAddress(out[SinkerModemAggregatorFields.a_adr.fieldIndex]));
            sb.append(System.lineSeparator()).append(" ConsoleChannelRouting: ")
                    .append(StringOfSerialAggregatorPacketAddress(out[SinkerModemAggregatorFields.c_adr.fieldIndex]));
            sb.append(System.lineSeparator()).append(" UserChannelRouting: ")
                    .append(StringOfSerialAggregatorPacketAddress(out[SinkerModemAggregatorFields.u_adr.fieldIndex]));
            sb.append(System.lineSeparator()).append(" SpareChannelRouting: ")
                    .append(StringOfSerialAggregatorPacketAddress(out[SinkerModemAggregatorFields.s_adr.fieldIndex]));
            sb.append(System.lineSeparator()).append(" Routing: ")
                    .append(StringOfRouting(out[SinkerModemAggregatorFields.routing.fieldIndex]));
            sb.append(System.lineSeparator()).append(" GenericConfiguration: ")
                    .append(StringOfConfigBits(out[SinkerModemAggregatorFields.config.fieldIndex]));      
        } catch(WinchException ex){
            // A WinchException from the dump or a formatter is not rethrown. Its message is
            // appended to whatever text was already built, so the caller gets a partial report
            // ending in the error instead of an exception.
            sb.append(ModemAggregatorAbstract.class.getName() + ": error: couldn't get fields: " + ex.getMessage());
        }
        return sb.toString();
    }
    

}
