package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * This class takes commands and runs them in an executor thread, allowing callers to queue
 * up multiple commands and block until they finish. A command will typically delegate some
 * of its work to the CommandAPI, e.g. for retrieving the drum position.
 */
public class CommandExecutor implements AutoCloseable
{
    /** the parent service which handles our logging */
    private final Service parent;

    /** the executor that runs the command loop */
    private final ScheduledExecutorService executor;

    /** the queue of commands */
    private final BlockingQueue<Command> queue;

    /** the API the commands call through for drum position, etc. */
    private final CommandAPI api;

    /**
     * Makes close() run its abort only once, even when called again or from several threads.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Set by abort(); while set, the run loop fails every command except an AbortCommand.
     */
    private Exception abortingEx = null;

    /**
     * True from launch() until the loop finds the queue empty; it is changed only under lockObj,
     * so at most one run loop is scheduled.
     */
    private volatile boolean running = false;

    /**
     * Guards the queue head together with running, so a command added during loop shutdown still
     * gets a loop.
     */
    private final Object lockObj = new Object();
    
    /**
     * Commands that run longer than this are passed to eventReportCallback.
     */
    private final ObservableObject<TimeInterval> eventReportThreshold;

    private final EventReportCallback eventReportCallback;

    public CommandExecutor(Service parent, ScheduledExecutorService executor, BlockingQueue<Command> queue, CommandAPI api,
            ObservableObject<TimeInterval> eventReportThreshold, EventReportCallback eventReportCallback)
    {
        this.parent = parent;
        this.executor = executor;
        this.queue = queue;
        this.api = api;
        this.eventReportThreshold = Val.notNull(eventReportThreshold);
        this.eventReportCallback = eventReportCallback;
    }

    /**
     * abort the running command and fail the queued ones with the given exception; if a new
     * command is given it is queued and awaited, it runs normally and resets the abort state
     */
    public void abort( Command newTopOfQueue, Exception failEx ) throws WinchException, InterruptedException
    {
        Val.notNull(failEx,"failEx");

        Command cmd;

        synchronized ( lockObj )
        {
            if ( newTopOfQueue != null )
            {
                if (!queue.offer(newTopOfQueue))
                {
                    throw new WinchException(WinchException.Subtype.COMMAND_QUEUE_OVERFLOW,"Command executor queue full, cannot add new command");
                }
            }
            /* the command at the head of the queue is the one to abort */
            cmd = queue.peek();

            /* with nothing queued there is nothing to fail, and no run() would clear the state */
            if ( cmd != null )
            {
                abortingEx = failEx;
            }
        }

        // When the queue was empty, the head is the new command itself, which must not be aborted.
        if ( cmd != null && cmd != newTopOfQueue )
        {
            // The head is the command currently executing, because run() removes a command only
            // after it completes.
            cmd.abort(failEx.getMessage());
        }

        if ( newTopOfQueue != null )
        {
            // The loop may have stopped, so start it again to run or fail the queued commands.
            launch();

            try
            {
                newTopOfQueue.awaitCompletion();
            }
            catch (WinchException | InterruptedException ex)
            {
                parent.severe("commandExecutor: while waiting for abort command to complete caught " +
                        ExceptionUtils.getStackTrace(ex));
                throw ex;
            }
        }
    }

    /** if the queue is empty, set running to false and return null, otherwise return head of queue without removing it */
    private Command peekNext()
    {
        Command cmd;
        synchronized (lockObj)
        {
            cmd = queue.peek();
            if ( cmd == null )
            {
                running = false;
            }
        }
        return cmd;
    }

    /** remove the given command if it is still on top and return the next one, or set running to false if the queue is empty */
    private Command removeCommandPeekNext( Command lastCommand )
    {
        Command cmd;
        synchronized (lockObj)
        {
            // Polls only if the finished command is still the head, so a different command is
            // never dropped.
            if ( queue.peek() == lastCommand )
            {
                queue.poll();
            }

            // Runs inside the same lock, so clearing running and an add followed by launch()
            // cannot interleave.
            cmd = peekNext();
        }
        return cmd;
    }

    /** if the queue is empty, set running to false and return null, otherwise remove and return head of queue */
    private Command getNext()
    {
        Command cmd;
        synchronized (lockObj)
        {
            cmd = queue.poll();
            if ( cmd == null )
            {
                running = false;
            }
        }
        return cmd;
    }

    private void run()
    {
        boolean first = true;
        try ( TemporaryThreadName tempThreadName = new TemporaryThreadName("Winch CommandExecutor") )
        {
            parent.inform( "Starting Winch CommandExecutor");

            Command cmd = peekNext();
            while ( cmd != null)
            {
                parent.inform( "commandExecutor: handling queued command: " + cmd);

                long start = System.nanoTime();
                Object ob = null;
                boolean thrown = false;
                try
                {
                    // The auto power-off callback is stopped once per loop run and restarted in
                    // the final block only if a command was handled.
                    if ( first )
                    {
                        first = false;
                        api.stopAutoPowerOffCtrlCallback();
                    }

                    if (abortingEx != null && ! (cmd instanceof AbortCommand))
                    {
                        parent.severe("commandExecutor: aborting " + cmd + " (" + abortingEx + ")");
                        // The failed command is still completed and removed in the finally block
                        // below.
                        cmd.noteException(abortingEx);
                        /* the aborted command is removed below and the queue is checked again */
                    }
                    else
                    {
                        /* normal execution, including the abort, which will reset abortingEx */
                        abortingEx = null;

                        api.noteExecuting(cmd.toString(),cmd.control);

                        ob = cmd.execute();
                    }
                }
                catch (Throwable t)
                {
                    parent.severe("commandExecutor: " + cmd + " threw exception: " + ExceptionUtils.getStackTrace(t));
                    cmd.noteException(t);
                    thrown = true;
                }
                finally
                {
                    // Runs on every path, so callers blocked in awaitCompletion are always
                    // released.
                    cmd.noteComplete(ob);
                    api.noteExecuting("", "");

                    // For example, 2500 ms against a 2 s threshold is reported.
                    TimeInterval elapsed = new TimeInterval(TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-start));
                    if ( eventReportCallback != null && elapsed.compareTo(eventReportThreshold.get()) > 0)
                    {
                        eventReportCallback.callback(cmd,elapsed);
                    }

                    // Removing only after completion keeps the running command at the head, where
                    // abort() can find it.
                    cmd = removeCommandPeekNext(cmd);
                }
            }
        }
        catch (Throwable t)
        {
            parent.severe("Caught exception from CommandExecutor run function: " + ExceptionUtils.getStackTrace(t));
        }
        finally
        {
            // Clears the abort state so the next launch starts clean.
            abortingEx = null;
            api.noteExecuting("", "");
            if ( first == false )
            {
                api.startAutoPowerOffCtrlCallback();
            }
            parent.inform( "Exiting Winch CommandExecutor" + (first?" (nothing executed)":""));
        }
    }

    public Command startCommand( Command cmd, boolean throwIfBusy ) throws WinchException
    {
        Val.notNull(cmd,"cmd");

        synchronized (lockObj)
        {
            // running covers the executing command and the queue check covers waiting ones.
            if ( throwIfBusy && (running || queue.isEmpty() == false) )
            {
                throw new WinchException(WinchException.Subtype.COMMAND_QUEUE_NOT_IDLE,"Command queue is not empty");
            }

            if (!queue.offer(cmd))
            {
                throw new WinchException(WinchException.Subtype.COMMAND_QUEUE_OVERFLOW,"Command queue full, cannot add new command");
            }
        }

        launch();

        return cmd;
    }

    public boolean isBusyWithCommand()
    {
        return (running || queue.isEmpty() == false);
    }

    public Object runCommand( Command cmd, boolean throwIfBusy ) throws WinchException, Throwable
    {
        // Blocks until the command completes and returns its execute() result.
        return startCommand(cmd,throwIfBusy).awaitCompletion();
    }

    private void launch()
    {
        synchronized (lockObj)
        {
            if ( running == false )
            {
                running = true;
                executor.execute(()-> run());
            }
        }
    }

    /** close the executor, aborting the running command */
    @Override
    public void close()
    {
        if ( closed.compareAndSet(false,true) )
        {
            try
            {
                // With no new command, this fails the running command and all queued ones.
                abort(null, new WinchException(WinchException.Subtype.ABORTED_BY_USER,"Winch instance is closed"));
            }
            catch (WinchException | InterruptedException ex)
            {
                parent.severe("close: caught while closing CommandExecutor: " + ExceptionUtils.getStackTrace(ex));
            }
        }
    }
    
    public interface EventReportCallback
    {
        void callback( Command cmd, TimeInterval elapsed );
    }
}
