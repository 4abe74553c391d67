// Stand-in for the host's message class com.taldanix.communicatus.messages.AlarmMessage (its reporter types).
package com.taldanix.communicatus.messages;

public class AlarmMessage {
	public enum ReporterType {
		SENSOR
	}
}
