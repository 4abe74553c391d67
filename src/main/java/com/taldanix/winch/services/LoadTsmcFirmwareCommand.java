/*
 * Builds a one-step sequence that asks the winch controller to load code onto the TSMC from the
 * PDC, writing all sections, and runs it through MasterCommand's sequencing. makeCommands runs
 * before the superclass constructor, so it is static and receives every dependency as a parameter;
 * its array becomes the command iterator. The single step is a SetBitsCommand bounded by
 * homeTimeout.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import java.util.ArrayList;
import java.util.List;

import org.java_websocket.WebSocket;

public class LoadTsmcFirmwareCommand extends MasterCommand {
    /**
     * Command-index codes sent with the load command; fromCode scans the values and returns null
     * for an unknown code, e.g. fromCode(4).
     */
    public enum LoadTsmcCommandIndex {
        WRITE_SETUP_SECTION_ONLY(1),
        WRITE_CODE_SECTION_ONLY(2),
        WRITE_ALL_SECTIONS(3),
        ;
        public final int code;

        private LoadTsmcCommandIndex(int code) {
            this.code = code;
        }

        ;

        public static LoadTsmcCommandIndex fromCode(int code) {
            for (LoadTsmcCommandIndex cmd : LoadTsmcCommandIndex.values()) {
                if (cmd.code == code) {
                    return cmd;
                }
            }
            return null;
        }
    }

    public LoadTsmcFirmwareCommand(TimeInterval moveTimeout, TimeInterval homeTimeout,
                                   String control, Service parent, AMPSAccess amps,
                                   CommandAPI api, WebSocket requester) {
        super(makeCommands(moveTimeout, homeTimeout, control, parent, amps, api, requester),
                control, parent, amps, api, requester);
    }
    
    private static Command[] makeCommands(TimeInterval moveTimeout, TimeInterval homeTimeout,
                                         String control, Service parent, AMPSAccess amps,
                                         CommandAPI api, WebSocket requester) {
        List<Command> commands = new ArrayList<>();

        // Anonymous subclass only to override toString, so the label given to noteExecuting and
        // logs names this step.
        commands.add(new SetBitsCommand(new WinchControlBits()
                .setWinchControllerCommand(WinchControllerCommand.LOAD_CODE_ONTO_TSMC_FROM_PDC)
                .setCommandIndex(LoadTsmcCommandIndex.WRITE_ALL_SECTIONS.code),
                homeTimeout, control, parent, amps, api, requester) {
            @Override
            public String toString() {
                return toString("LoadTsmcFirmware");
            }
        });
        
        // toArray with a zero-length array returns a correctly sized Command[].
        return commands.toArray(new Command[0]);
    }

    @Override
    public String toString() {
        // A fixed label; unlike MasterCommand.toString it does not show the running sub-command.
        StringBuilder sb = new StringBuilder();
        sb.append("LoadTsmcFirmwareCommand ");
        return sb.toString();
    }
}
