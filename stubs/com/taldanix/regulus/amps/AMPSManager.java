// Stand-in for the host's AMPS bus manager com.taldanix.regulus.amps.AMPSManager: it reaches the
// simulated domains, modules and ports that are added to it and answers in the host's reply formats.
package com.taldanix.regulus.amps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMPSManager {
	private final Map<String, AMPSDomain> domains = new ConcurrentHashMap<>();
	private final List<AMPSDomainListener> listeners = new CopyOnWriteArrayList<>();

	/** The domain answers from now on; each listener is told on a thread of its own. */
	public void addDomain(AMPSDomain domain) {
		domain.setAvailable(true);
		domains.put(domain.GetDomainName(), domain);
		for (AMPSDomainListener l : listeners) {
			Thread t = new Thread(() -> l.domainAdded(domain), "amps-domain-added");
			t.setDaemon(true);
			t.start();
		}
	}

	public void removeDomain(AMPSDomain domain) {
		domain.setAvailable(false);
		domains.remove(domain.GetDomainName());
	}

	public List<AMPSDomain> GetDomains() {
		return new ArrayList<>(domains.values());
	}

	public AMPSDomain GetDomain(String name) {
		return domains.get(name);
	}

	public void subscribeToAddedDomains(AMPSDomainListener listener) {
		listeners.add(listener);
	}

	public void unsubscribeToAddedDomains(AMPSDomainListener listener) {
		listeners.remove(listener);
	}

	private AMPSPort port(String domainName, int module, int port) {
		AMPSDomain d = domains.get(domainName);
		if (d == null)
			throw new IllegalArgumentException("no domain " + domainName);
		AMPSModule m = d.GetModule(module);
		if (m == null || !m.IsAvailable())
			throw new IllegalArgumentException("module " + module + " is not available in " + domainName);
		AMPSPort p = m.getPort(port);
		if (p == null)
			throw new IllegalArgumentException("module " + module + " has no port " + port);
		return p;
	}

	private static String hex(int value) {
		return "0x" + Integer.toHexString(value);
	}

	public String readPortField(String domain, int module, int port, int field, boolean isFloat) {
		try {
			return hex(port(domain, module, port).read(field, 1)[0]);
		} catch (IllegalArgumentException e) {
			return "Error: " + e.getMessage();
		}
	}

	public Number readPortFieldReturnNumber(String domain, int module, int port, int field, boolean isFloat) {
		try {
			return port(domain, module, port).read(field, 1)[0];
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public String portDumpNC(String domain, int module, int port, int startField, int count) {
		try {
			StringBuilder sb = new StringBuilder("Hex:");
			int[] values = port(domain, module, port).read(startField, count);
			for (int i = 0; i < values.length; i++)
				sb.append(i == 0 ? "" : ",").append(Integer.toHexString(values[i]));
			return sb.toString();
		} catch (IllegalArgumentException e) {
			return "Error: " + e.getMessage();
		}
	}

	public int[] portDumpNCData(String domain, int module, int port, int startField, int count) {
		return port(domain, module, port).read(startField, count);
	}

	/** Writes the values from startField on and answers the last field as read back. */
	public String writePortFieldNumbers(String domain, int module, int port, int startField, Number... values) {
		try {
			AMPSPort p = port(domain, module, port);
			int readBack = 0;
			for (int i = 0; i < values.length; i++)
				readBack = p.write(startField + i, values[i].intValue());
			return hex(readBack);
		} catch (IllegalArgumentException e) {
			return "Error: " + e.getMessage();
		}
	}

	public String genericAmpsCommand(String moduleName, String domainName, int third, int slotNumber, String input) {
		return "Error: generic AMPS commands are not simulated";
	}

	public AMPSCommsResponse SendAMPSCommand(AMPSCmd cmd) {
		AMPSDomain domain = null;
		for (AMPSDomain d : domains.values())
			if (d.GetPDCAddress() == cmd.canNode && d.IsAvailable())
				domain = d;
		if (domain == null)
			return AMPSCommsResponse.failed(cmd.canNode, "no domain at node " + cmd.canNode);
		Map<Integer, int[]> portData = new HashMap<>();
		int code = cmd.commandClass << 8 | cmd.command;
		if (code == 0x0060) { // enumerate
			int[] slots = domain.GetModules().stream().mapToInt(AMPSModule::GetModuleAddress).toArray();
			return new AMPSCommsResponse(AMPSCommsResponse.Status.SEND_OK, cmd.canNode, true, null, new byte[0], slots, portData);
		}
		if (code == 0x0061) { // set time: a broadcast that every module takes
			byte[] reply = { (byte) cmd.canNode, 0, (byte) 0xE1 };
			return new AMPSCommsResponse(AMPSCommsResponse.Status.SEND_OK, cmd.canNode, true, null, reply, new int[0], portData);
		}
		AMPSModule module = cmd.args.length > 0 ? domain.GetModule(cmd.args[0]) : null;
		if (module == null || !module.IsAvailable())
			return new AMPSCommsResponse(AMPSCommsResponse.Status.SEND_OK, cmd.canNode, false,
					"module " + (cmd.args.length > 0 ? cmd.args[0] : -1) + " did not answer", new byte[0], new int[0], portData);
		if (code == 0x0103) { // tickle: bytes 6..9 uptime (LE seconds), 10..11 status flags (crc valid)
			long up = module.uptimeSeconds();
			byte[] reply = { (byte) cmd.canNode, (byte) module.GetModuleAddress(), (byte) module.GetModuleType(), 0, 0, 0,
					(byte) up, (byte) (up >> 8), (byte) (up >> 16), (byte) (up >> 24), 0x40, 0 };
			return new AMPSCommsResponse(AMPSCommsResponse.Status.SEND_OK, cmd.canNode, true, null, reply, new int[0], portData);
		}
		try {
			if (cmd instanceof AMPSCmdPorts) {
				for (AMPSCmdPorts.PortRequest r : ((AMPSCmdPorts) cmd).requests) {
					AMPSPort p = module.getPort(r.portAddress);
					if (p == null)
						throw new IllegalArgumentException("no port " + r.portAddress);
					if (code == 0x0107)
						for (int i = 0; i < r.values.length; i++)
							p.write(r.startField + i, r.values[i]);
					portData.put(r.portAddress, p.read(r.startField, r.count));
				}
			} else if (code == 0x0108) { // module status: port, start, count
				int start = cmd.args[2];
				int count = Math.min(cmd.args[3], module.descriptionLength() - start);
				portData.put(cmd.args[1], module.getPort(cmd.args[1]).read(start, count));
			} else {
				throw new IllegalArgumentException("command " + cmd + " is not simulated");
			}
		} catch (IllegalArgumentException e) {
			return new AMPSCommsResponse(AMPSCommsResponse.Status.SEND_OK, cmd.canNode, false, e.getMessage(), new byte[0], new int[0], portData);
		}
		return new AMPSCommsResponse(AMPSCommsResponse.Status.SEND_OK, cmd.canNode, true, null, new byte[0], new int[0], portData);
	}
}
