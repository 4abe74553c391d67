// Stand-in for the host's class com.taldanix.regulus.services.PeriodicService: a service whose
// executeOnce runs every period once it is started.
package com.taldanix.regulus.services;

import com.taldanix.util.TimeInterval;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class PeriodicService extends Service {
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "periodic-" + getName());
		t.setDaemon(true);
		return t;
	});
	private volatile long period = -1;
	private ScheduledFuture<?> future;

	protected abstract void executeOnce() throws Exception;

	public abstract long getDefaultPeriod();

	public boolean startExecutionUponServiceStart() {
		return true;
	}

	public void setPeriod(TimeInterval interval) {
		period = interval.getMilliseconds();
		if (future != null) {
			stopExecution();
			startExecution();
		}
	}

	@Override
	public ServiceState start() {
		if (startExecutionUponServiceStart())
			startExecution();
		return super.start();
	}

	/** Runs executeOnce every period, the first time one period from now. */
	public synchronized void startExecution() {
		if (future != null)
			return;
		long p = period > 0 ? period : getDefaultPeriod();
		future = timer.scheduleAtFixedRate(() -> {
			try {
				executeOnce();
			} catch (Throwable t) {
				warn("executeOnce:", t);
			}
		}, p, p, TimeUnit.MILLISECONDS);
	}

	public synchronized void stopExecution() {
		if (future != null)
			future.cancel(false);
		future = null;
	}

	@Override
	public void close() {
		stopExecution();
		super.close();
	}
}
