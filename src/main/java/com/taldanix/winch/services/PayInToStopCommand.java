/*
 * Pays the line in to the home stop as a fixed sequence of sub-commands and then checks where the
 * drum ended up. makeCommands builds the sequence statically because it must exist before the
 * superclass constructor runs. executeImpl samples the drum position around the inherited
 * execution and logs success or failure against the overshoot and undershoot tolerances.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import java.util.ArrayList;
import java.util.List;

import org.java_websocket.WebSocket;

/**
 * Pays the umbilical in by seeking the home position, then with zeroCount makes that
 * position count 0, and reports whether the drum position is within the overshoot and
 * undershoot tolerances of home.
 */
public class PayInToStopCommand extends MasterCommand
{      
    public PayInToStopCommand(final boolean zeroCount, 
                              final TimeInterval moveTimeout,
                              final TimeInterval homeTimeout,
                              final String control, 
                              final Service parent, 
                              final AMPSAccess amps, 
                              final CommandAPI api, 
                              final WebSocket requester)
            throws WinchException
    {
        // The sub-commands are built before super() since no instance exists yet; they run in the
        // order they are listed.
        super(makeCommands(zeroCount, moveTimeout, homeTimeout, 
                           control, parent, amps, api, requester),
              control, parent, amps, api, requester);
    }
        
    /*
     * Builds the sub-commands for this command
     */
    private static Command[] makeCommands(final boolean zeroCount, 
                                          final TimeInterval moveTimeout,
                                          final TimeInterval homeTimeout,
                                          final String control,
                                          final Service parent,
                                          final AMPSAccess amps,
                                          final CommandAPI api,
                                          final WebSocket requester
                                          )
            throws WinchException
    {
        // A seek-home move with power on, then with zeroCount the zero-count step.
        final List<Command> commands = new ArrayList<>();

        // Power on is set in the same bits as the seek-home move; the anonymous subclass only
        // changes the name shown in logs.
        commands.add(new SetBitsCommand(new WinchControlBits().setPower(true)
                                                              .setMoveCommand(MoveCommandSubFunction.SEEK_HOME),
                                        moveTimeout, 
                                        control, parent, amps, api, requester)
        {
            @Override
            public String toString()
            {
                return toString("SeekHome");
            }
        });
        // Zeroing follows the seek, so the count is reset at the position the seek reached.
        if (zeroCount)
        {
            commands.add(ZeroCountCommand.makeSetHomeCommand(homeTimeout, control, parent, amps, api, requester));
        }

        // The empty array only supplies the element type; the result holds one or two commands.
        return commands.toArray(new Command[0]);
    }

    /*
     * Runs the sub-commands, then reports where they left the drum
     */
    @Override
    protected Object executeImpl() throws Throwable
    {
        // Both samples are the API's last known drum position, in counts.
        final int drumPosBeforePayIn = api.getLastDrumPos(amps);

        final Object result = super.executeImpl();

        final int drumPosAfterPayIn = api.getLastDrumPos(amps);

        // Both bounds are strict and measured from count 0 as home: with overshoot 20 and
        // undershoot 10, 15 and -9 pass while 20 and -10 fail.
        if (drumPosAfterPayIn < api.getOvershootTolerance() &&
                drumPosAfterPayIn > -api.getUndershootTolerance())
        {
            parent.note("PayInToStop Success: Started at a drum position of " + drumPosBeforePayIn +
                    " and reached a drum position" + drumPosAfterPayIn +
                    " that fits within the required tolerance between "
                    + "+" + api.getOvershootTolerance() + " and  -" + api.getUndershootTolerance() + " from the home position.");
        }
        else
        {
            // The outcome is only logged, so it never fails the command.
            parent.warn("ERROR: PayInToStop FAILURE: Started at a drum position of "
                    + drumPosBeforePayIn + " and reached a drum position" + drumPosAfterPayIn +
                    " that DOES NOT fits within the required tolerance between +" + api.getOvershootTolerance() +
                    " and  -" + api.getUndershootTolerance() + " from the home position.");
        }
         
        // The sub-commands' result is returned unchanged, whatever the tolerance check found.
        return result;
    }
    
    @Override
    public String toString()
    {
        return toString("PayInToStop");
    }
}
