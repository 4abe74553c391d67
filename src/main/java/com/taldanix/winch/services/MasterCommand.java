/*
 * Runs sub-commands one after another, supplied as an array or as a CommandIterator, and returns
 * the last one's result. runSubCommand publishes each sub-command in subCommand under
 * subCommandSem, so abort() either forwards the abort to it or has its abort flag seen before the
 * next one starts. executingSem is held for the whole of execute(), which lets abort() block until
 * a running sequence has returned. Failures are noted on the current sub-command and rethrown as
 * WinchException.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.winch.amps.AMPSAccess;

import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.java_websocket.WebSocket;

/**
 * A command that manages multiple commands. One sub command is executed at a
 * time; they are executed serially until all have finished executing. If an
 * exception occurs in any sub-command it will propagate up to this command.
 */
public class MasterCommand extends Command {
    /**
     * Currently running sub-command, null before the first starts; it is advanced only by
     * compareAndSet from the previous one, so an unexpected value ends the sequence as aborted.
     */
    protected final AtomicReference<Command> subCommand = new AtomicReference<>();
    /**
     * Pairs abort's setting of abortExcept with runSubCommand's abort check and publish, so no
     * sub-command starts unseen by a concurrent abort.
     */
    protected final Semaphore subCommandSem = new Semaphore(1);
    /**
     * Held for all of execute(); abort() acquires and releases it at once just to wait for
     * execute() to finish.
     */
    protected final Semaphore executingSem = new Semaphore(1);
    protected CommandIterator commandIt;

    /**
     * index counts commands handed out, so toString reads e.g. "CommandIterator 2/3" after two.
     */
    public static CommandIterator getIterator(Command[] commands) {
        return new CommandIterator() {
            private int index = 0;

            @Override
            public boolean hasNext() throws Exception {
                return index < commands.length;
            }

            @Override
            public Command next() throws NoSuchElementException {
                if (index >= commands.length) {
                    throw new NoSuchElementException("Reached the end of the commands collection of "
                            + commands.length + " elements");
                }
                return commands[index++];
            }

            @Override
            public String toString() {
                return "CommandIterator " + index + '/' + commands.length;
            }
        };
    }

    /*
     * Starts with an empty command iterator; derived classes can assign commandIt afterwards.
     */
    public MasterCommand(String control, Service parent, AMPSAccess amps,
                            CommandAPI api, WebSocket requester) {
        super(control, parent, amps, api, requester);
        // An empty iterator; executing it without assigning another makes runSubCommand throw
        // INTERNAL_BAD_PARAMETER.
        this.commandIt = new CommandIterator() {
            @Override
            public boolean hasNext() throws Exception {
                return false;
            }

            @Override
            public Command next() throws Exception {
                return null;
            }
        };
    }

    /*
     * Initializes the MasterCommand with a CommandIterator.
     */
    public MasterCommand(CommandIterator commandIt, String control, Service parent, AMPSAccess amps,
                         CommandAPI api, WebSocket requester) {
        super(control, parent, amps, api, requester);
        this.commandIt = Val.notNull(commandIt, "comamndIt");
    }

    /*
     * Initializes the MasterCommand with a pre-defined set of commands to be executed
     * in the specified order, and with parameters that are common across all commands.
     */
    public MasterCommand(Command[] commands, String control, Service parent, AMPSAccess amps,
                         CommandAPI api, WebSocket requester) {
        this(getIterator(Val.notNull(commands, "command")), control, parent, amps, api, requester);
    }
    
    /*
     * Abort the running command if failure to ever get it started
     */
    @Override
    public void abort(String reason) {
        boolean acquired = false;        
        try {
            subCommandSem.acquire();
            acquired = true;
        } catch (InterruptedException ex) {
            this.parent.severe("Caught exception while acquiring semaphore in abort(): " + ExceptionUtils.getStackTrace(ex));
            return;
        }
        try {
            // Only the first abort reason is kept.
            if (this.abortExcept == null) {
                this.abortExcept = new WinchException(WinchException.Subtype.ABORTED_BY_USER,
                        reason);
            }
            Command current;
            if ((current = this.subCommand.get()) != null) {
                // Released before forwarding so this lock is not held while the sub-command's
                // abort runs; a nested MasterCommand's abort blocks until its execute() returns.
                subCommandSem.release();
                acquired = false;
                current.abort(reason);
            }
        } finally {
            if (acquired) {
                subCommandSem.release();
            }
        }
        
        //Wait here to ensure execute() doesn't return asynchronously
        acquired = false;
        try {
            // Returns immediately if no execute() is running; otherwise blocks until it releases.
            executingSem.acquire();
            acquired = true;
        } catch (InterruptedException ex) {
            this.parent.severe("Caught exception while acquiring semaphore in abort(): " + ExceptionUtils.getStackTrace(ex));
            return;
        } finally {
            if (acquired) {
                executingSem.release();
            }
        }
    }

    /*
     * Ensures consistency of states by wrapping the execution call.
     */
    @Override
    public Object execute() throws Throwable {
        try {
            this.executingSem.acquire();  //Will release in finally block (including abort caller)
            return executeImpl();
        } finally {
            this.executingSem.release();
        }
    }

    protected Object executeImpl() throws Throwable {
        return runSubCommand(this.commandIt);
    }

    protected Object runSubCommand(Command... commands) throws Throwable {
        return runSubCommand(getIterator(commands));
    }

    protected Object runSubCommand(CommandIterator iter) throws WinchException, Exception {
        // An empty sequence is an error rather than an empty result.
        if (!iter.hasNext()) {
            throw new WinchException(WinchException.Subtype.INTERNAL_BAD_PARAMETER,
                    "No commands were passed to be executed");
        }
        Object result = null;
        boolean acquired = false;
        Command last = null;
        while (iter.hasNext()) {
            Command cmd = iter.next();
            try {
                this.subCommandSem.acquire();
                acquired = true;
                // Checked under the semaphore: an abort that lands after this check will find cmd
                // in subCommand and forward to it.
                if (aborting()) {
                    throw abortRethrow();
                }
                if (!this.subCommand.compareAndSet(last, cmd)) {
                    throw new WinchException(WinchException.Subtype.ABORTED_BY_USER,
                            "Failed to set new command (assumed aborted)");
                }
                last = cmd;
                this.subCommandSem.release();
                acquired = false;

                //Execute command
                this.api.noteExecuting(cmd.toString(), this.control);
                // result is overwritten on every pass, so only the last sub-command's value is
                // returned.
                result = cmd.execute();
            } catch (WinchException wex) {
                // Notes the failure on the most recently published sub-command, which is the
                // previous one if the failure came before the swap.
                if (this.subCommand.get() != null) {
                    this.subCommand.get().noteException(wex);
                }
                throw wex.rethrow();
            } catch (Throwable t) {
                if (this.subCommand.get() != null) {
                    this.subCommand.get().noteException(t);
                }
                throw new WinchException(WinchException.Subtype.RETHROWN_EXCEPTION,
                        t.getMessage(), t);
            } finally {
                if (acquired) {
                    this.subCommandSem.release();
                    acquired = false;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return toString("MasterCommand");
    }

    /**
     * Yields e.g. "MasterCommand[<sub>]", or the bare tag before any sub-command has started.
     */
    public String toString(String parentTag) {
        Command current = this.subCommand.get();
        return parentTag + ((current == null) ? "" : ('[' + current.toString() + ']'));
    }

    /**
     * hasNext() is called outside runSubCommand's try, so its exceptions propagate unwrapped,
     * while a non-WinchException from next() is wrapped as RETHROWN_EXCEPTION.
     */
    public interface CommandIterator {
        boolean hasNext() throws Exception;

        Command next() throws Exception;
    }
}
