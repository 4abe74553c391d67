/*
 * Moves the winch to a cable length given either absolutely or relative to the current drum
 * position, in manual or auto mode. The initial hook resolves the absolute target in metres and
 * drum counts, builds a validator from the starting counts and writes the turn command to the
 * winch. The final hook, given the status bits, checks the ending drum position against the target
 * and chooses which error to raise.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import org.java_websocket.WebSocket;

public class GoToPosCommand extends SetBitsCommand
{
    private final double target;

    private final boolean manual;

    private final boolean absolute;

    private Double absTarget = null;

    private Integer drumPosTarget = null;

    private MoveTargetValidator validator = null;

    public GoToPosCommand( double target, boolean absolute, boolean manual, TimeInterval timeout,
        String control, Service parent, AMPSAccess amps, CommandAPI winch, WebSocket requester )
    {
        super(getBits(manual),timeout,control,parent,amps,winch,requester);

        this.target = target;
        this.manual = manual;
        this.absolute = absolute;

        /* we need the model config for endpoint values so we can determine absolute position, check target */
        setInitial( (notUsed)->
        {
            WinchModelConfig wmc = winch.getModel();

            int lastDrumPos = winch.getLastDrumPos(amps);

            TurnCmdBits turnCmdBits;

            if ( absolute )
            {
                turnCmdBits = TurnCmdBits.absolute(target,winch.getModel());
                absTarget = target;
                drumPosTarget = wmc.countsAtLength(target);
            }
            else
            {
                winch.getLastPollingData();

                double currentPos = wmc.lengthAtCounts(lastDrumPos);
                // Relative example: at 12.0 m with a target of -2.5, absTarget becomes 9.5 m and
                // drumPosTarget is that length converted to counts by the model.
                absTarget = currentPos + target;
                drumPosTarget = wmc.countsAtLength(absTarget);

                turnCmdBits = TurnCmdBits.relative(target,currentPos,wmc);
            }

            // The validator is created here and not in the constructor because the absolute target
            // is known only once the drum position has been read.
            validator = new MoveTargetValidator(parent,winch,winch.getModel(),absTarget,winch.getUndershootTolerance(),winch.getOvershootTolerance());

            validator.initStartCounts(lastDrumPos);

            winch.writeConfigAndUpdateCache(WinchPortField.TURN_CMD,turnCmdBits.getBits());
        });

        setFinal( (statusBits)->
        {
            WinchException wex = null;
            try
            {
                validator.validateTarget(winch.getLastDrumPos(amps));
            }
            catch ( WinchException w1 )
            {
                wex = w1;
            }

            // A failed validation is reported as a device fault when the status bits show one;
            // otherwise the validator's own error is rethrown. A passing validation never throws,
            // even when the bits show a fault.
            if ( statusBits.actuallyFaulted() && wex != null )
            {
                throw new WinchException(WinchException.Subtype.FAULT_OR_ERROR_REPORT,"Error: " + statusBits);
            }
            else if ( statusBits.actuallyFaulted() == false && wex != null )
            {
                throw wex;
            }
        });
    }

    public static WinchControlBits getBits( boolean manualMove )
    {
        WinchControlBits result = new WinchControlBits()
                .setPower(true)
                .setMoveCommand( manualMove? MoveCommandSubFunction.MOVE_MANUAL : MoveCommandSubFunction.MOVE_AUTO );
        return result;
    }

    public double getTarget()
    {
        return target;
    }

    @Override public String toString()
    {
        StringBuilder sb = new StringBuilder()
                .append("GoToPos ");
        if ( !absolute )
        {
            sb.append("relative ");
        }
        sb.append(StdNumberFormat.metersFmt.format(target));
        if ( manual )
        {
            sb.append(" manual");
        }
        return sb.toString();
    }
}
