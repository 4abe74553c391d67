// Stand-in for the host's base class com.taldanix.regulus.devices.Device: a service with power. The host
// switches a device's power dependencies and then the device itself, with the pre/post actions around
// the change. The actual power property is the device's own to set on; the host sets it off.
package com.taldanix.regulus.devices;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.ObservableObject;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Device extends Service {
	public enum PowerState {
		ON, OFF
	}

	DeviceManager deviceManagerOfHost;
	private volatile boolean on = false;
	private final ObservableObject<PowerState> actualPower = new ObservableObject<>(PowerState.OFF);
	private final Set<String> requesters = new ConcurrentSkipListSet<>();
	private final CopyOnWriteArrayList<String> powerDependencies = new CopyOnWriteArrayList<>();

	public ObservableObject<PowerState> getActualPowerProperty() {
		return actualPower;
	}

	public boolean isOn() {
		return on;
	}

	public boolean isOnOrPowered() {
		return on || actualPower.get() == PowerState.ON;
	}

	public String requestedByPilot(boolean turnOn) {
		return request("pilot", turnOn);
	}

	public String forcePowerOff() {
		requesters.clear();
		return switchPower(false);
	}

	public String[] getCurrentPowerRequesters() {
		return requesters.toArray(new String[0]);
	}

	public String[] getPowerDependencies() {
		return powerDependencies.toArray(new String[0]);
	}

	public void addPowerDependency(String deviceName) {
		powerDependencies.addIfAbsent(deviceName);
	}

	public void removePowerDependency(String deviceName) {
		powerDependencies.remove(deviceName);
	}

	/** A requester asks for power on or gives up its request; power goes off when none is left. */
	private synchronized String request(String requester, boolean turnOn) {
		if (turnOn)
			requesters.add(requester);
		else
			requesters.remove(requester);
		return switchPower(!requesters.isEmpty());
	}

	private synchronized String switchPower(boolean turnOn) {
		if (turnOn == on)
			return getName() + " power already " + (on ? "on" : "off");
		StringBuilder sb = new StringBuilder();
		try {
			if (turnOn) {
				for (String dep : getPowerDependencies())
					sb.append(dependency(dep).request(getName(), true)).append("; ");
				prePowerOnAction();
				on = true;
				postPowerOnAction();
			} else {
				prePowerOffAction();
				on = false;
				actualPower.set(PowerState.OFF);
				postPowerOffAction();
				for (String dep : getPowerDependencies())
					sb.append("; ").append(dependency(dep).request(getName(), false));
			}
		} catch (Exception e) {
			return sb + getName() + " power " + (turnOn ? "on" : "off") + " failed: " + e;
		}
		return (turnOn ? sb + getName() + " power on" : getName() + " power off" + sb);
	}

	private Device dependency(String name) {
		Device d = deviceManagerOfHost == null ? null : deviceManagerOfHost.getDevice(name);
		if (d == null)
			throw new IllegalStateException("no power dependency device \"" + name + "\"");
		return d;
	}

	public void prePowerOnAction() throws Exception {
	}

	public void postPowerOnAction() throws Exception {
	}

	public void prePowerOffAction() throws Exception {
	}

	public void postPowerOffAction() throws Exception {
	}

	public String getDeviceConnectionInfo() {
		throw new UnsupportedOperationException("getDeviceConnectionInfo");
	}

	public String powerCycle() {
		throw new UnsupportedOperationException("powerCycle");
	}

	public boolean setPowerCycleDelayPeriod(String period) {
		throw new UnsupportedOperationException("setPowerCycleDelayPeriod");
	}

	public float getAutoOffPowerThresholdWattHours() {
		throw new UnsupportedOperationException("getAutoOffPowerThresholdWattHours");
	}

	public float getAutoOnPowerThresholdWattHours() {
		throw new UnsupportedOperationException("getAutoOnPowerThresholdWattHours");
	}

	public String clearAutoPowerThresholdsWattHours() {
		throw new UnsupportedOperationException("clearAutoPowerThresholdsWattHours");
	}

	public String setAutoOffPowerThresholdWattHours(float wattHours) {
		throw new UnsupportedOperationException("setAutoOffPowerThresholdWattHours");
	}

	public String setAutoOnPowerThresholdWattHours(float wattHours) {
		throw new UnsupportedOperationException("setAutoOnPowerThresholdWattHours");
	}

	public String getDomainInfo() {
		throw new UnsupportedOperationException("getDomainInfo");
	}
}
