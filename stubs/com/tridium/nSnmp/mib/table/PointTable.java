// Stand-in for the SNMP driver's MIB point table (com.tridium.nSnmp.mib.table, a package not in this
// tree): the rows of exported points by index. Under the table's identifier each row is at
// .1.<column>.<index>: column 1 the index, 2 the point name, 3 the value.
package com.tridium.nSnmp.mib.table;

import java.util.Map;
import java.util.TreeMap;

import javax.baja.spy.SpyWriter;

public class PointTable
{
  public synchronized void registerIoObject(PointEntry entry)
  {
    rows.values().remove(entry);
    rows.put(entry.getIndex(), entry);
  }

  public synchronized void unregisterIoObject(PointEntry entry)
  {
    rows.values().remove(entry);
  }

  /** The table is live from start on (rows may come before). */
  public void start() {}

  public synchronized PointEntry get(int index) { return rows.get(index); }

  public synchronized PointEntry[] getArray() { return rows.values().toArray(new PointEntry[0]); }

  /** The first index from start on that no row has. */
  public synchronized int getNextIndex(int start)
  {
    int i = Math.max(1, start);
    while (rows.containsKey(i)) i++;
    return i;
  }

  public void spy(SpyWriter out) throws Exception
  {
    out.startTable(true);
    out.trTitle("index", 1);
    for (PointEntry e : getArray())
      out.tr(String.valueOf(e.getIndex()), e.getPointName() + " = " + e.getValue());
    out.endTable();
  }

  private final Map<Integer, PointEntry> rows = new TreeMap<>();
}
