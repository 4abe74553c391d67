// Stand-in for the host's alarm type list com.taldanix.alarms.Regulus32AlarmTypeIds (only WINCH is used).
package com.taldanix.alarms;

public enum Regulus32AlarmTypeIds implements AlarmTypeId {
	WINCH
}
