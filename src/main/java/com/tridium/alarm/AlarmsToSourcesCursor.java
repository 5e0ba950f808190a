package com.tridium.alarm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSource;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Cursor;

/**
 * AlarmsToSourcesCursor turns a cursor of alarm records into a cursor of their sources, one per
 * source in the order first seen, each with its latest alarm as the current alarm.
 */
public class AlarmsToSourcesCursor
  implements Cursor<BAlarmSource>
{
  public AlarmsToSourcesCursor(Cursor<BAlarmRecord> alarms)
  {
    Map<BOrdList, BAlarmRecord> latest = new LinkedHashMap<>();
    try
    {
      while (alarms.next())
      {
        BAlarmRecord r = (BAlarmRecord)alarms.get().newCopy();
        BAlarmRecord seen = latest.get(r.getSource());
        if (seen == null || !r.getTimestamp().isBefore(seen.getTimestamp())) latest.put(r.getSource(), r);
      }
    }
    finally
    {
      try { alarms.close(); } catch (Exception ignore) {}
    }
    List<BAlarmSource> list = new ArrayList<>();
    for (Map.Entry<BOrdList, BAlarmRecord> e : latest.entrySet()) list.add(new BAlarmSource(e.getKey(), e.getValue()));
    sources = list.iterator();
  }

  @Override
  public boolean next()
  {
    if (!sources.hasNext()) return false;
    current = sources.next();
    return true;
  }

  @Override
  public BAlarmSource get() { return current; }

  private final Iterator<BAlarmSource> sources;
  private BAlarmSource current;
}
