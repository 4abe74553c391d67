// Stand-in for the host's base class com.taldanix.regulus.services.Service: logging, named settings,
// state and lifecycle of every host service.
package com.taldanix.regulus.services;

import com.taldanix.util.ObservableObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public abstract class Service implements Comparable<Service> {
	/** Set by the host once the service is deployed. */
	protected Object context;
	private String name = getClass().getSimpleName();
	private volatile boolean verbose = false;
	private final ObservableObject<ServiceState> state = new ObservableObject<>(ServiceState.Initialized);
	private final ObservableObject<Boolean> enabled = new ObservableObject<>(true);
	private final Map<String, ObservableObject<?>> settings = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<String, Object> parameters = Collections.synchronizedMap(new HashMap<>());

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	@Override
	public int compareTo(Service other) {
		return name.compareTo(other.name);
	}

	private void log(String level, Object... args) {
		StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(':');
		for (Object a : args)
			sb.append(' ').append(a);
		System.out.println(sb);
	}

	public void note(Object... args) {
		if (verbose)
			log("NOTE", args);
	}

	public void note(Supplier<String> message, Object... args) {
		if (verbose)
			log("NOTE", prepend(message.get(), args));
	}

	public void inform(Object... args) {
		log("INFO", args);
	}

	public void warn(Object... args) {
		log("WARN", args);
	}

	public void warn(Supplier<String> message, Object... args) {
		log("WARN", prepend(message.get(), args));
	}

	public void severe(Object... args) {
		log("SEVERE", args);
	}

	private static Object[] prepend(Object first, Object[] rest) {
		Object[] all = new Object[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/** Scales every sleep; tests set the property below 1 to run faster. */
	private static final double SLEEP_SCALE = Double.parseDouble(System.getProperty("regulus.sleep.scale", "1"));

	public static void sleep(long ms) {
		try {
			Thread.sleep(Math.round(ms * SLEEP_SCALE));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The value under key, or the default only when the key is absent. */
	@SuppressWarnings("unchecked")
	public static <T> T get(Map<String, ?> map, String key, T dflt) {
		return map.containsKey(key) ? (T) map.get(key) : dflt;
	}

	/** Registers a named setting, or returns the one already registered under that name. */
	@SuppressWarnings("unchecked")
	public <T> ObservableObject<T> getObservable(String name, ObservableObject<T> dflt, String description) {
		return (ObservableObject<T>) settings.computeIfAbsent(name, k -> dflt);
	}

	public Map<String, ObservableObject<?>> getSettings() {
		return settings;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void init() {
		setState(ServiceState.Initialized);
	}

	public ServiceState start() {
		return ServiceState.Unchanged;
	}

	public void close() {
		setState(ServiceState.Closed);
	}

	public void undeploy() {
		context = null;
	}

	public ServiceState getState() {
		return state.get();
	}

	public void setState(ServiceState newState) {
		if (newState != ServiceState.Unchanged)
			state.set(newState);
	}

	public ObservableObject<ServiceState> state() {
		return state;
	}

	public ObservableObject<Boolean> enabled() {
		return enabled;
	}

	public boolean isEnabled() {
		return enabled.isTrue();
	}

	public String getInfoString() {
		return name + " state=" + getState() + " enabled=" + isEnabled();
	}

	public Map<String, Object> getStatusRecord() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("name", name);
		map.put("state", String.valueOf(getState()));
		map.put("enabled", isEnabled());
		return map;
	}
}
