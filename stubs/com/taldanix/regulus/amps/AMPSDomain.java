// Stand-in for the host's class com.taldanix.regulus.amps.AMPSDomain: the simulated modules behind one PDC CAN node.
package com.taldanix.regulus.amps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class AMPSDomain {
	private final String name;
	private final int pdcAddress;
	private final Map<Integer, AMPSModule> modules = new ConcurrentSkipListMap<>();
	private volatile boolean available = false;

	public AMPSDomain(String name, int pdcAddress) {
		this.name = name;
		this.pdcAddress = pdcAddress;
	}

	public AMPSDomain addModule(AMPSModule module) {
		modules.put(module.GetModuleAddress(), module);
		return this;
	}

	public String GetDomainName() {
		return name;
	}

	public int GetPDCAddress() {
		return pdcAddress;
	}

	/** The modules that answer now. */
	public List<AMPSModule> GetModules() {
		List<AMPSModule> list = new ArrayList<>();
		for (AMPSModule m : modules.values())
			if (m.IsAvailable())
				list.add(m);
		return list;
	}

	/** The module in that slot, whether it answers or not; null if the slot was never filled. */
	public AMPSModule GetModule(int slot) {
		return modules.get(slot);
	}

	public String GetDomainInformation() {
		StringBuilder sb = new StringBuilder(name).append(" pdc=").append(pdcAddress).append(" available=").append(available);
		for (AMPSModule m : GetModules())
			sb.append("\n  ").append(m.GetModuleInformation());
		return sb.toString();
	}

	/** The module table is kept current, so a status pass only counts the modules that answer. */
	public int DoStatus() {
		return GetModules().size();
	}

	public boolean IsAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}
}
