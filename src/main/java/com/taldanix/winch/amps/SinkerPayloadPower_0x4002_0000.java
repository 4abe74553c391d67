/*
 * Controls power for the sinker payload port and reports its status word. The constructor swaps in
 * a wait-time observable from the parent service under the key SinkerPayloadWaitForPowerOnSeconds,
 * seeded with a 30-second default. TogglePower reads that value on each call, then delegates to
 * the inherited power toggle with control field 0, the PowerState bit and the fault bits.
 * GetAllInfo reads six values from index 0 but only formats the first.
 */
package com.taldanix.winch.amps;

import static com.taldanix.winch.amps.WinchPortAbstract.RWState.RO;
import static com.taldanix.winch.amps.WinchPortAbstract.RWState.RW;

import com.taldanix.util.ObservableObject;
import com.taldanix.winch.services.Val;
import com.taldanix.winch.services.WinchException;

public class SinkerPayloadPower_0x4002_0000 extends WinchPortAbstract {
    
    
    /**
     * Default wait in seconds, used to seed the observable below.
     */
    public static final int waitForPowerOnSecondsDefault = 30;
    /**
     * Replaced in the constructor by the object that getObservable returns, so the instance
     * actually read is the one the parent service holds.
     */
    private ObservableObject<Integer> waitForPowerOnSeconds = 
            new ObservableObject<>(waitForPowerOnSecondsDefault);
    
    public SinkerPayloadPower_0x4002_0000(AMPSAccessForWinch ampsAccess, 
            AMPSPorts.WinchDeviceIndentifiers module) throws WinchException {
        super(ampsAccess, module, AMPSPorts.WinchAmpsPorts.Power, SinkerPayloadPowerCtrlStatus.values());
        waitForPowerOnSeconds = ampsAccess.getParentService().getObservable(
                "SinkerPayloadWaitForPowerOnSeconds", 
                waitForPowerOnSeconds, "Time to wait for Sinker Payload to power on in seconds");
    }
    
    
    /**
     * Two fields: the control/status word at index 0 and a config word at index 1 flagged as
     * config; no constant uses the group constructors.
     */
    public static enum SinkerPayloadPowerCtrlFields {

        CONTROL_OR_STATUS(0, RW, false),
        CONFIG(1, RW, true),    
        ;
        public final int fieldIndex;
        public final RWState rwState;
        public final boolean isConfig;

        // if fieldIndex is a container of multiple fields 
        public final SinkerPayloadPowerCtrlFields[] group;
        public final int numFieldsToRead;
        
        SinkerPayloadPowerCtrlFields(int _fieldIndex, RWState _rwState, boolean _isConfig) {
            fieldIndex = _fieldIndex;
            rwState = _rwState;            
            isConfig = _isConfig;
            group = null;
            numFieldsToRead = 1;
        }
        
        SinkerPayloadPowerCtrlFields(int _fieldIndex, SinkerPayloadPowerCtrlFields[] _group) {
            fieldIndex = _fieldIndex;
            rwState = RO;
            isConfig = false;            
            group = Val.notNull(_group, "group");
            numFieldsToRead = _group.length;
        }
        
        SinkerPayloadPowerCtrlFields(int _fieldIndex, SinkerPayloadPowerCtrlFields[] _group, int _numFieldsToRead) {
            fieldIndex = _fieldIndex;
            rwState = RO;            
            isConfig = false;       
            group = Val.notNull(_group, "group");
            numFieldsToRead = _numFieldsToRead;
        }
    }

    /**
     * Status bit positions; each mask is 1 shifted left by the bit, so PowerState is 1 and Fault
     * is 2.
     */
    public enum SinkerPayloadPowerCtrlStatus  implements FieldDefaults {
        PowerState(0),
        Fault(1);

        public final int bitNum, bitMask;

        SinkerPayloadPowerCtrlStatus(int bit) {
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
         * Only bit 1 counts as a fault when toggling power.
         */
        public static int[] GetFaultBitsArray() { 
            return new int[] { Fault.bitNum };
        }
    }

    @Override
    public String GetAllInfo() throws WinchException{
        StringBuilder sb = new StringBuilder();
        try{
            // Only out[0], the status word, appears in the report.
            int[] out = GetAllInfoAndReturnArray();
            sb.append(StringOfStatusBits(out[0]));
            
        } catch(WinchException ex){
            // Errors are appended to the text instead of thrown, so callers always receive a
            // string.
            sb.append(SinkerPayloadPower_0x4002_0000.class.getName() + 
                    ": error: couldn't get fields: " + ex.getMessage());
        }
        return sb.toString();
    }
    
    /**
     * Six values starting at CONTROL_OR_STATUS (index 0), returned raw to the caller.
     */
    public int[] GetAllInfoAndReturnArray() throws WinchException{
        return ampsAccess.portDumpNCData(address, SinkerPayloadPowerCtrlFields.CONTROL_OR_STATUS.fieldIndex, 6);
    }    


    @Override
    public int TogglePower(boolean powerState) throws WinchException {
        // The false and 0 arguments sit where ThinLinePower passes true and its TurningOn bit, so
        // this port is toggled without that bit. waitForPowerOnSeconds.get() is read fresh on
        // every call.
        return TogglePower(powerState, SinkerPayloadPowerCtrlFields.CONTROL_OR_STATUS.fieldIndex,
                SinkerPayloadPowerCtrlStatus.PowerState.bitNum,
                false, 0, waitForPowerOnSeconds.get(), 
                SinkerPayloadPowerCtrlStatus.GetFaultBitsArray());
    }


    @Override
    public String StringOfConfigBits(int configBits){
        // Config bits are not decoded for this port; any input yields an empty string.
        return "";
    }
}
