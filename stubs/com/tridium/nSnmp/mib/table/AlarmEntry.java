// Stand-in for the SNMP driver's MIB alarm entry (com.tridium.nSnmp.mib.table, a package not in this
// tree): one alarm record as a row of the agent's alarm table (columns 1 to 14).
package com.tridium.nSnmp.mib.table;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BAbsTime;

public class AlarmEntry
{
  public AlarmEntry(BAlarmRecord record, int index)
  {
    this.record = record;
    this.index = index;
  }

  public BAlarmRecord getRecord() { return record; }
  public int getIndex() { return index; }

  public String getTimestampString() { return time(record.getTimestamp()); }
  public String getUuid() { return String.valueOf(record.getUuid()); }
  public int getSourceState() { return record.getSourceState().getOrdinal(); }
  public int getAckState() { return record.getAckState().getOrdinal(); }
  public int getAckRequired() { return record.getAckRequired() ? 1 : 0; }
  public String getSource() { return String.valueOf(record.getSource()); }
  public String getAlarmClass() { return record.getAlarmClass(); }
  public int getPriority() { return record.getPriority(); }
  public String getNormalTime() { return time(record.getNormalTime()); }
  public String getAckTime() { return time(record.getAckTime()); }
  public String getUser() { return record.getUser(); }
  public String getAlarmData() { return String.valueOf(record.getAlarmData()); }
  public int getAlarmTransition() { return record.getSourceState().getOrdinal(); }
  public String getLastUpdate() { return time(record.getLastUpdate()); }

  private static String time(BAbsTime t) { return t == null || t.isNull() ? "" : t.toString(); }

  private final BAlarmRecord record;
  private final int index;
}
