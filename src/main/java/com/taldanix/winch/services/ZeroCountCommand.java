package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import org.java_websocket.WebSocket;

/**
 * Master command with a single step that sends power on with SET_HOME, bounded by homeTimeout, so
 * that the present drum position becomes count 0. It does no in-water check: its callers do.
 */
public class ZeroCountCommand extends MasterCommand {

    public ZeroCountCommand(TimeInterval moveTimeout, TimeInterval homeTimeout,
                            String control, Service parent, AMPSAccess amps,
                            CommandAPI api, WebSocket requester) {
        super(new Command[] { makeSetHomeCommand(homeTimeout, control, parent, amps, api, requester) },
                control, parent, amps, api, requester);
    }

    /**
     * The zero-count step, also used by PayInToStopCommand when it zeroes the count.
     */
    static Command makeSetHomeCommand(TimeInterval homeTimeout, String control, Service parent,
                                      AMPSAccess amps, CommandAPI api, WebSocket requester) {
        return new SetBitsCommand(new WinchControlBits().setPower(true)
                .setWinchControllerCommand(WinchControllerCommand.SET_HOME),
                homeTimeout, control, parent, amps, api, requester) {
            @Override
            public String toString() {
                return toString("SetHome");
            }
        };
    }

    @Override
    public String toString() {
        return toString("ZeroCount");
    }
}
