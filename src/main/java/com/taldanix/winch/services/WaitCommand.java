/*
 * A command that pauses for a fixed time and then returns the latest polling data, unless abort
 * cuts the pause short. The inherited abortSem is the wake-up signal shared by abort and execute.
 * abortExcept carries the reason, which abortRethrow turns into the thrown exception.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.amps.AMPSAccess;

import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;

public class WaitCommand extends Command
{
	//------------------------------------------------------------------------------------------
	// local fields

	private final TimeInterval waitTime; 
	
	//------------------------------------------------------------------------------------------
	// Initialization

	public WaitCommand(TimeInterval waitTime, String control, Service parent, AMPSAccess amps, CommandAPI api, WebSocket requester)
	{
		super(control, parent, amps, api, requester);
		// Zero is the lowest wait allowed; a negative interval is rejected.
		this.waitTime = Val.atLeast(new TimeInterval("0"), Val.notNull(waitTime, "waitTime"), "waitTime");
	}
	//------------------------------------------------------------------------------------------
	// Public API

	@Override
	public void abort(String reason)
	{
		// The reason is stored before abortSem is released, so execute finds it as soon as it
		// wakes.
		abortExcept = new WinchException(WinchException.Subtype.ABORTED_BY_USER, Val.notNullOrBlank(reason, "reason"));
		abortSem.release();
		try
		{
			// This blocks until completeSem has a permit and then puts the permit straight back,
			// so abort returns only once that permit exists and other waiters can still take it.
			completeSem.acquire();
			completeSem.release();
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored so callers further up can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}
	
	//------------------------------------------------------------------------
	// Command API
	
	@Override
	public Object execute() throws Throwable
	{
		if (abortSem.tryAcquire(waitTime.getMilliseconds(), TimeUnit.MILLISECONDS))
		{
			// A permit here means abort ran. It is handed back so any later check of abortSem also
			// sees the abort.
			abortSem.release();
			throw abortRethrow();
		}
		return api.getLastPollingData();
	}
	
	@Override
	public String toString() {return "Wait " + waitTime;}

}
