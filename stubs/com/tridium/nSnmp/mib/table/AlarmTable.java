// Stand-in for the SNMP driver's MIB alarm table (com.tridium.nSnmp.mib.table, a package not in this
// tree): the latest alarm records as numbered rows, the oldest dropped past the capacity.
package com.tridium.nSnmp.mib.table;

import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.spy.SpyWriter;

import com.tridium.nSnmp.BSnmpNetwork;

public class AlarmTable
{
  public AlarmTable(BSnmpNetwork network)
  {
    this.capacity = network.getSnmpAlarmTableCapacity();
  }

  public synchronized AlarmEntry addAlarmEntry(BAlarmRecord record)
  {
    AlarmEntry e = new AlarmEntry(record, ++lastIndex);
    rows.add(e);
    trim();
    return e;
  }

  public synchronized void setCapacity(int capacity)
  {
    this.capacity = capacity;
    trim();
  }

  public synchronized AlarmEntry[] getArray() { return rows.toArray(new AlarmEntry[0]); }

  private void trim()
  {
    while (rows.size() > Math.max(0, capacity)) rows.remove(0);
  }

  public void spy(SpyWriter out) throws Exception
  {
    out.startTable(true);
    for (AlarmEntry e : getArray())
      out.tr(String.valueOf(e.getIndex()), e.getSource() + " " + e.getTimestampString());
    out.endTable();
  }

  private final List<AlarmEntry> rows = new ArrayList<>();
  private int capacity;
  private int lastIndex;
}
