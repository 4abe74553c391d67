/*
 * Wraps the thin-line ground fault detection port. One enum maps port field indices and
 * multi-field group reads, another names the status word bits, and masks decode the config word.
 * IsGroundFaultDetected and GetAllInfo both fetch a group with ampsAccess.portDumpNCData and index
 * the returned array by each field's position in that group's member list. TogglePower hands the
 * inherited TogglePower the control field, the power bit, a 30-second wait and the fault bits.
 */
package com.taldanix.winch.amps;

import com.taldanix.winch.services.Val;
import com.taldanix.winch.services.WinchException;

public class ThinLine_Ground_Fault_Detection_0x6012_0000 extends WinchPortAbstract {
    /**
     * Seconds passed as the wait limit to the inherited TogglePower when switching power.
     */
    private final int waitForPowerOnSeconds = 30;
    
    public ThinLine_Ground_Fault_Detection_0x6012_0000(AMPSAccessForWinch ampsAccess, AMPSPorts.WinchDeviceIndentifiers module) throws WinchException {
        // Passes the status bit enum values up so the base class receives this port's status bit
        // definitions along with the port identity.
        super(ampsAccess, module, AMPSPorts.WinchAmpsPorts.ThinLineGroundFaultDetection, ThinLineGroundFaultStatus.values());
    }
    
    /** Return the list of indeces needed to READ specific fields from the ground fault detection port.
        Some fields must be read individually, others can be read in groups, as defined in the enum definition.
    */
    public enum ThinLinePowerCtrlFields {
        CONTROL_OR_STATUS(0, RWState.RW, false),
        CONFIG(1, RWState.RW, true),
        now(2, RWState.RO, false),
        config1(3, RWState.RW, false),
        config2(4, RWState.RW, false),
        config3(5, RWState.RW, false),
        config4(6, RWState.RW, false),
                
        lastAdcSample(7, RWState.RO, false),
        lastDelta(8, RWState.RO, false),
        
        status(9, RWState.RO, false),
        gf_avg(10, RWState.RO, false),
        st_avg(11, RWState.RO, false),
        gf_max(12, RWState.RO, false),
        st_max(13, RWState.RO, false),
        gf_min(14, RWState.RO, false),
        st_min(15, RWState.RO, false),
        fails_lo(16, RWState.RO, false),
        fails_hi(17, RWState.RO, false),
        off_time(18, RWState.RO, false),
        on_time(19, RWState.RO, false),
        
        raw_data_idx(20, RWState.RO, false), // index into a per module data buffer
        
        
            // these are not actual fields, but group definitions, read in one transaction with field#, numFieldsToRead

        CONTROL_CONFIG_AND_NOW(150, new ThinLinePowerCtrlFields[]{CONTROL_OR_STATUS, CONFIG, now, config1, config2, config3, config4, lastAdcSample, lastDelta}),
        /**
         * Member order in these group arrays is the order of values in the array a group read
         * returns, and GetAllInfo relies on it: portStatus[7] is fails_lo and portStatus[10] is
         * on_time.
         */
        RETRIEVE_PORT_STATUS_RESET(227, new ThinLinePowerCtrlFields[]{status, gf_avg, st_avg, gf_max, st_max, gf_min, st_min, fails_lo, fails_hi, off_time, on_time}),              
        
            ;
        public final int fieldIndex;
        public final RWState rwState;
        public final boolean isConfig;
        public final ThinLinePowerCtrlFields[] group;
        public final int numFieldsToRead;
        
        ThinLinePowerCtrlFields(int index, RWState rwState, boolean isConfig) {// for single field indeces
            this.fieldIndex = index;
            this.rwState = rwState;
            this.isConfig = isConfig;
            this.group = null;
            this.numFieldsToRead = 1;
        }
        
        /**
         * The read count follows the member array, so CONTROL_CONFIG_AND_NOW reads 9 values and
         * RETRIEVE_PORT_STATUS_RESET reads 11. Groups are always read-only and never config.
         */
        ThinLinePowerCtrlFields(int index, ThinLinePowerCtrlFields[] group) {// for group fields, just sets defaults
            this.fieldIndex = index;
            this.rwState = RWState.RO;
            this.isConfig = false;
            this.group = Val.notNull(group, "group");
            this.numFieldsToRead = group.length;
        }
        
        /**
         * Lets a group read a count different from its array length, for when the array lists only
         * some of the fields covered.
         */
        ThinLinePowerCtrlFields(int index, ThinLinePowerCtrlFields[] group, int groupLength) {// for group fields, num fields not set by group.length
            this.fieldIndex = index;
            this.rwState = RWState.RO;
            this.isConfig = false;
            this.group = Val.notNull(group, "group");
            this.numFieldsToRead = groupLength;
        }
    };
    
    public enum ThinLineGroundFaultStatus implements FieldDefaults {
        PowerState(0), 
        Fault(1), 
        GroundFaultLow(12), 
        GroundFaultHigh(13), 
        SampleValid(15);
        
        public final int bitNum;
        public final int bitMask;
        
        ThinLineGroundFaultStatus(int bit) {
            bitNum = bit;
            // The mask is the single bit at bitNum, e.g. GroundFaultHigh at bit 13 gives 0x2000
            // and SampleValid at bit 15 gives 0x8000.
            bitMask = 1 << bit;
        }
        
        @Override
        public int GetBitMask() {
            return bitMask;
        }
        
        @Override
        public int GetBitNum() {
            return bitNum;
        }
        
        /**
         * Bit numbers 1, 12 and 13, the same three bits IsGroundFaultDetected tests; a new array
         * is built on each call.
         */
        public static int[] GetFaultBitsArray() {
            return new int[] {Fault.bitNum, GroundFaultLow.bitNum, GroundFaultHigh.bitNum};
        }
    };
    
    
    /** This defines (masking and shifting) the values possible for the Config mask. Start is 'closed'
    */    
    public static final int   typeOfFieldsMask = AMPSAccessForWinch.fieldMask(0, 7);
    
    public static final int portStartupMask = AMPSAccessForWinch.makeMask(30);
    public static final int dataLoggingMask = AMPSAccessForWinch.makeMask(31);
    
    @Override public  String  StringOfConfigBits(final int configBits)
    {
        final int typeOfField = AMPSAccessForWinch.getMaskedValue(configBits, typeOfFieldsMask, 0);
        // The data logging flag is shifted down with unsigned >>> so that, with the mask on bit
        // 31, a set flag prints as 1 instead of a negative int.
        final String val = "TypeOfField " + typeOfField + " PortStartup " + AMPSAccessForWinch.getMaskedValue(configBits, portStartupMask, 30) + " DataLoggingInternal " + ((configBits & dataLoggingMask) >>> 31);
        return val;
    }

    public boolean IsGroundFaultDetected() throws WinchException {
        // Reads the whole 9-field CONTROL_CONFIG_AND_NOW group starting at field 150, though only
        // the first value, CONTROL_OR_STATUS, is used.
        final int[] out = ampsAccess.portDumpNCData(address, 
            ThinLinePowerCtrlFields.CONTROL_CONFIG_AND_NOW.fieldIndex, 
            ThinLinePowerCtrlFields.CONTROL_CONFIG_AND_NOW.numFieldsToRead);
        final int status = out[0];                
        // True when any of the Fault, GroundFaultLow or GroundFaultHigh bits is set: status 0x1001
        // (power on plus bit 12) gives true, while 0x8001 (power on and SampleValid only) gives
        // false.
        if ((status & ThinLineGroundFaultStatus.Fault.bitMask) != 0 || (status & ThinLineGroundFaultStatus.GroundFaultLow.bitMask) != 0 || (status & ThinLineGroundFaultStatus.GroundFaultHigh.bitMask) != 0) {
            return true;
        }
        return false;
    }
    
    /** Returns a detailed listing of various values integral to port operation */
    @Override public String GetAllInfo() throws WinchException {
        StringBuilder sb = new StringBuilder();
        try {
            final int[] out = ampsAccess.portDumpNCData(address, 
                    ThinLinePowerCtrlFields.CONTROL_CONFIG_AND_NOW.fieldIndex, 
                    ThinLinePowerCtrlFields.CONTROL_CONFIG_AND_NOW.numFieldsToRead);
            // Both reads finish before anything is appended, so if either throws, the builder
            // holds only the error text.
            final int[] portStatus = ampsAccess.portDumpNCData(address, 
                    ThinLinePowerCtrlFields.RETRIEVE_PORT_STATUS_RESET.fieldIndex, 
                    ThinLinePowerCtrlFields.RETRIEVE_PORT_STATUS_RESET.numFieldsToRead);
            sb.append(StringOfStatusBits(out[0]));
            sb.append(" Config: ").append(StringOfConfigBits(out[1]));
            // Indices into out follow the group order: 2 is now, 7 is lastAdcSample and 8 is
            // lastDelta. config1 to config4, at 3 to 6, are not printed.
            sb.append(" FaultDetectInstataneousResult: "+out[2]);
            sb.append(" LastAdcSample: "+out[7]);
            sb.append(" LastDelta: "+out[8]);
            sb.append(" StatusFromLastReset: "+StringOfStatusBits(portStatus[0]));
            // The gf average, max and min are scaled by 0.5 to print millivolts, so a raw 250
            // shows as 125.0mV; the st values print unscaled as ms.
            sb.append(" gf_avg "+portStatus[1]*0.5+"mV");
            sb.append(" st_avg "+portStatus[2]+"ms");
            sb.append(" gf_max "+portStatus[3]*0.5+"mV");
            sb.append(" st_max "+portStatus[4]+"ms");
            sb.append(" gf_min "+portStatus[5]*0.5+"mV");
            sb.append(" st_min "+portStatus[6]+"ms");
            sb.append(" failedLowCount " +portStatus[7]);
            sb.append(" failedHighCount " +portStatus[8]);
            sb.append(" offTime "+portStatus[9]+"s");
            sb.append(" onTime "+portStatus[10]+"s");
        } catch (WinchException ex) {
            sb.append(ThinLine_Ground_Fault_Detection_0x6012_0000.class.getName()+": error: couldn't get fields: " + ex.getMessage() );
        }
        return sb.toString();
    }
    
    /** Attempt to set port powerState and return the number of millseconds it took to read PowerOn.
    */ 
    @Override public int TogglePower(boolean powerState) throws WinchException {
        // Control field 0 and status bit 0 (PowerState) locate the power bit; the fault bits 1, 12
        // and 13 are passed alongside the 30-second wait.
        return TogglePower(powerState,
                ThinLinePowerCtrlFields.CONTROL_OR_STATUS.fieldIndex, 
                ThinLineGroundFaultStatus.PowerState.bitNum, 
                false, -1, 
                this.waitForPowerOnSeconds, 
                ThinLineGroundFaultStatus.GetFaultBitsArray());
    }
}
