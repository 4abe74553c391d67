// Stand-in for the host's com.taldanix.regulus.services.VehicleAlarmReporter: prints each alarm and event.
package com.taldanix.regulus.services;

import com.taldanix.alarms.AlarmTypeId;
import com.taldanix.communicatus.messages.AlarmMessage;

public class VehicleAlarmReporter extends Service {
	public void reportAlarm(String source, AlarmTypeId id, AlarmMessage.ReporterType type, String msg) {
		System.out.println("ALARM " + id + " from " + source + " (" + type + "): " + msg);
	}

	public void reportEvent(String source, AlarmTypeId id, AlarmMessage.ReporterType type, String msg) {
		System.out.println("EVENT " + id + " from " + source + " (" + type + "): " + msg);
	}
}
