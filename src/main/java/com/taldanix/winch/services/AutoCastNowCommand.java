/*
 * Runs a repeating winch cast between a bottom and a top cable-length depth as a state machine
 * that serves as its own step source for runSubCommand. executeImpl wraps that run in a retry
 * loop. On a failure it rewinds the state, powers off through a PowerCommand and runs the cycle
 * again. calculateNext resets the attempt count once the rerun gets back to the state where it
 * failed. A user abort ends the whole program. The constructor marks the cast as starting on the
 * CommandAPI, and executeImpl marks it finished after the loop.
 */
package com.taldanix.winch.services;

import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.regulus.services.Service;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import org.java_websocket.WebSocket;

public class AutoCastNowCommand extends MasterCommand implements MasterCommand.CommandIterator {
  
  final double bottom;
  final TimeInterval waitAtBottom;
  final double top;
  final TimeInterval waitAtTop;
  /**
   * Clamped to 0..20 by the constructor; executeImpl allows up to maxRetries + 1 attempts before
   * any recovery resets the count.
   */
  final int maxRetries;
  final int maximumRetriesHardCoded = 20;
  final LogToDisk winchLog;
  
  public enum State {
    firstCheck, goToBottom, waitAtBottom, goToTop, waitAtTop
  }
  /**
   * The state names the step still pending: next() moves currentState to nextState before the
   * returned command runs, so a failure is seen under the state that follows the failing command.
   */
  protected State currentState = State.firstCheck;
  protected Command nextCommand = null;
  protected State nextState = State.firstCheck;
  /**
   * Number of the current cast; only setGoToBottom increments it, and a rewound retry steps it
   * back by one so the rerun reuses that number.
   */
  protected int cycleCount = 0;
  
  public AutoCastNowCommand(
      double bottom, 
      int maxRetries,
      TimeInterval waitAtBottom,
      double top, TimeInterval waitAtTop, 
      String control, Service parent, AMPSAccess amps, CommandAPI api, WebSocket requester) {
    super(control, parent, amps, api, requester);
    // TODO: enforce input parameter sanity in a better way
    if (maxRetries < 0 || maxRetries > maximumRetriesHardCoded) {
      parent.warn("WARNING: Setting max retries to zero. Invalid max retries (" + maxRetries + ") when creating the Auto Cast command. Must be between 0 and " + maximumRetriesHardCoded);
      this.maxRetries = 0;
    } else {
      this.maxRetries = maxRetries;
    }
    this.bottom = bottom;
    this.waitAtBottom = Val.atLeast(new TimeInterval("1s"), 
        Val.notNull(waitAtBottom, "waitAtBottom"), 
        "waitAtBottom");
    this.top =top;
    this.waitAtTop = Val.atLeast(new TimeInterval("1s"), 
        Val.notNull(waitAtTop, "waitAtTop"),
        "waitAtTop");
    // Depth grows downward, so the top position must be the smaller number, e.g. top 5 and bottom
    // 100.
    Val.isTrue(top < bottom, "The top position " + top + " must be less than the bottom position (" + bottom + ")");
    winchLog = api.getLogToDisk();
    // setAutoCastFinished is called in executeImpl once the retry loop ends.
    api.setAutoCastStarting();
  }

  @Override
  public String toString() {
    return toString("AutoCastNow");
  }

  /**
   * Retry bookkeeping shared with calculateNext: the attempt counter, whether a rerun is in
   * progress, the state it must get back to, and the cast number at the failure.
   */
  private int currentNumberOfRetries = 0;
  private boolean attemptingRetry = false;
  private State expectedGoodState = null;
  private int savedCycleCount = 0;

  @Override
  protected Object executeImpl() throws WinchException {
    Object value = null;
    boolean success = false;
    WinchException savedWinchException = null;
    Exception savedException = null;
    Throwable savedThrowable = null;
    // Captured once on entry (firstCheck for a fresh command), so a rewind below restarts from the
    // depth check and not from a mid-cycle step.
    State savedState = currentState;
  
    winchLog.writeToLog("autocast", "newCast",Double.toString(top), waitAtTop.toString(), Double.toString(bottom), waitAtBottom.toString());
    // At most maxRetries + 1 attempts, e.g. maxRetries 2 gives tries 1 to 3; calculateNext may
    // reset currentNumberOfRetries to 1, which extends the loop.
    while (currentNumberOfRetries <= maxRetries) {
      currentNumberOfRetries ++;
      parent.note("Attempting auto cast try #" + currentNumberOfRetries + " out of " + (maxRetries + 1));
      try {
        // try to finish the autocast process
        value = runSubCommand(this);
        success = true;
      } catch (WinchException ex) {
        savedWinchException = ex;
        parent.warn("Auto cast failed with a WinchException on attempt " + currentNumberOfRetries + ": " + ex.getMessage());
        if (ex.subtype == WinchException.Subtype.ABORTED_BY_USER) {
          // TODO: there may be cases where auto cast should retry despite a user abort, but that is beyond the scope for now
          parent.warn("Command aborted by user, must exit the auto cast program no matter what.");
          // Leaving here skips the power-off below, so a user abort during the cast ends the loop
          // with no recovery step.
          break;
        }
      } catch (Exception ex) {
        savedException = ex;
        parent.warn("Auto cast failed with an Exception on attempt " + currentNumberOfRetries + ": " + ex.getMessage());
      } catch (Throwable t) {
        savedThrowable = t;
        parent.warn("Auto cast failed with a Throwable on attempt " + currentNumberOfRetries + ": " + t.getMessage());
      } finally {
        if (!success) {
          parent.inform("Autocast didn't work on attempt #" + currentNumberOfRetries + " out of " + (maxRetries + 1));
        }
      }
      if (!success) {
        // did not succeed, try resending a couple times
        attemptingRetry = true;
        // This is the state that was pending at the failure; calculateNext ends the retry when the
        // rerun reaches it again.
        expectedGoodState = currentState;
        savedCycleCount = cycleCount;
        switch(currentState) {
          case firstCheck:
          case goToBottom:
          case waitAtBottom:
          case goToTop:
            currentState = savedState; // Reset the state to the last state saved in this method
            parent.inform("Setting current state " + currentState.toString() + " to saved state " + savedState.toString() + " to repeat the previous command");
            // firstCheck leads to setGoToBottom unless the winch is already below the bottom, and
            // that step increments; e.g. a failure during cast 3 drops the count to 2, so the
            // rerun is announced as cast 3 again.
            if (cycleCount > 0) {
              cycleCount = cycleCount - 1;
            }
            break;
          // The ascent failed (next() had already moved to waitAtTop), so only the climb is rerun
          // and cycleCount is kept.
          case waitAtTop:
            currentState = State.goToTop;
            parent.inform("Current state was " + State.waitAtTop.toString() + " and set back to " + currentState.toString() + ". NOTE: Saved State was: " + savedState);
            // Announced only when another attempt follows.
            if (currentNumberOfRetries <= maxRetries) {
              try {
                updateLastDepth();
                api.announceEvent("Failed to go to top of autocast. Retrying cast #" + cycleCount + ". Currently at " + StdNumberFormat.metersFmt.format(lastDepth));
              } catch (WinchException ex) {
                parent.warn("Auto cast could not announce the retry: ", ex);
              }
            }
            break;
        }
        // reset from whatever exception may have been thrown
        abortExcept = null;
        subCommand.set(null);     
        // and issue a power off command to the TSMC, at which point the cast will be rerun
        Command powerOff = new PowerCommand(false, api.getShortTimeout(), control, parent, amps, api, requester);
        // A failing power-off is only recorded in the saved exceptions; the loop still goes on to
        // the next attempt unless that failure is a user abort.
        try {
          parent.inform("Running auto cast power off TSMC command");
          Object result = runSubCommand(powerOff);
          parent.inform("Auto cast completed the power off TSMC command: ", result);
        } catch (WinchException ex) {
          savedWinchException = ex;
          parent.warn("Auto cast failed to issue a Power Off command: ", ex);
        } catch (Throwable t) {
          savedThrowable = t;
          parent.warn("Auto cast failed to issue a Power Off command: ", t);
        } finally {
          // again reset from any throwable that was thrown, keeping a user abort made meanwhile
          subCommand.set(null);
          if (aborting()) {
            // abortRethrow keeps the subtype of an abort that is a WinchException and marks any
            // other abort as ABORTED_BY_USER, so the check below can end the program.
            savedWinchException = abortRethrow();
          }
          abortExcept = null;
        }
        // A user abort during the power off ends the program like one during the cast.
        if (savedWinchException != null && savedWinchException.subtype == WinchException.Subtype.ABORTED_BY_USER) {
          break;
        }
      } else {
        // success, which should mean that the autocast command overall was successful
        break;
      }
    } // iterate for the retry count
    api.setAutoCastFinished();
    // savedWinchException holds the latest WinchException from either a cast or a power-off; an
    // ABORTED_BY_USER one is rethrown unchanged after the depth is reported.
    if (savedWinchException != null && savedWinchException.subtype == WinchException.Subtype.ABORTED_BY_USER) {
      updateLastDepth();
      winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH,"Winch autocast aborted by user command. Currently at " + StdNumberFormat.metersFmt.format(lastDepth));
      throw savedWinchException;
    }
    // A run that succeeded but returned null falls through to the failure reporting below.
    if (success && value != null) {
      // here we return whatever the last command value was
      return value;
    }
    // here if the cast didn't work, and we should therefore throw back an exception
    parent.warn("Auto cast didn't succeed after trying " + currentNumberOfRetries + " attempts.");
    winchLog.writeToLog("autocast", Integer.toString(savedCycleCount), "retry", "failed", StdNumberFormat.metersFmt.format(lastDepth), currentState.name(), expectedGoodState.name());
    winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH,"Winch Autocast failed after " + maxRetries + " attempted retries. Currently at " + StdNumberFormat.metersFmt.format(lastDepth) + " estimated depth from the surface. Autocast program is now exiting");
    // Rethrown in priority order: a saved WinchException as it is, then a saved Exception or
    // Throwable wrapped as RETHROWN_EXCEPTION; with none saved, an unknown-status failure is
    // built.
    if (savedWinchException != null) {
      throw savedWinchException;
    }
    if (savedException != null) {
      throw new WinchException(WinchException.Subtype.RETHROWN_EXCEPTION, savedException.getMessage(), savedException);
    }
    if (savedThrowable != null) {
      throw new WinchException(WinchException.Subtype.RETHROWN_EXCEPTION, savedThrowable.getMessage(), savedThrowable);
    }
    StringBuilder sb = new StringBuilder();
    Double dp = api.getLastPollingData().getDepthBasedOnCableLength();
    sb.append("Auto cast failed for an unknown reason after trying ").append(currentNumberOfRetries).append(" attempts. runSubCommand returned a ").append(value == null ? "null" : "non-null").append(" reponse").append(dp == null ? " with an unknown payed out cable length" : " with an estimated depth from the surface of " + WinchModelConfig.forceTo10ths(dp));
    throw new WinchException(WinchException.Subtype.AUTO_CAST_FAILED_WITH_UNKNOWN_STATUS, sb.toString());
  }

  private Double lastDepth = 0.0;
  private int lastRetryLogNumber = 0;

  /**
   * Refreshes lastDepth from the cable-length depth and throws UNEXPECTED_STATE when the polling
   * data or that depth is missing, so no step is built on an old reading.
   */
  private void updateLastDepth() throws WinchException {
    WinchDevice.PollingData pd = api.getLastPollingData();
    if (pd == null) {
      throw new WinchException(WinchException.Subtype.UNEXPECTED_STATE, "Polling data is unavailable");
    }
    lastDepth = pd.getDepthBasedOnCableLength();
    if (lastDepth == null) {
      throw new WinchException(WinchException.Subtype.UNEXPECTED_STATE, "Cable length is unavaiable");
    }
  }

  /**
   * Builds the pending step only when the cache is empty, so repeated hasNext calls neither
   * rebuild commands nor repeat announcements; every state yields a command, so hasNext never
   * turns false.
   */
  private Command calculateNext() throws WinchException {
    if (nextCommand == null) {
      updateLastDepth();
      // Logs the depth once per attempt number while retrying; lastRetryLogNumber blocks repeats,
      // and currentNumberOfRetries - 1 is the retry index, e.g. attempt 2 logs retry 1.
      if (attemptingRetry && lastRetryLogNumber != currentNumberOfRetries) {
        // log the depth over time during retries
        winchLog.writeToLog("autocast", Integer.toString(savedCycleCount), "retry", Integer.toString(currentNumberOfRetries-1), StdNumberFormat.metersFmt.format(lastDepth));
        lastRetryLogNumber = currentNumberOfRetries;
      }
      switch(currentState) {
        case firstCheck:
          setFirstCheck(lastDepth);
          break;
        case goToBottom:
          setGoToBottom();
          break;
        case waitAtBottom:
          setWaitAtBottom(lastDepth);
          break;
        case goToTop:
          setGoToTop();
          break;
        case waitAtTop:
          setWaitAtTop(lastDepth);
          break;
        default:
          throw new WinchException(WinchException.Subtype.UNEXPECTED_STATE, "Unhandled state: " + currentState);
      }
      parent.inform("AutoCastNow: currentState=" + currentState + " nextCommand=" + nextCommand + " nextState=" + nextState);
    }
    // Checked on every call, even with a cached command; once the rerun is back at the failed
    // state, the counter resets to 1, so with maxRetries 2 a later failure again gets tries 2 and
    // 3.
    if (attemptingRetry) { // TODO: make more fault tolerant later
      parent.inform("Attempting to retry #" + currentNumberOfRetries + " the auto cast command and expecting to have a good state with " + expectedGoodState + " while the current state is " + currentState);
      if (expectedGoodState == currentState) {
        winchLog.writeToLog("autocast", Integer.toString(savedCycleCount), "retry", "success", StdNumberFormat.metersFmt.format(lastDepth));
        parent.inform("On auto cast retry #" + currentNumberOfRetries + " the auto cast command reached the expected good state of " + expectedGoodState);
        currentNumberOfRetries = 1; // reset the number of retries
        attemptingRetry = false; // done retrying for now, but could retry again if the command fails again.. TODO: a more fault tolerant approach
        lastRetryLogNumber = 0;
      }
    }
    return nextCommand;
  }
  
  /**
   * Builds the spoken depth phrase: the cable-length depth to tenths, or unknown when null, and
   * the pressure depth, or unknown when it is NaN.
   */
  private String getDepthString() {
    StringBuilder sb = new StringBuilder();
    Double dp = api.getLastPollingData().getDepthBasedOnCableLength();
    Double pressureDepth = api.getLastPollingData().getDepthBasedOnPressure();
    sb.append(dp == null ? " there is an unknown amount of cable payed out" : " the estimated depth from the surface is " + WinchModelConfig.forceTo10ths(dp) + " meters");
    sb.append(Double.isNaN(pressureDepth) ? " and with an unknown pressure depth" : " and depth from pressure is " + PressureToDepth.stringOfPressureDepth(pressureDepth) + " meters");
    return sb.toString();
  }

  /**
   * Only a start deeper than bottom gets an extra descent without a new cast number; otherwise the
   * first cast begins at once.
   */
  private void setFirstCheck(double depth) throws WinchException {
    if (depth > bottom) {
      api.getLastPollingData().getDepthBasedOnCableLength();
      api.announceEvent("autocast: current depth is below the bottom. Going to the bottom first. And" + getDepthString());
      // go to the bottom (pausing)
      nextCommand = 
        new PausingGoToPosCommand(bottom, 
            true, 
            control, parent, amps, api, requester);
      nextState = State.waitAtBottom;
      winchLog.writeToLog(autocastStr, Integer.toString(cycleCount), "setFirstCheck", StdNumberFormat.metersFmt.format(depth), currentState.name(), nextState.name(), "PausingGoToPosCommand");
    } else {
      setGoToBottom();
    }
  }
  
  private final String autocastStr = "autocast";
  
  /**
   * Each descent opens a new numbered cast; during a retry the announcement says the payout failed
   * instead of announcing a new cast.
   */
  private void setGoToBottom() throws WinchException {
    cycleCount ++;
    if (attemptingRetry) {
      api.announceEvent("autocast #" + (cycleCount) + " failed to pay out. Retrying. And" + getDepthString());
    } else {
      api.announceEvent("autocast starting cast #" + (cycleCount) + "," + getDepthString());
    }
    nextCommand = new PausingGoToPosCommand(bottom, true, control, parent, amps, api, requester);
    nextState = State.waitAtBottom;
    winchLog.writeToLog(autocastStr, Integer.toString(cycleCount), "setGoToBottom", StdNumberFormat.metersFmt.format(lastDepth), currentState.name(), nextState.name(), "PausingGoToPosCommand");
  }
  
  /**
   * With a positive wait the pause runs before the ascent; with none, the ascent is built in this
   * same step.
   */
  private void setWaitAtBottom(double depth) throws WinchException {
    api.announceEvent("autocast cast #" + cycleCount + " arrived at bottom," + getDepthString());
    if (waitAtBottom.getMilliseconds() > 0) {
      nextCommand = new WaitCommand(waitAtBottom, control, parent, amps, api, requester);
      nextState = State.goToTop;
      winchLog.writeToLog(autocastStr, Integer.toString(cycleCount), "setWaitAtBottom", StdNumberFormat.metersFmt.format(depth), currentState.name(), nextState.name(), "WaitCommand");
    } else {
      setGoToTop();
    }
  }
  
  private void setGoToTop() throws WinchException {
    nextCommand = new PausingGoToPosCommand(top, true, control, parent, amps, api, requester);
    nextState = State.waitAtTop;
    winchLog.writeToLog(autocastStr, Integer.toString(cycleCount), "setGoToTop", StdNumberFormat.metersFmt.format(lastDepth), currentState.name(), nextState.name(), "PausingGoToPosCommand");
  }
  
  /**
   * Reached after the ascent, so the cast is announced complete; the wait at top, or its absence,
   * leads straight into the next descent.
   */
  private void setWaitAtTop(double depth) throws WinchException {
    api.announceEvent("autocast cast #" + cycleCount + " complete," + getDepthString());
    if (waitAtTop.getMilliseconds() > 0) {
      nextCommand = new WaitCommand(waitAtTop, control, parent, amps, api, requester);
      nextState = State.goToBottom;
      winchLog.writeToLog(autocastStr, Integer.toString(cycleCount), "setWaitAtTop", StdNumberFormat.metersFmt.format(lastDepth), currentState.name(), nextState.name(), "WaitCommand");
    } else {
      setGoToBottom();
    }
  }

  @Override public boolean hasNext() throws WinchException {
    return calculateNext() != null;
  }

  /**
   * Hands out the cached step, clears the cache and advances the state before the command runs.
   */
  @Override public Command next() throws WinchException {
    Command result = calculateNext();
    nextCommand = null;
    currentState = nextState;
    return result;
  }

}
