package com.taldanix.winch.services;

/**
 * The winch controller's status word, as read from CONTROL_OR_STATUS: the power, abort and busy
 * flags of the control field, its 4-bit command fault code, the four WMC link flags and the drum
 * and motor flags.
 */
public class WinchStatus
{
    //-----------------------------------------------------------
    // bit layout of the status word
    private static final int poweredBit           = 0;
    private static final int moveAbortedBit       = 1;
    private static final int commandBusyBit       = 2;
    private static final int faultLowBit          = 12;
    private static final int faultHighBit         = 15;
    private static final int wmcBadChecksumBit    = 16;
    private static final int wmcNotOKBit          = 17;
    private static final int wmcNoResponseBit     = 18;
    private static final int wmcQueueOverrunBit   = 19;
    private static final int brakeReleasedBit     = 20;
    private static final int drumSlippingBit      = 21;
    private static final int motorStalledBit      = 22;
    private static final int moveTimeoutBit       = 23;
    private static final int underVoltageBit      = 24;

    public final int status;
    public final long timestamp;

    public WinchStatus(int status, long timestamp)
    {
        this.status = status;
        this.timestamp = timestamp;
    }

    /**
     * The bits lo..hi in place, e.g. fieldMask(20, 21) = 0x00300000; 0 when lo > hi.
     */
    public static int fieldMask(int lo, int hi)
    {
        if (lo > hi)
        {
            return 0;
        }
        int width = hi - lo + 1;
        return (width >= 32 ? -1 : (1 << width) - 1) << lo;
    }

    /**
     * The status word with the given flags set, in this layout.
     */
    public static int compose(boolean powered, boolean busy, boolean brakeReleased, ControlFieldCommandFault fault)
    {
        return (powered ? 1 << poweredBit : 0) | (busy ? 1 << commandBusyBit : 0)
                | (brakeReleased ? 1 << brakeReleasedBit : 0) | (fault.code << faultLowBit);
    }

    private boolean bit(int n)
    {
        return (status & (1 << n)) != 0;
    }

    public int getStatus()                      { return status; }
    public boolean isPowered()                  { return bit(poweredBit); }
    public boolean isMoveAborted()              { return bit(moveAbortedBit); }
    public boolean isControlField_CommandBusy() { return bit(commandBusyBit); }
    public boolean isWMC_BadChecksum()          { return bit(wmcBadChecksumBit); }
    public boolean isWMC_NotOK()                { return bit(wmcNotOKBit); }
    public boolean isWMC_NoResponse()           { return bit(wmcNoResponseBit); }
    public boolean isWMC_ResponseQueueOverrun() { return bit(wmcQueueOverrunBit); }
    public boolean isBrakeReleased()            { return bit(brakeReleasedBit); }
    public boolean isDrumSlipping()             { return bit(drumSlippingBit); }
    public boolean isMotorStalled()             { return bit(motorStalledBit); }
    public boolean isMoveTimeout()              { return bit(moveTimeoutBit); }
    public boolean isUnderVoltage()             { return bit(underVoltageBit); }

    /**
     * Never null: the field is four bits wide and every code 0..15 is defined.
     */
    public ControlFieldCommandFault controlFieldCommandFault()
    {
        return ControlFieldCommandFault.fromCode((status & fieldMask(faultLowBit, faultHighBit)) >>> faultLowBit);
    }

    /**
     * A fault other than NO_ERROR and NOP; NOP is what power, abort and stop commands send.
     */
    public boolean actuallyFaulted()
    {
        ControlFieldCommandFault f = controlFieldCommandFault();
        return f != ControlFieldCommandFault.NO_ERROR && f != ControlFieldCommandFault.NOP;
    }

    public boolean isFaultedAndIgnoreNOP()
    {
        return actuallyFaulted();
    }

    @Override
    public String toString()
    {
        return toString(' ');
    }

    /**
     * The word in hex, then every decoded item in a fixed order, joined by the separator.
     */
    public String toString(char separator)
    {
        return String.format("0x%08X", status) + separator + "powered=" + isPowered()
                + separator + "busy=" + isControlField_CommandBusy()
                + separator + "fault=" + controlFieldCommandFault()
                + separator + "aborted=" + isMoveAborted()
                + separator + "brakeReleased=" + isBrakeReleased()
                + separator + "drumSlipping=" + isDrumSlipping()
                + separator + "motorStalled=" + isMotorStalled()
                + separator + "moveTimeout=" + isMoveTimeout()
                + separator + "underVoltage=" + isUnderVoltage()
                + separator + "wmcBadChecksum=" + isWMC_BadChecksum()
                + separator + "wmcNotOK=" + isWMC_NotOK()
                + separator + "wmcNoResponse=" + isWMC_NoResponse()
                + separator + "wmcOverrun=" + isWMC_ResponseQueueOverrun();
    }
}
