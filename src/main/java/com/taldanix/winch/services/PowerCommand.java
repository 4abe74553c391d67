/*
 * Switches winch power on or off with one set-bits write that also clears abort and sends a no-op
 * controller command.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import org.java_websocket.WebSocket;

public class PowerCommand extends SetBitsCommand
{
    private final boolean powerOn;
    
    public PowerCommand(final boolean powerOn,
                        final TimeInterval timeout,
                        final String control,
                        final Service parent,
                        final AMPSAccess amps,
                        final CommandAPI api, 
                        final WebSocket requester)
    {
        // powerOn goes into the bits and also as the superclass's last argument; getBits is static
        // because it runs before the instance exists.
        super(getBits(powerOn), timeout, 
              control, parent, 
              amps, api, requester, powerOn);
        
        // Kept only for the PowerOn/PowerOff name in toString.
        this.powerOn = powerOn;
    }

    private static WinchControlBits getBits(final boolean powerOn)
    {
        return new WinchControlBits().setAbort(false)
                                     .setPower(powerOn)
                                     .setWinchControllerCommand(WinchControllerCommand.NOP);
    }
    
    @Override
    public String toString()
    {
        return toString("Power" + (powerOn ? "On" : "Off"));
    }
}
