/*
 * Sends a powered move-home control word and checks the outcome against a target of 0.0 metres.
 * The drum position read in the initial hook seeds the validator, and the position read in the
 * final hook is validated against home within the model's undershoot and overshoot tolerances.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import org.java_websocket.WebSocket;

public class GoHomeCommand extends SetBitsCommand
{
    private final MoveTargetValidator validator;
    
    public GoHomeCommand(TimeInterval moveTimeout, String control, Service parent, AMPSAccess amps, CommandAPI api, WebSocket requester)
    {
        super(getBits(),moveTimeout,control,parent,amps,api,requester);
        
        this.validator = new MoveTargetValidator(parent,api,api.getModel(),0.0,api.getUndershootTolerance(), api.getOvershootTolerance());

        setInitial((notUsed)->
        {
            validator.initStartCounts(api.getLastDrumPos(amps));
        });
        
        setFinal((notUsed)->
        {
            validator.validateTarget(api.getLastDrumPos(amps));
        });
    }
    
    /**
     * Builds a fresh bit set on each call; it is static because the super constructor needs it
     * before any field exists.
     */
    private static WinchControlBits getBits()
    {
        return new WinchControlBits()
                .setPower(true)
                .setMoveCommand(MoveCommandSubFunction.MOVE_HOME);
    }

    @Override public String toString()
    {
        return toString("GoHome");
    }
}
