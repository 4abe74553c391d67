// Stand-in for the host's class com.taldanix.regulus.amps.AMPSPort: one port of a simulated AMPS module,
// a set of numbered fields where what is written is read back. Simulated hardware subclasses it.
package com.taldanix.regulus.amps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AMPSPort {
	public int portAddress;
	public int portType;
	protected final Map<Integer, Integer> fields = new ConcurrentHashMap<>();

	public AMPSPort(int portAddress, int portType) {
		this.portAddress = portAddress;
		this.portType = portType;
	}

	public int GetPortAddress() {
		return portAddress;
	}

	public Map<String, Object> getStatusRecord() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("portAddress", portAddress);
		map.put("portType", String.format("0x%08X", portType));
		map.put("status", String.format("0x%08X", readField(0)));
		return map;
	}

	/** Reads count consecutive fields from start. */
	public synchronized int[] read(int start, int count) {
		int[] values = new int[count];
		for (int i = 0; i < count; i++)
			values[i] = readField(start + i);
		return values;
	}

	/** Writes one field and answers the field as read back. */
	public synchronized int write(int field, int value) {
		writeField(field, value);
		return readField(field);
	}

	protected int readField(int field) {
		return fields.getOrDefault(field, 0);
	}

	protected void writeField(int field, int value) {
		fields.put(field, value);
	}
}
