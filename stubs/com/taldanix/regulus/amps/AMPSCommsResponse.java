// Stand-in for the host's class com.taldanix.regulus.amps.AMPSCommsResponse: what came back for a command.
package com.taldanix.regulus.amps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AMPSCommsResponse {
	public enum Status {
		SEND_OK, SEND_FAILED
	}

	private static final AtomicInteger sequences = new AtomicInteger();

	private final Status status;
	private final int sequence = sequences.incrementAndGet();
	private final int nodeID;
	final boolean acked;
	final String error;
	private final byte[] payload;
	final int[] modules;
	final Map<Integer, int[]> portData;

	AMPSCommsResponse(Status status, int nodeID, boolean acked, String error, byte[] payload, int[] modules,
			Map<Integer, int[]> portData) {
		this.status = status;
		this.nodeID = nodeID;
		this.acked = acked;
		this.error = error;
		this.payload = payload;
		this.modules = modules;
		this.portData = portData;
	}

	static AMPSCommsResponse failed(int nodeID, String error) {
		return new AMPSCommsResponse(Status.SEND_FAILED, nodeID, false, error, new byte[0], new int[0], new HashMap<>());
	}

	public Status getResultStatus() {
		return status;
	}

	public boolean IsOK() {
		return status == Status.SEND_OK;
	}

	public byte[] getPayload() {
		return payload;
	}

	/** The payload less its two header bytes. */
	public byte[] GetData() {
		return payload.length <= 2 ? new byte[0] : Arrays.copyOfRange(payload, 2, payload.length);
	}

	public int getResultCode() {
		return IsOK() ? (acked ? 0 : 1) : -1;
	}

	public int GetSequence() {
		return sequence;
	}

	public int getNodeID() {
		return nodeID;
	}

	public int GetDestination() {
		return nodeID;
	}
}
