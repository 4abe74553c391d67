// Stand-in for the host's com.taldanix.regulus.devices.DeviceManager: the devices by name, and the
// listeners told of each device added.
package com.taldanix.regulus.devices;

import com.taldanix.regulus.services.Service;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManager extends Service {
	public interface DeviceCreationListener {
		void deviceCreated(Device d);
	}

	private final Map<String, Device> devices = new ConcurrentHashMap<>();
	private final List<DeviceCreationListener> listeners = new CopyOnWriteArrayList<>();

	public Device getDevice(String name) {
		return devices.get(name);
	}

	public void addDevice(String name, Device device) {
		device.deviceManagerOfHost = this;
		devices.put(name, device);
		for (DeviceCreationListener l : listeners)
			l.deviceCreated(device);
	}

	public void addDeviceCreationListener(DeviceCreationListener listener) {
		listeners.add(listener);
	}

	public void removeDeviceCreationListener(DeviceCreationListener listener) {
		listeners.remove(listener);
	}
}
