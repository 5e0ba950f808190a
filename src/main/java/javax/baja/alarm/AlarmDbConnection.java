package javax.baja.alarm;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

/**
 * AlarmDbConnection reads and writes the records of an alarm database. It is closed once done.
 */
public interface AlarmDbConnection
  extends AutoCloseable
{
  /** The record with the id, or null. */
  BAlarmRecord getRecord(BUuid uuid);

  /** Adds a new record. */
  void append(BAlarmRecord record);

  /** Replaces the stored record of the same id. */
  void update(BAlarmRecord record);

  /** Every record, oldest first. */
  Cursor<BAlarmRecord> scan();

  /** The records that are still open, oldest first. */
  Cursor<BAlarmRecord> getOpenAlarms();

  /** The records whose source is the given one. */
  default Cursor<BAlarmRecord> getAlarmsForSource(javax.baja.naming.BOrdList source)
  {
    Cursor<BAlarmRecord> all = scan();
    return new Cursor<BAlarmRecord>()
    {
      public boolean next()
      {
        while (all.next()) if (all.get().getSource().equals(source)) return true;
        return false;
      }
      public BAlarmRecord get() { return all.get(); }
      public void close() { all.close(); }
    };
  }

  /** The records whose timestamps fall from start to end, both included. */
  default Cursor<BAlarmRecord> timeQuery(BAbsTime start, BAbsTime end)
  {
    Cursor<BAlarmRecord> all = scan();
    return new Cursor<BAlarmRecord>()
    {
      public boolean next()
      {
        while (all.next())
        {
          BAbsTime t = all.get().getTimestamp();
          if (!t.isBefore(start) && !t.isAfter(end)) return true;
        }
        return false;
      }
      public BAlarmRecord get() { return all.get(); }
      public void close() { all.close(); }
    };
  }

  int getRecordCount();

  /** Removes the record with the id. */
  void clearRecord(BUuid uuid, Context cx);

  /**
   * The records that a BQL query selects: "select * [where c >= 'time' and c < 'time' ...]
   * [order by c [asc|desc]]", the where clause being comparisons of a record property.
   */
  default Cursor<BAlarmRecord> doBqlQuery(javax.baja.bql.BqlQuery query)
  {
    java.util.regex.Matcher m = java.util.regex.Pattern
      .compile("select\\s+\\*(?:\\s+where\\s+(.+?))?(?:\\s+order\\s+by\\s+(\\w+)(?:\\s+(asc|desc))?)?")
      .matcher(query.getBody().trim());
    if (!m.matches()) throw new AlarmException("Unsupported alarm query: " + query);
    java.util.List<java.util.function.Predicate<BAlarmRecord>> tests = new java.util.ArrayList<>();
    if (m.group(1) != null)
    {
      for (String term : m.group(1).split("\\s+and\\s+"))
      {
        java.util.regex.Matcher t = java.util.regex.Pattern.compile("(\\w+) (>=|<=|<|>|=) '([^']*)'").matcher(term.trim());
        if (!t.matches()) throw new AlarmException("Unsupported alarm query: " + query);
        String col = t.group(1), op = t.group(2), value = t.group(3);
        tests.add(r ->
        {
          int c = compareValue(r.get(col), value);
          switch (op)
          {
            case ">=": return c >= 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case "<": return c < 0;
            default: return c == 0;
          }
        });
      }
    }
    java.util.List<BAlarmRecord> rows = new java.util.ArrayList<>();
    try (Cursor<BAlarmRecord> c = scan())
    {
      while (c.next())
      {
        BAlarmRecord r = c.get();
        // the store's cursor reuses one record, so each kept row is a copy
        if (tests.stream().allMatch(p -> p.test(r))) rows.add((BAlarmRecord)r.newCopy());
      }
    }
    if (m.group(2) != null)
    {
      String col = m.group(2);
      java.util.Comparator<BAlarmRecord> order = (a, b) -> compareValue(a.get(col), b.get(col).toString());
      if ("desc".equals(m.group(3))) order = order.reversed();
      rows.sort(order);
    }
    java.util.Iterator<BAlarmRecord> it = rows.iterator();
    return new javax.baja.sys.IterableCursor<BAlarmRecord>()
    {
      public boolean next() { if (!it.hasNext()) return false; cur = it.next(); return true; }
      public BAlarmRecord get() { return cur; }
      private BAlarmRecord cur;
    };
  }

  /** A record value compared with a value's string form: times by time, others as text. */
  private static int compareValue(javax.baja.sys.BValue v, String s)
  {
    if (v instanceof BAbsTime)
    {
      try { return ((BAbsTime) v).compareTo((BAbsTime) BAbsTime.DEFAULT.decodeFromString(s)); }
      catch (java.io.IOException e) { throw new AlarmException("Bad time in alarm query: " + s, e); }
    }
    return String.valueOf(v).compareTo(s);
  }

  void clearAllRecords(Context cx);

  /** Removes the records older than the time. */
  void clearOldRecords(BAbsTime before, Context cx);

  @Override
  void close();
}
