// Stand-in for the host's class com.taldanix.regulus.amps.AMPSModule: a simulated module in an AMPS slot,
// with its ports 1..N and the description that port 0 reads (field 1 type, 12 port count, 13... port types).
package com.taldanix.regulus.amps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AMPSModule {
	private final int type;
	private final int address;
	private final String description;
	private final List<AMPSPort> ports = new ArrayList<>();
	private volatile boolean available = false;
	private volatile long startedMillis = System.currentTimeMillis();

	public AMPSModule(int type, int address, String description) {
		this.type = type;
		this.address = address;
		this.description = description;
	}

	/** Adds the next port, at address N+1. */
	public AMPSModule addPort(AMPSPort port) {
		ports.add(port);
		return this;
	}

	public int GetModuleType() {
		return type;
	}

	public int GetModuleAddress() {
		return address;
	}

	public boolean IsAvailable() {
		return available;
	}

	/** Power to the module: it boots afresh each time it comes on. */
	public void setAvailable(boolean available) {
		if (available && !this.available)
			startedMillis = System.currentTimeMillis();
		this.available = available;
	}

	public long uptimeSeconds() {
		return 1 + (System.currentTimeMillis() - startedMillis) / 1000;
	}

	public int GetNumPorts() {
		return ports.size();
	}

	public List<AMPSPort> GetPorts() {
		return ports;
	}

	/** The port at that address; 0 is the description port. */
	public AMPSPort getPort(int portAddress) {
		if (portAddress == 0)
			return descriptionPort;
		return portAddress <= ports.size() ? ports.get(portAddress - 1) : null;
	}

	private final AMPSPort descriptionPort = new AMPSPort(0, 0) {
		@Override
		protected int readField(int field) {
			if (field == 0)
				return 1;
			if (field == 1)
				return type;
			if (field == 12)
				return ports.size();
			if (field >= 13 && field < 13 + ports.size())
				return ports.get(field - 13).portType;
			return 0;
		}

		@Override
		protected void writeField(int field, int value) {
		}
	};

	/** The number of fields that port 0 describes. */
	public int descriptionLength() {
		return 13 + ports.size();
	}

	public String GetModuleDescription() {
		return description;
	}

	public String GetBootVersion() {
		return "sim-boot-1";
	}

	public String GetFWVersion() {
		return "sim-fw-1";
	}

	public String GetModuleInformation() {
		return description + " type=" + type + " slot=" + address + " ports=" + ports.size() + " available=" + available;
	}

	public Map<String, Object> getStatusRecord() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("description", description);
		map.put("type", type);
		map.put("address", address);
		map.put("ports", ports.size());
		map.put("available", available);
		return map;
	}
}
