// Stand-in for the host's class com.taldanix.regulus.amps.AMPSCmdPorts: a port read (1,8) or write (1,7)
// command that names the ports, fields and values.
package com.taldanix.regulus.amps;

import java.util.ArrayList;
import java.util.List;

public class AMPSCmdPorts extends AMPSCmd {
	static final class PortRequest {
		final int portAddress;
		final int startField;
		final int count;
		final int[] values;

		PortRequest(int portAddress, int startField, int count, int[] values) {
			this.portAddress = portAddress;
			this.startField = startField;
			this.count = count;
			this.values = values;
		}
	}

	final int moduleAddress;
	final List<PortRequest> requests = new ArrayList<>();

	public AMPSCmdPorts(int commandClass, int command, int canNode, int moduleAddress) {
		super(commandClass, command, canNode, moduleAddress);
		this.moduleAddress = moduleAddress;
	}

	/** values are written for a write command; null for a read. */
	public void AddPort(AMPSManager manager, int portAddress, int startField, int count, int[] values) {
		requests.add(new PortRequest(portAddress, startField, count, values));
	}
}
