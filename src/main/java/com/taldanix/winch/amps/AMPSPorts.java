/*
 * Lookup tables that tie AMPS device type codes and port IDs to named constants for the winch,
 * sinker and thin-line power comms devices. WinchDeviceIndentifiers maps a numeric device type to
 * a constant with its slot number, and falls back to UNDEFINED when nothing matches.
 * WinchAmpsPorts gives each port a 32-bit ID, with an optional pressure/temperature variant.
 * WinchPorts, ThinLinePowerCommsPort and SinkerPorts each pair a port type with an index per
 * device. The two formatToHex overloads render IDs as unsigned hex.
 */
package com.taldanix.winch.amps;

import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000.PressAndTempType;

/**
 * AMPS port references for the PDC devices (Winch and Sinker) and the
 * ThinLine power comms device.
 */

public class AMPSPorts {
    // Identifies winch devices by type and slot number
    public enum WinchDeviceIndentifiers {
        // type,slotNumber
        PDCWinch(41,0),PDCSinker(42, 0xc0), ThinLinePowerComs(39, 1), UNDEFINED(0,-1);

        public int type;
        public int slotNumber;

        WinchDeviceIndentifiers(int t, int s) {
            type=t; slotNumber=s;
        }
        
        /**
         * Walks values() in declaration order and returns the name of the first constant whose
         * type matches, so 42 gives "PDCSinker". An unknown code such as 7 gives "UNDEFINED", and
         * so does 0, because UNDEFINED's own type is 0.
         */
        public static String StringFromInt(int type) {
            for( var t : WinchDeviceIndentifiers.values()) {
                if( t.type == type) {
                    return t.name();
                }
            }
            return WinchDeviceIndentifiers.UNDEFINED.name();
        }

        /**
         * Same linear search as StringFromInt, but returns the constant itself, so 39 gives
         * ThinLinePowerComs and any unmatched code gives UNDEFINED rather than null.
         */
        public static WinchDeviceIndentifiers FromInt(int type) {
            for( var t : WinchDeviceIndentifiers.values()) {
                if( t.type == type) {
                    return t  ;
                }
            }
            return WinchDeviceIndentifiers.UNDEFINED;
        }
    }


    /**
     * Uses the unsigned form so that IDs with bit 31 set print as their bit pattern: 0xF0000001
     * gives "f0000001", not a negative number. The output is lowercase with no prefix or zero
     * padding, so 1 gives "1".
     */
    public static String formatToHex(int i) {
        return Integer.toUnsignedString(i, 16);
    }

    public static String formatToHex(long i) {
        return Long.toUnsignedString(i, 16);
    }

    public enum WinchAmpsPorts {
        ModuleDescription(  0x00000001),
        /**
         * IDs from 0xF0000000 upward are negative as an int, so compare them with == and not by
         * ordering.
         */
        PDCInfo(            0xF0000001),
        PDCStatusAndDiagnostics (0xF0020000),
        Regulator(          0x40010005),
        Power(              0x40020000),
        PDCSearch(          0xF0010000),
        Temperature(        0x60050000),
        WaterDetect(        0x60090000),
        /**
         * The three pressure/temperature constants share port ID 0x600A0000, so portID alone
         * cannot tell them apart; only pressureType distinguishes them.
         */
        PressureAndTemperatureInternal( 0x600A0000, PressAndTempType.Internal),
        PressureAndTemperatureExternal( 0x600A0000, PressAndTempType.External),
        PressureAndTemperatureHighSensitivity( 0x600A0000, PressAndTempType.HighSensitivity),
        WinchController(        0x600C0001),
        ThinLinePowerControl(   0x600D0000), // ThinLinePower AMPS Port 
        WinchModemHardwareSettings (0x60100000), 
        WinchModemCommunicationControl (0x60101000), 
        WinchModemAggregator(   0x60102000), 
        SinkerModemAggregator( 0x60102100), 
        ThinLineGroundFaultDetection (0x60120000), 
        ThinLineCorrosionControl( 0x60130000), 
        ;

        public final int portID;
        public final PressAndTempType pressureType;

        /**
         * Ports without a variant get UNDEFINED, which toString uses to leave the suffix empty.
         */
        WinchAmpsPorts(int portID){this.portID=portID;this.pressureType = PressAndTempType.UNDEFINED;}
        WinchAmpsPorts(int portID, PressAndTempType ptt){this.portID=portID;this.pressureType = ptt;}

        @Override
        public String toString() {
            // PDCInfo renders as "PDCInfo (f0000001) " with a trailing space, while
            // PressureAndTemperatureInternal renders as "PressureAndTemperatureInternal (600a0000)
            // Internal".
            return name()+" ("+Integer.toUnsignedString(portID, 16)+") "+(pressureType == PressAndTempType.UNDEFINED?"":pressureType.name());
        }
    }
    

    /**
     * Per-device port list for the winch, with indexes 0 through 11 in declaration order; unlike
     * WinchAmpsPorts, it carries no pressure type.
     */
    public enum WinchPorts {
        ModuleDescription(      0x00000001, 0),
        PDCInfo(                0xF0000001, 1),
        PDCStatusDiag(          0xF0020000, 2),
        RegulatorPDC(           0x40010005, 3),
        Power(                  0x40020000, 4),
        PDCSearch(              0xF0010000, 5),
        PressureTemperature_6(  0x600A0000, 6),
        WaterDetection(         0x60090000, 7),

        WinchControl(0x600C0001,8),

          WinchModemHW (0x60100000,9),
          WinchModemCtl(0x60101000,10),
          WinchModemAggregator(0x60102000, 11),
              ;
        
        final int portType, portIdx;

        @Override
        public String toString() {
            // %08X pads with zeros and uses uppercase, so the first constant prints
            // "ModuleDescription: type=0x00000001 index=0".
            return String.format("%s: type=0x%08X index=%d", name(),portType,portIdx);
        }

        WinchPorts(int type, int idx) {
            portType=type;
            portIdx = idx;
        }

        public int getPortType() {
            return portType;
        }

        public int getPortIdx() {
            return portIdx;
        }
    }

    public enum ThinLinePowerCommsPort {
        ModuleDescription(      0x00000001, 0),
        RegulatorMonitor(       0x40010002, 1),
        /**
         * Power2 and Power3 share type 0x40020000, so only the index separates them.
         */
        Power2(                 0x40020000, 2),
        Power3(                 0x40020000, 3),
        Temperature(            0x60050000, 4),
        ThinLinePower(          0x600D0000, 5), // Actually called ThinLinePowerControl(
        WinchModemHW (          0x60100000, 6),
        WinchModemCtl(          0x60101000, 7),
        TLPowerCommsModemAggregator(0x60102200, 8),

        ;

        final int portType, portIdx;

        @Override
        public String toString() {
            return String.format("%s: type=0x%08X index=%d", name(),portType,portIdx);
        }

        ThinLinePowerCommsPort(int type, int idx) {
            portType=type;
            portIdx = idx;
        }

        public int getPortType() {
            return portType;
        }

        public int getPortIdx() {
            return portIdx;
        }
    }

    public enum SinkerPorts {
        ModuleDescription(      0x00000001, 0),
        PDCInfo(                0xF0000001, 1),
        PDCStatusDiag(          0xF0020000, 2),
        RegulatorPDC(           0x40010005, 3),
        Power(                  0x40020000, 4),
        PDCSearch(              0xF0010000, 5),
        /**
         * Three entries share type 0x600A0000 at indexes 6, 7 and 8, so lookups by type alone
         * would be ambiguous.
         */
        PressureTemperature_6(  0x600A0000, 6),
        PressureTemperature_7(  0x600A0000, 7),
        PressureTemperature_8(  0x600A0000, 8),
        TLFaultDetect(          0x60120000, 9), // Thin Line Ground Fault Detection
        TLCorrosionCtl(         0x60130000, 10),  // Thin Line Corrosion Control    
        SinkerModemAggregator( 0x60102100, 11),
        ;

        final int portType, portIdx;

        @Override
        public String toString() {
            return String.format("%s: type=0x%08X index=%d", name(),portType,portIdx);
        }

        SinkerPorts(int type, int idx) {
            portType=type;
            portIdx = idx;
        }

        public int getPortType() {
            return portType;
        }

        public int getPortIdx() {
            return portIdx;
        }
    }

}
