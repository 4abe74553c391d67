package com.taldanix.winch.amps;

import com.taldanix.winch.services.Val;
import com.taldanix.winch.services.WinchException;

import org.javatuples.Pair;

public class WaterDetect_0x6009_0000 extends WinchPortAbstract {
    
    public WaterDetect_0x6009_0000(AMPSAccessForWinch ampsAccess, AMPSPorts.WinchDeviceIndentifiers module) throws WinchException {
        super(ampsAccess, module, AMPSPorts.WinchAmpsPorts.WaterDetect, WaterDetectStatus.values());
    }
    
    /** Return the list of indeces needed to READ specific fields from the Water Detection port.
        Some fields must be read individually, others can be read in groups, as defined in the enum definition.
    */
    public enum WaterDetect {
        CONTROL_OR_STATUS(0, RWState.RW, false),
        CONFIG      (1, RWState.RW, true),
        now         (2, RWState.RO, false),

        /**
         * Indices jump from 2 to 8, so the STATUS_AND_NOW group read is a composite defined by the
         * device and not a contiguous range.
         */
        dschrg_time(8, RWState.RW, false),
        smplr_period(9, RWState.RW, false), // in minutes

        status(10, RWState.RO, false),
        wd_avg(11, RWState.RO, false), 
        wd_max(12, RWState.RO, false),
        wd_min(13, RWState.RO, false),
        off_time(14, RWState.RO, false),
        on_time(15, RWState.RO, false),

        alarm_low(16, RWState.RW, false),
        fail_low(17, RWState.RW, false),
        limit_low(18, RWState.RO, false),
        limit_high(19, RWState.RO, false),

        hist_idx(20, RWState.RO, false), // index into a per module 64 entry data buffer
        hist_00(21, RWState.RO, false), // data buffer
        hist_63(84, RWState.RO, false), // 84 = 21 + 63

            // these are not actual fields, but group definitions, read in one transaction with field#, numFieldsToRead

        STATUS_AND_NOW(151, new WaterDetect[]{CONTROL_OR_STATUS, CONFIG, now, dschrg_time, smplr_period}),
        /**
         * PORT_STATUS_0_NO_RESET (226) and PORT_STATUS_0_RESET (227) list the same six fields;
         * only the index differs.
         */
        PORT_STATUS_0_NO_RESET(226, new WaterDetect[]{status, wd_avg, wd_max, wd_min, off_time, on_time}),
        PORT_STATUS_0_RESET(227, new WaterDetect[]{status, wd_avg, wd_max, wd_min, off_time, on_time}),
        /* HISTORY_BUFFER_AND_INDEX requires hist_idx, {hist_00, .., hist_63} indeces */
        HISTORY_BUFFER_AND_INDEX(239, new WaterDetect[]{hist_idx, hist_00, hist_63}, 65),


            ;
        public final int fieldIndex;
        public final RWState rwState;
        public final boolean isConfig;
        public final WaterDetect[] group;
        public final int numFieldsToRead;

        WaterDetect(int index, RWState rwState, boolean isConfig) {// for single field indeces
            this.fieldIndex = index;
            this.rwState = rwState;
            this.isConfig  = isConfig;
            this.group = null;
            this.numFieldsToRead = 1;
        }

        WaterDetect(int index, WaterDetect[] group) { // for group fields, just sets defaults
            this.fieldIndex = index;
            this.rwState = RWState.RO;
            this.isConfig = false;
            this.group = Val.notNull(group, "group");
            this.numFieldsToRead = group.length;
        }
        
        /**
         * Used by HISTORY_BUFFER_AND_INDEX, whose array names only hist_idx and the buffer's end
         * points while numFieldsToRead is given as 65 (hist_idx and the 64 slots).
         */
        WaterDetect(int index, WaterDetect[] group, int groupLength) { // num fields not set by group.length
            this.fieldIndex = index;
            this.rwState = RWState.RO;
            this.isConfig = false;
            this.group = Val.notNull(group, "group");
            this.numFieldsToRead = groupLength;
        }
    }

    public enum WaterDetectStatus implements FieldDefaults {
        PowerState(0), 
        Fault(1), 
        LeakDetectAlert(3), 
        LeakDetectFault(4),
        CircuityFailure(14),
        SampleValid(15);
        
        public final int bitNum;
        public final int bitMask;
        
        WaterDetectStatus(int bit) {
            bitNum = bit;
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
        
        public static int[] GetFaultBitsArray() {
            return new int[] {Fault.bitNum, LeakDetectFault.bitNum, CircuityFailure.bitNum};
        }
    };
    
    /** These are start bits for the config word, indicating where various fields are located within the word.
     *  This defines (masking and shifting) the values possible for the Config mask. Start is 'closed'    
    */
    public static final int    contactOpenTime_startBit = 0;
    public static final int   contactCloseTime_startBit = 8;
    public static final int    capacityChargeTime_startBit = 16;
    public static final int   iterationsPerCycle_startBit = 24;
    
    /**
     * Each field spans from its start bit up to one below the next start bit, giving four 8-bit
     * fields: bits 0-7, 8-15, 16-23 and 24-31.
     */
    public static final int contactOpenTime_ms_mask = AMPSAccessForWinch.fieldMask(contactOpenTime_startBit,  contactCloseTime_startBit - 1);
    public static final int contactCloseTime_ms_mask = AMPSAccessForWinch.fieldMask(contactCloseTime_startBit, capacityChargeTime_startBit - 1);
    public static final int capacityChargeTime_ms_mask = AMPSAccessForWinch.fieldMask(capacityChargeTime_startBit,  iterationsPerCycle_startBit - 1);
    public static final int iterationsPerCycle_mask = AMPSAccessForWinch.fieldMask(iterationsPerCycle_startBit, 31);
    
    /**
     * These limits are narrower than the 255 that the 8-bit iterations field could hold.
     */
    public static final int iterationsPerCycleMax   = 127;
    public static final int iterationsPerCycleMin   = 0;

    @Override public  String  StringOfConfigBits(final int configBits)
    {
        // Each value is masked and shifted down by its start bit. Config 0x03140A05 gives open 5
        // ms, close 10 ms, charge 20 ms and 3 iterations.
        final int contactOpenTime_ms   = AMPSAccessForWinch.getMaskedValue(configBits, contactOpenTime_ms_mask, contactOpenTime_startBit);
        final int contactCloseTime_ms  = AMPSAccessForWinch.getMaskedValue(configBits, contactCloseTime_ms_mask, contactCloseTime_startBit);
        final int capacityChargeTime_ms = AMPSAccessForWinch.getMaskedValue(configBits, capacityChargeTime_ms_mask, capacityChargeTime_startBit);
        final int iterationsPerCycle = AMPSAccessForWinch.getMaskedValue(configBits, iterationsPerCycle_mask, iterationsPerCycle_startBit);
        final String val = "ContactOpenTime "+contactOpenTime_ms+"(ms) ContactCloseTime "+contactCloseTime_ms+"(ms) CapacityChargeTime "+capacityChargeTime_ms+"(ms) IterationsPerCycle "+iterationsPerCycle;
        return val;
    }        

    /** Utility for Dumping out all the ADB registers associated with the STATUS_OR_CONTROL and NOW fields */
    public  String StringOfStatusAndNow() throws WinchException
    {
        final StringBuilder sb = new StringBuilder();
        // read values from STATUS port
        final int[] out = ampsAccess.portDumpNCData(address, 
            WaterDetect.STATUS_AND_NOW.fieldIndex, 
            WaterDetect.STATUS_AND_NOW.numFieldsToRead);
        // out holds the STATUS_AND_NOW group in order: status, config, now, dschrg_time,
        // smplr_period.
        sb.append("Water Detect Status and Now:");
        sb.append(" Status: ").append(StringOfStatusBits(out[0]));
        sb.append(" Config: ").append(StringOfConfigBits(out[1]));
        sb.append(" Now : "+out[2]+"(mV)");
        sb.append(" DischargeTime: "+out[3]+"(ms)");
        sb.append(" Period: "+out[4]+"(min)");
        return sb.toString();
    }
    
    @Override
    public String GetAllInfo() throws WinchException {
        // Reads only STATUS_AND_NOW, not the resetting status group.
        return StringOfStatusAndNow();
    }
    
    /**
    *  Attempt to set port powerState and return the number of millseconds it took to read PowerOn.  
    */
    @Override
    public int TogglePower(boolean powerState) throws WinchException
    {
        // Uses the same argument layout as the ground fault port, but passes 0 where that port
        // passes -1, and a fixed 10 where it passes waitForPowerOnSeconds.
        return TogglePower(powerState,
                WaterDetect.CONTROL_OR_STATUS.fieldIndex, 
                WaterDetectStatus.PowerState.bitNum, 
                false, 0, 
                10,
                WaterDetectStatus.GetFaultBitsArray());
    }

    /**
    *  Returns true with the set fault bits and the port statistics if the Fault bit is set,
    *  otherwise false with a message that no leaks were found.
    */
    public Pair<Boolean, String> CheckForLeaks() throws WinchException
    {
        // read values from STATUS_AND_NOW port
        final int[] out = ampsAccess.portDumpNCData(address, 
            WaterDetect.STATUS_AND_NOW.fieldIndex, 
            WaterDetect.STATUS_AND_NOW.numFieldsToRead);
        final int status = out[0];
        // Only the summary Fault bit opens the report. LeakDetectAlert or other bits set without
        // it still yield the no-leaks result.
        if (AMPSAccessForWinch.testBit(WaterDetectStatus.Fault.bitNum, status))
        {
            StringBuilder sb = new StringBuilder();
            sb.append("ERROR: Water Detect in "+ module.name() +" has fault(s):");
            if (AMPSAccessForWinch.testBit(WaterDetectStatus.LeakDetectAlert.bitNum, status)) sb.append(" " + WaterDetectStatus.LeakDetectAlert.name());
            if (AMPSAccessForWinch.testBit(WaterDetectStatus.LeakDetectFault.bitNum, status)) sb.append(" " + WaterDetectStatus.LeakDetectFault.name());
            if (AMPSAccessForWinch.testBit(WaterDetectStatus.CircuityFailure.bitNum, status)) sb.append(" " + WaterDetectStatus.CircuityFailure.name());
            // This performs the resetting status read, so the port statistics restart each time a
            // fault is reported.
            sb.append(" ").append(RetrievePortStatus());
            final Pair<Boolean, String> val = new Pair<>(true, sb.toString());
            return val;
        } else {
            final Pair<Boolean, String> val = new Pair<>(false, "Water Detect in "+ module.name() +" has no leaks");
            return val;
        }
    } // end CheckForLeaks

    /**
    *  Reads the port status registers (with reset) and returns them as text.
    */
    public  String RetrievePortStatus() throws WinchException
    {
        // Reads PORT_STATUS_0_RESET. out is status, wd_avg, wd_max, wd_min, off_time, on_time, and
        // the status word out[0] is not reported.
        int[] out = ampsAccess.portDumpNCData(address, 
        WaterDetect.PORT_STATUS_0_RESET.fieldIndex, 
        WaterDetect.PORT_STATUS_0_RESET.numFieldsToRead);
        StringBuilder sb = new StringBuilder();
        // The output order differs from the read order, so each index is tied to its position in
        // the group array, not to its line here.
        sb.append(" OnTime ").append(out[5]).append("s"); // total on time of power
        sb.append(" OffTime ").append(out[4]).append("s"); // total off time of power
        sb.append(" DetectionAverage ").append(out[1]).append("mV");
        sb.append(" DetectionMin ").append(out[3]).append("mV");
        sb.append(" DetectionMax ").append(out[2]).append("mV");
        return sb.toString();
    }
}
