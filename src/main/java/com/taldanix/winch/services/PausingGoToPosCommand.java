/*
 * Drives the winch line to a target line length, or to a depth converted to a length, by acting as
 * its own command iterator: executeImpl hands this object to runSubCommand, and each hasNext/next
 * pair yields one sub-command from a small state machine. Paying in is a single move. Paying out
 * is split into segments of segmentLengthM, each followed by a timed WaitForDepthCommand, when
 * both segment length and wait are positive. calculateNext builds and caches the command for
 * currentState, and next() consumes it and advances to the nextState the builder chose. Positions
 * are compared in encoder counts through NextStepCalculations.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;

public class PausingGoToPosCommand extends MasterCommand implements MasterCommand.CommandIterator
{
    /**
     * The value as passed in, kept only for display in toString.
     */
    private final double  targetParam;
    /**
     * Line length the whole move aims at; for a depth target it is the depth minus
     * minDepthPossibleM, e.g. depth 50 m with minDepthPossibleM 12 m gives 38 m.
     */
    private final double  targetLength;
    private final boolean targetIsDepth;
    private final double  minDepthPossibleM;
    /**
     * Pay-in steps are clamped to at least this length, and any step at or below it is issued as a
     * manual move.
     */
    private final double  minWorkingLengthM;
    /**
     * Pay-out steps are capped at the smaller of this and maxUsableLengthM.
     */
    private final double  maxWorkingLengthM;
    private final double  maxUsableLengthM;
    private final WinchModelConfig wmc;
    /**
     * Read once at construction; it decides segmenting and power-off wrapping, while the wait
     * commands re-read the interval from the API when they are built.
     */
    private final int waitSec;
    private final double segmentLengthM;
    
    /**
     * Overwritten by setFirstInit before any step is computed; true means the line must get
     * shorter.
     */
    private boolean payIn = true;
    
    private enum State
    {
        firstInit, moveNextStep, waitAtStep, waitAtTarget, complete
    };
    /**
     * currentState selects which builder runs in calculateNext; nextState is what that builder
     * wants afterwards, and only next() copies it into currentState.
     */
    private State currentState = State.firstInit;
    private State nextState    = State.firstInit; 
    
    /**
     * Line length of the last issued move, turned back into a depth for the wait commands.
     */
    double lastMoveTarget = 0;
    
    /**
     * Cached result of calculateNext, so repeated hasNext calls and the following next() return
     * the same command; it is null before building and in the complete state.
     */
    private Command nextCommand = null;
    
    private final boolean pauseOnPayIn = false;
    
    /**
     * When targetIsDepth is set, the target is a depth and is converted to a
     * line length by subtracting the minimum possible depth.
     * 
     * @param target target depth or line length in meters
     * @param targetIsDepth true if target is a depth rather than a line length
     * @param control
     * @param parent
     * @param amps
     * @param api
     * @param requester 
     */
    public PausingGoToPosCommand(final double target,
                                 final boolean targetIsDepth,
                                 final String control,
                                 final Service parent,
                                 final AMPSAccess amps,
                                 final CommandAPI api,
                                 final WebSocket requester) throws WinchException
    {
        super(control, parent, amps, api, requester);
        
        this.wmc = api.getModel();
        
        // Fixed offset between line length and depth: umbilical plus stop collar plus static
        // offset. It turns a depth target into a line length here and a line length back into a
        // depth in the wait commands.
        this.minDepthPossibleM = api.getUmbilicalLengthMeters() + wmc.getStopCollarLengthM() + api.getStaticOffset();
        final double offset = targetIsDepth 
                                            ? minDepthPossibleM 
                                            : 0;
        
        this.targetIsDepth = targetIsDepth;

        this.minWorkingLengthM = api.getMinLengthM(amps, wmc);
        this.maxWorkingLengthM = api.getMaxLengthM(amps, wmc);
        
        this.targetParam = target;
        this.targetLength = targetParam - offset;
       
        this.waitSec = api.getInterSegmentWaitSec(amps, wmc);        
        this.segmentLengthM = api.getSegmentLengthM(amps, wmc);
        
        this.maxUsableLengthM = wmc.getUsableLineLength();
    }

    @Override
    public String toString()
    {
        return toString((targetIsDepth ? "PausingGoToDepth" : "PausingGoToPos") + " " +
                        StdNumberFormat.metersFmt.format(targetParam));
    }   

    @Override
    protected Object executeImpl() throws Throwable
    {
        return runSubCommand(this);
    }
    
    /**
     * Computes the next sub-command for the current state. The result is kept
     * until next() consumes it.
     * 
     * @return the next command, or null when complete
     * @throws WinchException if the winch model changed or the state is unknown
     */
    private synchronized Command calculateNext() throws WinchException
    {
        // Identity comparison: the model captured at construction drives every count/length
        // conversion, so a replaced model aborts the sequence rather than mixing conversions.
        if (api.getModel() != wmc)
        {
            throw new WinchException(WinchException.Subtype.WINCH_MODEL_CHANGED, "Winch model changed during execution");
        }

        if (nextCommand == null)
        { 
            // Each builder sets nextCommand and nextState; complete leaves nextCommand null, which
            // makes hasNext return false and ends iteration.
            switch (currentState)
            {
                case firstInit:
                    setFirstInit();
                    break;
                case moveNextStep:
                    setNextStep();
                    break;
                case waitAtStep:
                    setWaitAtStep();
                    break;
                case waitAtTarget:
                    setWaitAtTarget();
                    break;
                case complete:
                    break;
                default:
                    throw new WinchException(WinchException.Subtype.UNEXPECTED_STATE, "Unhandled state: " + currentState);
            }
        }

        return nextCommand;
    }
    
    private void setFirstInit() throws WinchException
    {
        // When current equals target, payIn is false and the pay-out branch runs, where
        // setNextStep finds it already at target.
        payIn = getCurrentPosM() > targetLength;
        setNextStep();
    }
    
    /**
     * Snapshot of one step converted to encoder counts, so lengths that map to the same count
     * compare as equal.
     */
    protected static class NextStepCalculations
    {
        public final WinchModelConfig wmc;

        public final double currentM;
        public final double stepM;
        public final double targetM;
        
        public final int currentCounts;
        public final int stepCounts;
        public final int targetCounts;

        public NextStepCalculations(final WinchModelConfig wmc, final double currentM, final double stepM, final double targetM)
        {
            this.wmc = wmc;
            
            this.currentM = currentM;
            this.stepM = stepM;
            this.targetM = targetM;
            
            this.currentCounts = wmc.countsAtLength(currentM);
            this.stepCounts = wmc.countsAtLength(stepM);
            this.targetCounts = wmc.countsAtLength(targetM);
        }
        
        public boolean atTarget()
        {
            return currentCounts == targetCounts;
        }
        
        public boolean stepIsAtTarget()
        {
            return stepCounts == targetCounts;
        }
        
        /**
         * Snaps a step to the target when they are within undershootCounts, e.g. step 980 counts,
         * target 1000, tolerance 25 gives targetM, so no tiny final segment is left.
         */
        public double adjustStepIfCloseToTarget(final int undershootCounts)
        {
            final boolean useTarget = Math.abs(stepCounts - targetCounts) <= undershootCounts;

            final double result = useTarget ? targetM : stepM;
            
            return result;
        }
    }
    
    private void setNextStep() throws WinchException
    {
        final double currentPosM = getCurrentPosM();

        double nextPosM;
        
        // Pay-in goes to the target in one move. Segmented pay-out moves at most segmentLengthM
        // from the current position, e.g. current 10 m, segment 5 m, target 22 m gives 15, then
        // 20, then 22; every pay-out branch is capped by the working and usable maximum.
        if (payIn)
        {
            nextPosM = Math.max(minWorkingLengthM, targetLength);
        }
        else
        {
            // With no wait between segments the move is not segmented: it goes to the target at once.
            if (segmentLengthM > 0 && waitSec > 0)
            {
                // may return the max usable length, not the hard one
                nextPosM = Math.min(Math.min(Math.min(maxWorkingLengthM, maxUsableLengthM), 
                                             currentPosM + segmentLengthM),
                                    targetLength);
            }
            else
            {
                // may return the max usable length, not the hard one
                nextPosM = Math.min(Math.min(maxWorkingLengthM, maxUsableLengthM), 
                                    targetLength);
            }
        }

        parent.note("nextPosM: " + nextPosM);

        final NextStepCalculations nscalc = new NextStepCalculations(wmc, currentPosM, nextPosM, targetLength);

        parent.note("nscalc.atTarget(): " + nscalc.atTarget()); 

        // Already at the target in counts: no move is issued, only the final wait.
        if (nscalc.atTarget())
        {
            lastMoveTarget = targetLength;
            setWaitAtTarget();
        }
        else
        {
            // Snapping to the target here makes the 0.0001 m comparison below match, so nextState
            // becomes waitAtTarget.
            lastMoveTarget = nextPosM = nscalc.adjustStepIfCloseToTarget(api.getUndershootTolerance());        
            parent.note("lastMoveTarget: " + lastMoveTarget);

            final boolean manualMove = nextPosM <= minWorkingLengthM;
            parent.note("manualMove: " + manualMove);

            final Command moveCommand = new GoToPosCommand(nextPosM, true, manualMove,
                                                           timeoutForDelta(Math.abs(nextPosM - currentPosM)),
                                                           control, parent, amps, api, null);

            // Pay-in and unsegmented moves have no pauses, so the run ends after this move.
            final boolean exemptFromPause = payIn || 
                                            waitSec <= 0 ||
                                            (segmentLengthM <= 0);

            parent.note("exemptFromPause " + exemptFromPause);

            nextState = exemptFromPause ? State.complete : 
                              Math.abs(nextPosM - targetLength) < .0001 ? State.waitAtTarget : State.waitAtStep;
            parent.note("nextState: " + nextState.toString());

            // Power is switched off after the last move, before the final wait, and before an
            // intermediate wait longer than the auto power-off timeout, e.g. a 60 s wait with a 30
            // s timeout; a shorter intermediate wait keeps power on for the next segment.
            if ((!exemptFromPause && 
                 waitSec != 0 &&
                 TimeUnit.SECONDS.toMillis(waitSec) > api.getAutoPowerOffTimeout().getMilliseconds()) ||
                nextState == State.complete ||
                nextState == State.waitAtTarget)
            {
                nextCommand = new AndPowerOffCommand(moveCommand, api.getShortTimeout(),
                                                     control, parent, amps, api, requester);
            }
            else
            {
                nextCommand = moveCommand;
            }
        }
    }
    
    
    private void setWaitAtStep() throws WinchException
    {
        // The depth passed is the last move's line length plus minDepthPossibleM; the wait length
        // is re-read from the API rather than taken from waitSec.
        nextCommand = new WaitForDepthCommand(new TimeInterval(TimeUnit.SECONDS.toMillis(api.getInterSegmentWaitSec(amps, wmc))),
                                              lastMoveTarget + minDepthPossibleM,   // depth of sensors of bottom of probes
                                              control, parent, amps, api, requester);
        
        // After a step's wait the next call computes another segment from the position reached
        // then.
        nextState = State.moveNextStep;
    }
    
    private void setWaitAtTarget() throws WinchException
    {
        nextCommand = new WaitForDepthCommand(new TimeInterval(TimeUnit.SECONDS.toMillis(api.getInterSegmentWaitSec(amps, wmc))),
                                              lastMoveTarget + minDepthPossibleM,   // depth of sensors of bottom of probes 
                                              control, parent, amps, api, requester);
        
        // The wait at the target is the last sub-command.
        nextState = State.complete;
    }
    
    private double getCurrentPosM() throws WinchException
    {
        // Converts the API's last drum position, in counts, with the captured model.
        final double currentPosM = wmc.lengthAtCounts(api.getLastDrumPos(amps));

        return currentPosM;
    }

    @Override
    public synchronized boolean hasNext() throws Exception
    {
        // Builds and caches without consuming, so calling it again does not advance the state.
        final Command nextCommand = calculateNext();
        
        return nextCommand != null;
    }

    @Override
    public synchronized Command next() throws Exception
    {
        final Command result = calculateNext();
        
        // Clearing the cache and adopting nextState is what moves the machine; without this the
        // same command would be returned forever.
        this.nextCommand = null;
        currentState = nextState;

        return result;
    }
    
    private static TimeInterval timeoutForDelta(final double delta)
    {
        // 10000 plus 5000 per metre of travel, rounded; a 5 m step gets 35000.
        return new TimeInterval(Math.round(10000+5000*delta));
    }

}
