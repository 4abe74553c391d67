/*
 * Exposes the winch modem aggregator port through ModemAggregatorAbstract and adds only a
 * diagnostic dump. GetAllInfo fetches fields 0 to 61 in one portDumpNCData call and formats chosen
 * words, one per line, with the inherited decoding helpers.
 */
package com.taldanix.winch.amps;

import com.taldanix.winch.services.WinchException;

/** Instances of this 'port' enable port(s) of Winch Modem Processor.*/
public class WinchModemAggregator_0x6010_2000 extends ModemAggregatorAbstract {

    
    public WinchModemAggregator_0x6010_2000(AMPSAccessForWinch ampsAccess, AMPSPorts.WinchDeviceIndentifiers id) throws WinchException {
        super(ampsAccess, id, AMPSPorts.WinchAmpsPorts.WinchModemAggregator);
    }
    
    @Override
    public String GetAllInfo() throws WinchException {
        StringBuilder sb = new StringBuilder();
        try {
            // One read of 62 consecutive fields from index 0 covers every word used below; the
            // highest, out[60], is the user channel routing.
            int[] out = ampsAccess.portDumpNCData(address, 0, 62);
            sb.append(portName + " all info:");
            sb.append(System.lineSeparator()).append(" Status: ").append(StringOfStatusBits(out[0]));
            // m_status (out[2]) and h_status (out[8]) share StringOfComPortStatus, each with the
            // status labels for its own field type.
            sb.append(System.lineSeparator()).append(" m_status: ").append(StringOfComPortStatus(out[2], WinchModemAggregatorFields.StringOfStatusFromType(WinchModemAggregatorFields.m_status)));
            sb.append(System.lineSeparator()).append(" h_status: ").append(StringOfComPortStatus(out[8], WinchModemAggregatorFields.StringOfStatusFromType(WinchModemAggregatorFields.h_status)));
            sb.append(System.lineSeparator()).append(" WinchSerial: ").append(StringOfSerialCommsConfiguration(out[1]));
            sb.append(System.lineSeparator()).append(" UserSerial: ").append(StringOfSerialCommsConfiguration(out[7]));
            sb.append(System.lineSeparator()).append(" AMPSChannelRouting: "+StringOfSerialAggregatorPacketAddress(out[36]));
            sb.append(System.lineSeparator()).append(" ConsoleChannelRouting: "+StringOfSerialAggregatorPacketAddress(out[48]));
            sb.append(System.lineSeparator()).append(" UserChannelRouting: "+StringOfSerialAggregatorPacketAddress(out[60]));
            sb.append(System.lineSeparator()).append(" Routing: "+StringOfRouting(out[13]));
            sb.append(System.lineSeparator()).append(" GenericConfiguration: ").append(StringOfConfigBits(out[14]));
            } catch (WinchException ex) {
                // The read comes first, so on failure only the error text is returned. The message
                // names ModemAggregatorAbstract, not this class.
                sb.append(ModemAggregatorAbstract.class.getName()+": error: couldn't get fields: " + ex.getMessage() );
            }
            return sb.toString();
    }
}
