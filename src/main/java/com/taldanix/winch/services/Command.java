package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.winch.amps.AMPSAccess;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.WebSocket;

/**
 * Base for anything that can be run in a command queue.
 * 
 * Never reuse a command in more than one queue.
 */
public abstract class Command {

  /** The control channel to use with actuators */
  protected final String control;
  
  /** Parent for logging and publication */
  protected final Service parent;
  
  /** AMPS access for shared memory */
  protected final AMPSAccess amps;
  
  /** If non-null, any uncaught exception is forwarded to the requester */
  protected final WebSocket requester;

  /** API to the log, etc... */
  protected final CommandAPI api;

  public Command(String control, Service parent, AMPSAccess amps, CommandAPI api, WebSocket requester) {
    this.control = Val.notNull(control, "control");
    this.parent = Val.notNull(parent, "parent");
    this.amps = Val.notNull(amps, "amps");
    // api and requester are not checked. noteException calls api only when a requester is set.
    this.api = api;
    this.requester = requester;
  }

  /** The command has been started */
  protected boolean started = false;
  
  /** If !except, this is the result of the completed command. Might be null while complete==true */
  protected Object resultOb = null;
  
  /** If non-null, complete is true and this is the exception reported for the command */
  protected Throwable except = null;

  /** An exception to be thrown */
  protected Throwable abortExcept = null;
  
  /** The command thread hangs on here if it has to wait for something to happen */
  protected final Semaphore abortSem = new Semaphore(0);
  
  /** This latch can only be tripped once, when no more client messages should have any effect */
  protected final AtomicBoolean complete = new AtomicBoolean(false);
  
  /** Clients hang on here waiting for the complete latch to trip */
  protected final Semaphore completeSem = new Semaphore(0);

  /** Run the command, blocking for as long as necessary to complete */
  public abstract Object execute() throws Throwable;
 
  /** Used to let the running command know that it should exit, preferably with an exception */
  public abstract void abort(String reason);
  
  /** Returns true if the command is being aborted */
  public boolean aborting() {
    return abortExcept != null;
  }
  
  /** Simple convenience method for building any aborting exception */
  public WinchException abortRethrow() throws WinchException {
    // An existing WinchException comes back through rethrow(). Any other cause is wrapped as
    // ABORTED_BY_USER, and with no cause a plain ABORTED_BY_USER is built. The exception is
    // returned for the caller to throw.
    WinchException result;
    if (abortExcept instanceof WinchException) {
      result = ((WinchException) abortExcept).rethrow();
    } else if (abortExcept != null) {
      result = new WinchException(WinchException.Subtype.ABORTED_BY_USER, abortExcept.getMessage(), abortExcept);
    } else {
      result = new WinchException(WinchException.Subtype.ABORTED_BY_USER, "Aborted by user");
    }
    return result;
  }
  
  /** 
   * Waits for this command to reach a complete state, then returns
   * 
   * @return the result object -- this may be null!
   * @throws WinchException when the command failed
   * @throws InterruptedException if the waiting thread is interrupted
   */
  public Object awaitCompletion() throws WinchException, InterruptedException {
    // completeSem gets its one permit on completion. Each waiter takes it and returns it in
    // finally, so every current or later waiter passes; an interrupted wait took none and returns
    // none. A failure comes back as RETHROWN_EXCEPTION carrying only the message.
    completeSem.acquire();
    try {
      if (except != null) {
        throw new WinchException(WinchException.Subtype.RETHROWN_EXCEPTION, except.getMessage());
      }
    } finally {
      completeSem.release(); // allow other pending clients to see this
    }
    return resultOb;
  }
  
  public void noteComplete() {
    noteComplete("OK");
  }
  
  public void noteComplete(Object result) {
    // Only allow the first such call to succeed.
    if (complete.compareAndSet(false, true)) {
      resultOb = result;
      completeSem.release();
    }
  }
  
  public void noteException(Throwable t) {
    // Only allow the first such call to succeed.
    if (complete.compareAndSet(false, true)) {
      except = t;
      // A null throwable still completes the command. awaitCompletion then returns resultOb, which
      // stays null.
      if (except != null && requester != null) {
        api.forwardExceptionToRequester(except, requester);
      }
      completeSem.release();
    }
  }

  @Override
  public String toString() {
    return "Command";
  }
  
}
