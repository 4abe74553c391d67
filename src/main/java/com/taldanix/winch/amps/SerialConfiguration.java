/*
 * Decodes a packed 32-bit serial-port settings word into baud rate, stop bits, parity and data
 * size, or builds the same settings from enum values. The word constructor masks each bit field
 * out and keeps both the raw code and its enum constant; the typed constructor fills the raw codes
 * from each constant's firmwareType. Equality and hashing use only the baud rate and the raw
 * codes, so objects built either way compare equal when their codes match.
 */
package com.taldanix.winch.amps;

import com.taldanix.winch.services.WinchStatus;

/**
 * The serial configuration is a number containing the parity, stopBit, dataSize and baudRate in various bits.
 */
public class SerialConfiguration {
    /**
     * The baud rate occupies the low 20 bits, so it can hold values up to 1048575; 115200 fits.
     */
    public static final int baudRateMask = WinchStatus.fieldMask(0, 19);

    public static final int stopBitMask = WinchStatus.fieldMask(20, 21);
    public static final int parityMask = WinchStatus.fieldMask(22, 23);

    public static final int dataSizeMask = WinchStatus.fieldMask(24, 24);

    /**
     * Metadata item: Baud Rate in bits/second [NNNN] 115200 
     */
    public final int baudRate;

    /**
     * Metadata item: 00:1 stop bit, 01:1.5 stop bits,10:2 stop bits, 11:reserved
     */
    public final StopBitsInfo stopBit;
    public final int stopBitRaw;

    /**
     * Metadata item : 00:no parity, 01:no parity, 10:even parity, 11:odd parity
     * Actually (firmwareType < 2 ? None : 1 == (firmwareType % 2) ? Odd : Even) ;
     */
    public final Parity parity;
    public final int parityRaw;

    /**
     * Metadata item: 0:8 bits data size (default),  1:9 Bits data size
     */
    public final DataSize dataSize;
    public final int dataSizeRaw;


    public enum Parity {
        NoParity(         0),
        /**
         * Codes 0 and 1 both mean no parity but get separate constants, so a raw code of 1 maps to
         * a constant whose firmwareType gives back 1.
         */
        NoParityDuplicate(1),
        EvenParity(       2),
        OddParity(        3);

        public final int firmwareType;

        Parity(int type) { firmwareType = type; }

        public static Parity FromInt(int type) {
            switch (type) {
                case 1: return NoParityDuplicate;
                case 0: return NoParity;
                case 2: return EvenParity;
                case 3: return OddParity;
                default: throw new IllegalArgumentException(
                        "Unknown DataSizeAndParity type "
                                + type
                                + ". Should be between "
                                + NoParity.firmwareType
                                + " and "
                                + OddParity.firmwareType);
            }
        }
    }

    public enum DataSize {
        EightBits(0),
        NineBits( 1);

        public final int firmwareType;

        DataSize(int type) { firmwareType = type; }

        public static DataSize FromInt(int type) {
            switch (type) {
                case 0: return EightBits;
                case 1: return NineBits;
                default:
                    throw new IllegalArgumentException("Unknown Parity type specified ("
                            + type
                            + "). Needs to be 0 (even) or 1 (odd)");
            }
        }
    }
    public enum StopBitsInfo {
        /**
         * value is the stop-bit count and firmwareType is the encoded field; fromStopBits looks up
         * by count and FromInt by code, so two stop bits has count 2 and code 2.
         */
        OneStopBit(   1, 0),
        TwoStopBits(  2, 2);

        public final int value;
        public final int firmwareType;

        StopBitsInfo(int value, int type) {
            this.value = value;
            this.firmwareType = type;
        }

        public static StopBitsInfo fromStopBits(int stopBits) {
            if( stopBits == OneStopBit.value)  return OneStopBit;
            if( stopBits == TwoStopBits.value) return TwoStopBits;
            throw new IllegalArgumentException("Unknown stop bit firmware type " + stopBits);
        }

        public static StopBitsInfo FromInt(int type) {
            switch(type) {
                case 0: return OneStopBit;
                case 2: return TwoStopBits;
                default: throw new IllegalArgumentException("Unknown stop bit firmware type " + type);
            }
        }
    }

    public SerialConfiguration(int comBits) {
        // The baud field starts at bit 0, so masking alone yields the number without a shift.
        baudRate    =                comBits & baudRateMask;
        // Each shift passed to getMaskedValue is the low bit of its mask; a word whose bits 21:20
        // are 10 gives stopBitRaw 2, which decodes to TwoStopBits.
        stopBitRaw  = AMPSAccessForWinch.getMaskedValue(comBits, stopBitMask, 20);
        parityRaw   = AMPSAccessForWinch.getMaskedValue(comBits, parityMask, 22);
        dataSizeRaw = AMPSAccessForWinch.getMaskedValue(comBits, dataSizeMask, 24);
        // The enum lookups run after the raw codes are extracted; a stop-bit code of 1 or 3 has no
        // constant, so FromInt throws IllegalArgumentException and no object is created.
        stopBit     = StopBitsInfo.FromInt(stopBitRaw);
        parity      = Parity.FromInt(parityRaw);
        dataSize    = DataSize.FromInt(dataSizeRaw);
    }
    /**
     * The raw codes are copied from each constant's firmwareType, so equals and hashCode treat
     * this object like one decoded from the matching word.
     */
    public SerialConfiguration(int baudRate, StopBitsInfo sbi, Parity p, DataSize d) {
        this.baudRate = baudRate;
        stopBit = sbi;
        stopBitRaw = sbi.firmwareType;
        parity = p;
        parityRaw = p.firmwareType;
        dataSize = d;
        dataSizeRaw = d.firmwareType;
    }

    @Override
    public String toString() {
        // The enum names are looked up again from the raw codes rather than read from the stored
        // enum fields.
        return "SerialConfig: "
                + baudRate + " baud "
                + StopBitsInfo.FromInt(stopBitRaw) + " "
                + Parity.FromInt(parityRaw) + " "
                + DataSize.FromInt(dataSizeRaw);
    }

    @Override public boolean equals(Object o) {
        if(o == null)  return false;
        if(getClass() != o.getClass()) return false;
        SerialConfiguration sc = (SerialConfiguration)o;
        return baudRate == sc.baudRate
            && stopBitRaw == sc.stopBitRaw
            && parityRaw == sc.parityRaw
            && dataSizeRaw == sc.dataSizeRaw;
    }

    @Override public int hashCode() {
        int hash = 7;
        // Mixes the same four fields that equals compares, so equal objects always produce equal
        // hashes.
        hash = 97 * hash + this.baudRate;
        hash = 97 * hash + this.stopBitRaw;
        hash = 97 * hash + this.parityRaw;
        hash = 97 * hash + this.dataSizeRaw;
        return hash;
    }
}
