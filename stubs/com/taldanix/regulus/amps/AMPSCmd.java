// Stand-in for the host's class com.taldanix.regulus.amps.AMPSCmd: a raw AMPS command (class, number,
// CAN node, arguments and an optional payload).
package com.taldanix.regulus.amps;

import java.util.Arrays;

public class AMPSCmd {
	final int commandClass;
	final int command;
	final int canNode;
	final int[] args;
	byte[] payload = new byte[0];

	public AMPSCmd(int commandClass, int command, int canNode, int... args) {
		this.commandClass = commandClass;
		this.command = command;
		this.canNode = canNode;
		this.args = args;
	}

	public void AddPayload(byte[] data) {
		payload = data.clone();
	}

	@Override
	public String toString() {
		return "AMPSCmd(" + commandClass + "," + command + ",node=" + canNode + ",args=" + Arrays.toString(args)
				+ ",payload=" + payload.length + "B)";
	}
}
