/*
 * A wait that ends early once the depth sensor reports the target depth. execute registers a
 * listener on the API's depth observable and then sleeps on abortSem, each time for whatever is
 * left before the deadline. Both the listener and abort wake the sleep by releasing abortSem, and
 * aborting() tells the two apart. On timeout it fails only when the API says a sensor confirmation
 * is required; otherwise it returns the latest polling data, as a plain wait would.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.java_websocket.WebSocket;

public class WaitForDepthCommand extends Command
{
	//------------------------------------------------------------------------------------------
	// local fields

	private final TimeInterval waitTime; 
	private final double depth; 
	
	//------------------------------------------------------------------------------------------
	// Initialization

	public WaitForDepthCommand(TimeInterval waitTime, double depth, String control, Service parent, AMPSAccess amps, CommandAPI api, WebSocket requester)
	{
		super(control, parent, amps, api, requester);
		this.waitTime = Val.notNull(waitTime, "waitTime");
		// The target must be non-negative; 0.0 is autoboxed to Double so the generic limit check
		// applies.
		this.depth = Val.atLeast(0.0, depth, "depth");
	}
	//------------------------------------------------------------------------------------------
	// Public API

	@Override
	public void abort(String reason)
	{
		abortExcept = new WinchException(WinchException.Subtype.ABORTED_BY_USER, Val.notNullOrBlank(reason, "reason"));
		abortSem.release();
		try
		{
			completeSem.acquire();
			completeSem.release();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	//------------------------------------------------------------------------------------------
	// internal helpers

	private static long elapsedMS(long markNS) { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - markNS); }
	
	//------------------------------------------------------------------------
	// Command API
	
	@Override
	public Object execute() throws WinchException, InterruptedException
	{
		// The listener writes these values and the waiting loop reads them, so they are held in
		// atomics rather than plain locals.
		AtomicBoolean depthAcheived = new AtomicBoolean(false);
		AtomicReference<DepthUpdate> lastDepth = new AtomicReference<>();
		long startTime = System.nanoTime();
		ObservableObject<DepthUpdate> depthUpdate = api.getDepthLastUpdate();
		ObservableObject.Listener<DepthUpdate> listener = (oo,oldValue,newValue) -> 
		{
			lastDepth.set(newValue);
			double newDepth = newValue.getDepth();
			double tolerance = api.getDepthTolerance();
			// Stale readings never count, and the tolerance test is strict: with target 100 and
			// tolerance 0.5, a reading of 99.7 succeeds but 100.5 does not.
			if (!newValue.isStale() && Math.abs(newDepth - depth) < tolerance)
			{
				parent.inform("Extenal depth sensor reads " + StdNumberFormat.metersFmt.format(newDepth) + 
						", which is within tolerance of " + StdNumberFormat.metersFmt.format(tolerance) + 
						" of target (" + StdNumberFormat.metersFmt.format(depth) + ")");
				depthAcheived.set(true);
				// Releasing abortSem wakes the loop early, and the loop condition then sees
				// depthAcheived and stops.
				abortSem.release();
			}
		};
		
		try
		{
			// The listener is added inside try, so the finally block removes it on every exit,
			// including an abort or an interrupt.
			depthUpdate.addListener(listener);
			// Remaining time is recomputed from the start mark on each pass, so a wake-up that
			// does not end the wait only sleeps out what is left. With waitTime 60 s and 20 s
			// already elapsed, the next sleep is 40000 ms.
			for (long timeLeft; !depthAcheived.get() && ((timeLeft = Math.max(0, waitTime.getMilliseconds() - elapsedMS(startTime))) > 0); )
			{
				// A permit taken while aborting() is false is not treated as an abort, and the
				// loop condition then decides whether to keep waiting.
				if (abortSem.tryAcquire(timeLeft, TimeUnit.MILLISECONDS) && aborting())
				{
					// The permit is handed back so later checks also see the abort.
					abortSem.release();
					throw abortRethrow();
				}
			}
		}
		finally
		{
			depthUpdate.removeListener(listener);
		}
		
		// A timeout counts as an error only when the sensor is required; otherwise the command
		// succeeds as a plain timed wait.
		if (!depthAcheived.get() && api.isDepthSensorRequired())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Depth of ").append(StdNumberFormat.metersFmt.format(depth)).append(" not confirmed by sensor after ").append(waitTime);
			if (lastDepth.get() != null)
				sb.append(" (last reading=").append(lastDepth.get()).append(")");
			else
				sb.append(" (no depth readings received)");
			throw new WinchException(WinchException.Subtype.TIMEOUT, sb.toString());
		}
		return api.getLastPollingData();
	}
	
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder().append("Wait ").append(waitTime).append(" or depth ").append(StdNumberFormat.metersFmt.format(depth));
		
		DepthUpdate last = api.getDepthLastUpdate().get();
		// The current reading is shown only when it is fresh and finite.
		if (!last.isStale() && Double.isFinite(last.getDepth()))
			sb.append(" (").append(StdNumberFormat.metersFmt.format(last.getDepth())).append(")");

		return sb.toString();
	}

}
