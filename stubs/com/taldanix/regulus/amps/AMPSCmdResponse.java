// Stand-in for the host's class com.taldanix.regulus.amps.AMPSCmdResponse: a command's response read as
// an acknowledgement, an enumerated module list or port data.
package com.taldanix.regulus.amps;

public class AMPSCmdResponse {
	private final AMPSCommsResponse response;

	public AMPSCmdResponse(AMPSManager manager, AMPSCmd command, AMPSCommsResponse response) {
		this.response = response;
	}

	public boolean IsCmdAcked() {
		return response.acked;
	}

	public int[] GetEnumeratedModuleList() {
		return response.modules.clone();
	}

	public int GetFieldCount(int port) {
		int[] data = response.portData.get(port);
		return data == null ? 0 : data.length;
	}

	public int[] GetPortData(int port) {
		return response.portData.get(port);
	}

	public String getErrString() {
		return response.error == null ? "" : response.error;
	}
}
