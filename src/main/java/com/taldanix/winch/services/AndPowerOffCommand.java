/*
 * Chains two steps into one master command that acts as its own step source. executeImpl hands
 * this object to runSubCommand, and hasNext and next walk a three-state machine from issueFirst
 * through issueSecond to complete. Each step is built lazily and cached until next() takes it.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import org.java_websocket.WebSocket;

/*
  And Power Off Command - this master command first runs the given sub command followed by a Power Off sub command

  The sequence of sub commands is
  firstCommand -- the given command
  PowerCommand -- turn the Power Off
*/

public class AndPowerOffCommand extends MasterCommand implements MasterCommand.CommandIterator {

  private final Command firstCommand;
  private final TimeInterval timeout;

  private enum State {
    issueFirst, issueSecond, complete
  }

  /**
   * currentState picks which command to build; nextState is where next() moves once that command
   * has been handed out.
   */
  private State currentState = State.issueFirst;
  private State nextState = State.issueFirst;

  public AndPowerOffCommand(
      Command firstCommand,
      TimeInterval timeout,
      String control, Service parent, AMPSAccess amps, CommandAPI api, WebSocket requester) {
    super(control, parent, amps, api, requester);
    this.firstCommand = Val.notNull(firstCommand, "firstCommand");
    this.timeout = Val.notNull(timeout, "timeout");
  }

  @Override
  protected Object executeImpl() throws Throwable {
    return runSubCommand(this);
  }

  /**
   * Caches the built step so that repeated hasNext calls neither rebuild it nor advance the state;
   * next() clears it.
   */
  private Command nextCommand = null;

  /**
   * Builds only when the cache is empty; in complete no case matches, so null comes back and
   * hasNext turns false.
   */
  private Command calculateNext() {
    if (nextCommand == null) {
      switch (currentState) {
        case issueFirst:
          setIssueFirst();
          break;
        case issueSecond:
          setIssueSecond();
          break;
      }
    }
    return nextCommand;
  }

  private void setIssueFirst() {
    nextCommand = firstCommand;
    nextState = State.issueSecond;
  }

  private void setIssueSecond() {
    // No requester is passed, so Command.noteException does not forward this power-off's failure
    // to a web socket.
    nextCommand = new PowerCommand(false, timeout, control, parent, amps, api, null);
    nextState = State.complete;
  }

  @Override
  public String toString() {
    return toString("AndPowerOff");
  }

  @Override public boolean hasNext() throws Exception {
    return calculateNext() != null;
  }

  @Override public Command next() throws Exception {
    Command result = calculateNext();
    nextCommand = null;
    currentState = nextState;
    return result;
  }
}
