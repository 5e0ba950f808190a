/*
 * Turns history records into HistorySample objects for sending to the cloud. Trend records carry
 * their status string and the text of their "value" slot. Audit and log records are flattened into
 * a single string of "Label:value" fields separated by ';', with a fixed label in the status
 * position. getStringValue encodes doubles and floats with the framework's string encoding and
 * uses toString for any other value.
 */
package com.tridium.nc.history;

import com.tridium.history.audit.BAuditRecord;
import com.tridium.history.log.BLogRecord;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.devices.sentience.history.HistorySample;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.logging.Logger;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BValue;

public final class HistoryUtil
{

  private HistoryUtil() {}

  /**
   * Returns null for any record that is not a trend, audit or log record. The timestamp is written
   * with OffsetDateTime.toString, which is ISO-8601.
   */
  protected static HistorySample buildpointData(BHistoryRecord record, String pointId, OffsetDateTime timeStamp)
  {
    HistorySample pointData = null;
    if(record instanceof BTrendRecord)
    {
      BTrendRecord trendRecord = (BTrendRecord)record;
      // The value is read by the slot name "value", so it may be a double, a float or another
      // BValue.
      BValue value = trendRecord.get("value");

      pointData = new HistorySample(pointId,
                                    CloudUtilities.toStatusString(trendRecord.getStatus()),
                                    timeStamp.toString(),
                                    getStringValue(value)
      );

    }
    else if (record instanceof BAuditRecord)
    {
      BAuditRecord auditRecord =  (BAuditRecord)record;
      StringBuilder auditBuilder = new StringBuilder();
      // Produces text like "Target:a;Operation:b;SlotName:c;OldValue:d;Value:e;User Name:f". Only
      // the first label has no leading ';'.
      auditBuilder.append(TARGET).append(auditRecord.getTarget());
      auditBuilder.append(OPERATION).append(auditRecord.getOperation());
      auditBuilder.append(SLOT_NAME).append(auditRecord.getSlotName());
      auditBuilder.append(OLD_VALUE).append(auditRecord.getOldValue());
      auditBuilder.append(VALUE).append(auditRecord.getValue());
      auditBuilder.append(USER_NAME).append(auditRecord.getUserName());

      // AUDIT_RECORD takes the status position, since audit records have no trend status.
      pointData = new HistorySample(pointId,
                                    AUDIT_RECORD,
                                    timeStamp.toString(),
                                    auditBuilder.toString()
      );
    }
    else if (record instanceof BLogRecord)
    {
      BLogRecord logRecord = (BLogRecord) record;
      StringBuilder logBuilder = new StringBuilder();
      // Same layout as audit records: "Log Name:a;Severity:b;Message:c;Exception:d", with
      // LOG_RECORD as the status.
      logBuilder.append(LOG_NAME).append(logRecord.getLogName());
      logBuilder.append(SEVERITY).append(logRecord.getSeverity());
      logBuilder.append(MESSAGE).append(logRecord.getMessage());
      logBuilder.append(EXCEPTION).append(logRecord.getException());

      pointData = new HistorySample(pointId,
                                    LOG_RECORD,
                                    timeStamp.toString(),
                                    logBuilder.toString());
    }
    return pointData;
  }

  /**
   * A failed encoding is logged and becomes an empty string rather than an exception. Other values
   * fall through to toString, so the value must not be null.
   */
  public static String getStringValue(BValue value)
  {
    if (value instanceof BDouble)
    {
      BDouble doubleValue = (BDouble) value;
      try
      {
        return doubleValue.encodeToString();
      }
      catch(IOException e)
      {
        log.warning("Unable to encode double value to string: " + e.getMessage());
        return "";
      }
    }
    else if (value instanceof  BFloat)
    {
      BFloat floatValue  = (BFloat)value;
      try
      {
        return floatValue.encodeToString();
      }
      catch(IOException e)
      {
        log.warning("Unable to encode float value to string: " + e.getMessage());
        return "";
      }
    }
    else
    {
      return value.toString();
    }
  }

  private static final Logger log = Logger.getLogger("ncloud.history");

  /**
   * Field labels for audit text. Each label except TARGET begins with ';' so the labels can be
   * appended in sequence.
   */
  public static final String TARGET = "Target:";
  public static final String OPERATION = ";Operation:";
  public static final String SLOT_NAME = ";SlotName:";
  public static final String OLD_VALUE = ";OldValue:";
  public static final String VALUE = ";Value:";
  public static final String USER_NAME = ";User Name:";

  public static final String LOG_NAME = "Log Name:";
  public static final String SEVERITY = ";Severity:";
  public static final String MESSAGE = ";Message:";
  public static final String EXCEPTION = ";Exception:";

  /**
   * Fixed strings placed in the status field for audit and log samples.
   */
  public static final String AUDIT_RECORD = "Audit Record";
  public static final String LOG_RECORD = "Log Record";

}
