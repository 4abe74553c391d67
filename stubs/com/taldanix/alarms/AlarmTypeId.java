// Stand-in for the host's alarm type interface com.taldanix.alarms.AlarmTypeId.
package com.taldanix.alarms;

public interface AlarmTypeId {
}
