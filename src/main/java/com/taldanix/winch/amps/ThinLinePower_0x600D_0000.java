/*
 * Controls ThinLine power and decodes its status and config words. The field enum gives indices
 * for the status, config and frequency-sweep values plus a group field. The status enum gives the
 * bit positions used for toggling and fault detection, and ConfigStartupMode pulls a startup mode
 * out of the config word. GetAllInfo formats the six values at indices 0 to 5, and TogglePower
 * delegates to the inherited toggle with the TurningOn bit, a fixed 30-second wait and fault bits
 * 1 to 14.
 */
package com.taldanix.winch.amps;

import static com.taldanix.winch.amps.WinchPortAbstract.RWState.RO;
import static com.taldanix.winch.amps.WinchPortAbstract.RWState.RW;

import com.taldanix.winch.services.Val;
import com.taldanix.winch.services.WinchException;

public class ThinLinePower_0x600D_0000 extends WinchPortAbstract {
    
    // time to wait for ThinLine power to come on, in seconds
     private final int waitForPowerOnSeconds = 30;
    
    
    public ThinLinePower_0x600D_0000(AMPSAccessForWinch ampsAccess, 
            AMPSPorts.WinchDeviceIndentifiers module) throws WinchException {
        // Passes the status enum values to the superclass along with the ThinLinePowerControl port
        // type.
        super(ampsAccess, module, AMPSPorts.WinchAmpsPorts.ThinLinePowerControl, ThinLinePowerCtrlStatus.values());
    }
    
    /**
     * Indices skip 6 and 7 and jump to 16 and 128, so ordinal and fieldIndex differ; use
     * fieldIndex when addressing the port.
     */
    public static enum ThinLinePowerCtrlFields {

        CONTROL_OR_STATUS(0, RW, false),
        CONFIG(1, RW, true),
        target(2, RW, false),
        start(3, RW, false),
        step(4, RW, false),
        dwell(5, RO, false),
        farray0(8, RO, false),
        farray8(16, RO, false),
        /**
         * Built with the group constructor, so it is read-only with numFieldsToRead 2 even though
         * both members are read-write. Its members are referenced by simple name, so they must
         * stay declared before it.
         */
        STATUS_AND_NOW(128, new ThinLinePowerCtrlFields[] {
            CONTROL_OR_STATUS,
            CONFIG
        })
        ;
        public final int fieldIndex;
        public final RWState rwState;
        public final boolean isConfig;

        // if fieldIndex is a container of multiple fields 
        public final ThinLinePowerCtrlFields[] group;
        public final int numFieldsToRead;
        
        ThinLinePowerCtrlFields(int _fieldIndex, RWState _rwState, boolean _isConfig) {
            fieldIndex = _fieldIndex;
            rwState = _rwState;            
            isConfig = _isConfig;
            group = null;
            numFieldsToRead = 1;
        }
        
        ThinLinePowerCtrlFields(int _fieldIndex, ThinLinePowerCtrlFields[] _group) {
            fieldIndex = _fieldIndex;
            rwState = RO;            
            isConfig = false;            
            group = Val.notNull(_group, "group");
            numFieldsToRead = _group.length;
        }
        
        ThinLinePowerCtrlFields(int _fieldIndex, ThinLinePowerCtrlFields[] _group, int _numFieldsToRead) {
            fieldIndex = _fieldIndex;
            rwState = RO;            
            isConfig = false;       
            group = Val.notNull(_group, "group");
            numFieldsToRead = _numFieldsToRead;
        }
    }    
    
    /**
     * Bit positions within the status word; bits 0 to 4 and 15 to 17 are named.
     */
    public enum ThinLinePowerCtrlStatus implements FieldDefaults {
        PowerState(0),
        Fault(1),
        ThinLinePowerFault(2),
        CommsPowerFault(3),
        ModemPowerFault(4),
        FaultHighBit(15),
        TurningOn(16),
        PowerMonitorActive(17);

        public final int bitNum, bitMask;

        ThinLinePowerCtrlStatus(int bit) {
            bitNum = bit;
            bitMask = 1 << bitNum;
        }
          
        @Override
        public int GetBitMask() {
            return bitMask;
        }

        @Override
        public int GetBitNum(){
            return bitNum;
        }
        
        /**
         * Covers the range from Fault up to but excluding FaultHighBit: length 15 - 1 = 14,
         * holding bits 1 through 14. Bit 15 itself and the TurningOn and PowerMonitorActive bits
         * are therefore never treated as faults.
         */
        public static int[] GetFaultBitsArray() { 
            int[] array = new int[FaultHighBit.bitNum - Fault.bitNum];
            for(int i = 0; i < array.length; i++){
                array[i] = i + Fault.bitNum;
            }
            return array;
        }
    }
    
    
    /**
     * Config-word mask for the power-monitor flag at bit 20, paired with shift 20 in
     * StringOfConfigBits.
     */
    public static final int powerMonitorModeOn_mask = AMPSAccessForWinch.makeMask(20);
    
    /**
     * Startup mode stored in the config word from bit 16, isolated with the mask fieldMask(16,
     * 19).
     */
    public enum ConfigStartupMode {
        FixedFrequency(0),
        SteppedFrequency(1),
        TableOfFrequencies(2),
        UNDEFINED(3);

        /**
         * Not used by fromConfigBits, which maps numbers through its own switch, so editing these
         * values does not change decoding.
         */
        public final int type;
        public static final int startBit = 16;
        public static final int bitMask = AMPSAccessForWinch.fieldMask(startBit, 19);

        ConfigStartupMode(int _type) {
            type = _type;
        }

        public static ConfigStartupMode fromConfigBits(int configBits) {
            int num = AMPSAccessForWinch.getMaskedValue(configBits, bitMask, startBit);
            // Only 0, 1 and 2 map to a real mode; 3 and any other decoded value give UNDEFINED.
            // For example, a masked value of 2 yields TableOfFrequencies.
            switch (num) {
                case 0:
                    return FixedFrequency;
                case 1:
                    return SteppedFrequency;
                case 2:
                    return TableOfFrequencies;
                default:
                    return UNDEFINED;
            }
        }
    }

    @Override
    public String StringOfConfigBits(int configBits){
        // Extracts the power-monitor flag from bit 20 of the config word.
        int powerMonitorModeOn = AMPSAccessForWinch.getMaskedValue(configBits,
                powerMonitorModeOn_mask, 20);
        // The result reads "StartupMode <mode name> PowerMonitorMode <masked number>".
        return "StartupMode " + ConfigStartupMode.fromConfigBits(configBits).name()
                + " PowerMonitorMode " + powerMonitorModeOn;
    }

    @Override
    public String GetAllInfo() throws WinchException{
        StringBuilder sb = new StringBuilder();
        try{
            // out[0] to out[5] line up with CONTROL_OR_STATUS, CONFIG, target, start, step and
            // dwell, which hold indices 0 to 5.
            int[] out = GetAllInfoAndReturnArray();

            sb.append(StringOfStatusBits(out[0]));
            sb.append(" Config: ").append(StringOfConfigBits(out[1]));
            sb.append(" TargetFrequency: " + out[2] + "(Hz)");
            sb.append(" StartFrequencyStepped: " + out[3] + "(Hz)");
            sb.append(" CurrentStepFrequency: " + out[4] + "(Hz)");
            sb.append(" DwellTime: " + out[5]+"(ms)");
            
        } catch(WinchException ex){
            // Errors are appended to the partial text instead of thrown.
            sb.append(ThinLinePower_0x600D_0000.class.getName() + 
                    ": error: couldn't get fields: " + ex.getMessage());
        }
        return sb.toString();
    }
    
    
    /**
     * Six values from index 0, covering exactly fields 0 to 5; the farray and group fields are not
     * included.
     */
    public int[] GetAllInfoAndReturnArray() throws WinchException{
        return ampsAccess.portDumpNCData(address, ThinLinePowerCtrlFields.CONTROL_OR_STATUS.fieldIndex, 6);
    }    

    @Override
    public int TogglePower(boolean powerState) throws WinchException {
        // Passes true with TurningOn (bit 16) in the slot where the sinker payload passes false
        // and 0, uses the fixed 30-second wait, and treats bits 1 to 14 as faults.
        return TogglePower(powerState, ThinLinePowerCtrlFields.CONTROL_OR_STATUS.fieldIndex,
                ThinLinePowerCtrlStatus.PowerState.bitNum, true,
                ThinLinePowerCtrlStatus.TurningOn.bitNum, waitForPowerOnSeconds, 
                ThinLinePowerCtrlStatus.GetFaultBitsArray());
    }    
}
