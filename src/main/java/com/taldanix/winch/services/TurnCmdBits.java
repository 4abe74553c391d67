/*
 * Builds and decodes a 32-bit turn command word: a count in bits 0 to 23, an absolute-mode flag in
 * bit 29 and, for relative moves, a reel-in direction flag in bit 30. Factory methods take raw
 * counts or metre lengths, which they convert through WinchModelConfig. Every set method returns
 * this when nothing changes, and otherwise a new instance, so a shared instance never changes its
 * bits.
 */
package com.taldanix.winch.services;

public class TurnCmdBits {
    private int bits;


    /**
     * Bit numbers outside 0 to 31 are skipped, so testBit returns false for them.
     */
    private static int makeMask(int... nums)
    {
        int result = 0;
        for (int num : nums) {
            if (num >= 0 && num <= 31) result |= (1 << num);
        }
        return result;
    }

    public boolean testBit(int bitNum) {
        boolean result = ((makeMask(bitNum) & bits) != 0);
        return result;
    }


    /**
     * Ones from lowBit to highBit inclusive, e.g. (0, 23) gives (1 << 24) - 1 = 0xFFFFFF; an
     * inverted range gives 0.
     */
    public static int fieldMask(int lowBit, int highBit) {
        int result;
        if (lowBit > highBit) result = 0;
        else result = ((1 << ((highBit - lowBit) + 1)) - 1) << lowBit;
        return result;
    }

    private static final int countsLowBit = 0;
    private static final int countsHighBit = 23;
    private static final int countsMask = fieldMask(countsLowBit, countsHighBit);


    private static final int modeCommandAbsBit = 29;    //1 abs, 0 rel
    private static final int dirReelInBit = 30;        // 1 reel-in, 0 reel-out.


    public TurnCmdBits() {
        this.bits = 0;
    }

    public TurnCmdBits(int bits) {
        this.bits = bits;
    }

    public static TurnCmdBits absolute(int counts) {
        // Accepts 0 to 8388607 (0x7FFFFF), so this factory never sets bit 23; for example, 1000
        // gives 0x200003E8.
        int bits = (Val.inclusiveBetween(Integer.valueOf(0), Integer.valueOf(8388607), Integer.valueOf(counts))) << countsLowBit;
        bits = bits | (1 << modeCommandAbsBit);
        bits = bits & ~(1 << dirReelInBit);

        TurnCmdBits result = new TurnCmdBits(bits);
        return result;
    }

    public static TurnCmdBits absolute(double positionM, WinchModelConfig wmc) {
        return absolute(wmc.countsAtLength(positionM));
    }

    public static TurnCmdBits relative(int counts) {
        // Stores the magnitude in the count field and the sign in bit 30: -500 gives 0x400001F4
        // (reel-in), while 500 gives 0x1F4 (reel-out).
        int bits = (Val.inclusiveBetween(Integer.valueOf(0), Integer.valueOf(8388607), Integer.valueOf(Math.abs(counts)))) << countsLowBit;
        bits = bits & ~(1 << modeCommandAbsBit);
        if (counts < 0)
            bits = bits | (1 << dirReelInBit);
        TurnCmdBits result = new TurnCmdBits(bits);
        return result;
    }

    public static TurnCmdBits relative(double offsetM, double currentM, WinchModelConfig wmc) {
        // Counts are the difference between the target and current positions' counts, so a
        // negative difference produces a reel-in command.
        int counts = wmc.countsAtLength(offsetM + currentM) - wmc.countsAtLength(currentM);
        return relative(counts);
    }


    public int getBits() {
        return bits;
    }

    public int getCounts() {
        return (bits & countsMask) >> countsLowBit;
    }

    public TurnCmdBits setCounts(int counts) {
        // Bits above the count field are dropped, e.g. setCounts(0x1000005) stores 5.
        int newBits = (bits & ~countsMask) | ((counts << countsLowBit) & countsMask);
        TurnCmdBits result = (newBits == bits) ? this : new TurnCmdBits(newBits);
        return result;
    }

    public boolean isAbsolute() {
        return testBit(modeCommandAbsBit);
    }

    public TurnCmdBits setAbsolute() {
        TurnCmdBits result = (isAbsolute()) ? this : new TurnCmdBits(bits | (1 << modeCommandAbsBit));
        return result;
    }

    public TurnCmdBits setRelative() {
        TurnCmdBits result = (isRelative()) ? this : new TurnCmdBits(bits & ~(1 << modeCommandAbsBit));
        return result;
    }

    public TurnCmdBits setReelingIn() {
        // Also clears the absolute flag, because isReelingIn reports a direction only for relative
        // commands.
        int newBits = (~(1 << modeCommandAbsBit) & bits) | (1 << dirReelInBit);
        TurnCmdBits result = (this.bits == newBits) ? this : new TurnCmdBits(newBits);
        return result;
    }

    public TurnCmdBits setReelingOut() {
        // Clears both flags, which leaves a relative reel-out command.
        int newBits = (~(1 << modeCommandAbsBit) & ~(1 << dirReelInBit) & bits);
        TurnCmdBits result = (this.bits == newBits) ? this : new TurnCmdBits(newBits);
        return result;
    }


    public boolean isRelative() {
        return !isAbsolute();
    }


    /**
     * Absolute commands report neither reel-in nor reel-out.
     */
    public boolean isReelingIn() {
        return isRelative() && testBit(dirReelInBit);
    }

    public boolean isReelingOut() {
        return isRelative() && !testBit(dirReelInBit);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb
                .append("0x").append(Integer.toString(bits, 16).toUpperCase())
                .append(" ")
                .append(getCounts())
                .append(" counts ");
        if (isAbsolute()) {
            sb.append("absolute");
        } else {
            if (isReelingIn()) {
                sb.append("reel-in");
            } else {
                sb.append("reel-out");
            }
        }
        return sb.toString();
    }


}
