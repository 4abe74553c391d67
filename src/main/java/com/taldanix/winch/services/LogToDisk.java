package com.taldanix.winch.services;

import com.taldanix.alarms.AlarmTypeId;
import com.taldanix.communicatus.messages.AlarmMessage;
import com.taldanix.regulus.logging.Log;
import com.taldanix.regulus.services.Service;
import com.taldanix.regulus.services.VehicleAlarmReporter;

import java.io.IOException;

/*
 * Constructs and maintains a log for an area of Winch control.
 * Adds alarm/event reporting alongside Regulus' log functionality.
 */
public class LogToDisk {
    private final Service parent;
    private final Log log;
    private final String alarmName;
    private final VehicleAlarmReporter alarmReporter;
    private final boolean alarmsAvailable;


    /**
     * The tag names both the log and the alarm source. A null alarmReporter is allowed, but then
     * the alarm and event methods only log a severe message.
     */
    LogToDisk(Service parent, String tag, VehicleAlarmReporter alarmReporter) {
        this.parent = parent;

        //Create log and set defalt options
        this.log = new Log(parent, tag);
        // Output is written in CSV style and uncompressed.
        this.log.setCSVstyle(true);
        this.log.setCompressedOutput(false);
        this.alarmName = tag;
        if(alarmReporter != null) {
            this.alarmReporter = alarmReporter;
            alarmsAvailable = true;
        } else {
            this.alarmReporter = null;
            alarmsAvailable = false;
        }
    }


    /*
     * Roll the log. Whatever is configured by the Log is applied.
     */
    public void rollLog() throws IOException {
        this.log.rollLog();
    }


    public void writeToLog(String... values) {
        // The cast passes the strings as the varargs array itself, one value per element.
        log.log(this.alarmName, (Object[])values);
    }

    public void writeToLog(Log.Level level, String... values) {
        log.log(level, this.alarmName, (Object[])values);
    }


    /*
     * Parameters:
     *  id - the alarm id.
     *  alarmMsg - Alarm message without leading id or measured value.
     */
    public void reportAlarmAndLog(AlarmTypeId id, String alarmMsg) {
        // Without a reporter the message is neither reported nor written to this log.
        if(!this.alarmsAvailable) {
            parent.severe("A Winch log named " + alarmName +
                    " can't send alarms as it was constructed with a null alarm reporter reference."
                    + " Please use another Winch log instance.");
            return;
        }
        // The alarm is reported before the message is written to the log.
        alarmReporter.reportAlarm(alarmName, id, AlarmMessage.ReporterType.SENSOR, alarmMsg);
        writeToLog(alarmMsg);
    }

    /*
     * Fires an event rather than an alarm.
     *
     * Parameters:
     *  id - the alarm id.
     *  eventMsg - Event message without leading id or measured value.
     */
    public void reportEventAndLog(AlarmTypeId id, String eventMsg) {
        if(!this.alarmsAvailable) {
            parent.severe("A Winch log named " + alarmName +
                    " can't send alarms as it was constructed with a null alarm reporter reference."
                    + " Please use another Winch log instance.");
            return;
        }
        alarmReporter.reportEvent(alarmName, id, AlarmMessage.ReporterType.SENSOR, eventMsg);
        writeToLog(eventMsg);
    }
}
