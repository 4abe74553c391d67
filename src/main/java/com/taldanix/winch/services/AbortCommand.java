/*
 * Builds one fixed control-bit word, with abort set, the controller command NOP and power kept on,
 * and hands it to SetBitsCommand with the caller's timeout and context.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import org.java_websocket.WebSocket;

public class AbortCommand extends SetBitsCommand {

  public AbortCommand(TimeInterval timeout, String control, Service parent, AMPSAccess amps, CommandAPI api, WebSocket requester) {
    super(
        new WinchControlBits()
            .setAbort(true)
            .setWinchControllerCommand(WinchControllerCommand.NOP)
            .setPower(true),
        timeout, control, parent, amps, api, requester);
  }

  @Override
  public String toString() {
    return toString("AbortCommand");
  }

}
