/*
 * Immutable snapshot of a 32-bit motor-controller hardware word, together with the time it was
 * read. Named bits 5 through 19 are read by the is methods. Each set method returns a new instance
 * with one bit changed and the given timestamp, and leaves the original untouched. toString lists
 * the decoded flags for logging.
 */
package com.taldanix.winch.services;

import com.taldanix.util.ISO8601Date;

public class TSMCHwBits {
    private final int bits;
    public final long timestamp;

    // name of each bit is the name of the first output pad it appears on:
    private static final int qIn4Bit = 5;   // not a Reelin controller bit
    private static final int qIn5Bit = 6;   // not a Reelin controller bit
    private static final int qIn0Bit = 7;   // not a Reelin controller bit
    private static final int qIn1Bit = 8;   // not a Reelin controller bit
    private static final int qIn2Bit = 9;   // not a Reelin controller bit
    private static final int qIn3Bit = 10;  // not a Reelin controller bit
    private static final int qOut0UCBit = 11;
    private static final int qOut1UCBit = 12;
    private static final int qOut2UCBit = 13;
    private static final int qOut3UCBit = 14;
    private static final int qOut4UCBit = 15;
    private static final int nResetBit = 16;    //note: active low
    private static final int nSleepBit = 17;    //note: active low
    private static final int faultBit = 18;
    private static final int decayBit = 19;

    /**
     * All bits are clear and the timestamp is 0, so this instance reports the brake as commanded
     * and the controller as not ready.
     */
    public TSMCHwBits() {
        bits = 0;
        timestamp = 0;
    }

    public TSMCHwBits(int bits, long timestamp) {
        this.bits = bits;
        this.timestamp = timestamp;
    }

    public int getBits() {
        return bits;
    }


    /**
     * For a bit number outside 0 to 31, returns this unchanged, including the old timestamp;
     * otherwise returns a copy, e.g. bits 0x800 with setBit(11, false, t) give 0.
     */
    public TSMCHwBits setBit(int bitNum, boolean state, long timestamp) {
        int mask;
        if (bitNum < 0 || bitNum > 31)
            return this;
        else {
            if (state) {
                mask = bits | (1 << bitNum);
            } else {
                mask = bits & ~(1 << bitNum);
            }
            return new TSMCHwBits(mask, timestamp);
        }
    }

    /**
     * Out-of-range bit numbers read as clear instead of throwing.
     */
    public boolean testBit(int bitNum) {
        if (bitNum < 0 || bitNum > 31) return false;
        else return ((1 << bitNum) & bits) != 0;
    }

    /**
     * Inverted: the brake counts as commanded while its pad bit is clear.
     */
    public boolean isBrakeCommanded() {
        return !testBit(qOut0UCBit);
    }

    public TSMCHwBits setBrakeCommanded(boolean state, long timestamp) {
        // Stores the inverse of state, so setBrakeCommanded(true, t) clears bit 11.
        return setBit(qOut0UCBit, !state, timestamp);
    }

    public boolean isBusy() {
        return testBit(qOut1UCBit);
    }

    public TSMCHwBits setBusy(boolean state, long timestamp) {
        return setBit(qOut1UCBit, state, timestamp);
    }

    public boolean isError() {
        return testBit(qOut2UCBit);
    }

    public TSMCHwBits setError(boolean state, long timestamp) {
        return setBit(qOut2UCBit, state, timestamp);
    }

    public boolean isReady() {
        return testBit(qOut3UCBit);
    }

    public TSMCHwBits setReady(boolean state, long timestamp) {
        return setBit(qOut3UCBit, state, timestamp);
    }

    public boolean isBrakeSet() {
        return testBit(qOut4UCBit);
    }

    public TSMCHwBits setBrakeSet(boolean state, long timestamp) {
        return setBit(qOut4UCBit, state, timestamp);
    }

    public boolean isReset() {
        return testBit(nResetBit);
    }

    public TSMCHwBits setReset(boolean state, long timestamp) {
        return setBit(nResetBit, state, timestamp);
    }

    public boolean isAsleep() {
        return testBit(nSleepBit);
    }

    public TSMCHwBits setAsleep(boolean state, long timestamp) {
        return setBit(nSleepBit, state, timestamp);
    }

    public boolean isFaulted() {
        return testBit(faultBit);
    }

    public TSMCHwBits setFaulted(boolean state, long timestamp) {
        return setBit(faultBit, state, timestamp);
    }

    public boolean isDecaying() {
        return testBit(decayBit);
    }

    public TSMCHwBits setDecaying(boolean state, long timestamp) {
        return setBit(decayBit, state, timestamp);
    }

    @Override
    public String toString() {
        // Unsigned hex stops bit 31 from printing as a minus sign.
        StringBuilder sb = new StringBuilder().append("0x").append(Integer.toUnsignedString(bits, 16));
        sb.append(" " + "Timestamp=" + ISO8601Date.format(this.timestamp) + " ");
        if (isBrakeCommanded()) sb.append(" brakeCommanded");
        if (isBusy()) sb.append(" Busy");
        if (isError()) sb.append(" Error");
        // Ready and brake-set always print one of two words, while the other flags print only when
        // set; for example, bits 0x4800 list only ready and brakeNotSet.
        if (isReady()) sb.append(" ready");
        else sb.append(" NotReady");
        if (isBrakeSet()) sb.append(" brakeSet");
        else sb.append(" brakeNotSet");
        if (isReset()) sb.append(" Reset");
        if (isAsleep()) sb.append(" Asleep");
        if (isFaulted()) sb.append(" Faulted");
        if (isDecaying()) sb.append(" decaying");
        return sb.toString();
    }


}
