/*
 * Converts BAbsTime values to and from a database column, with the storage form chosen by the
 * dialect. If the dialect supports millisecond timestamps, the value goes into a TIMESTAMP, read
 * and written either against a UTC calendar or in the JVM's default zone. Otherwise the raw epoch
 * milliseconds are stored as a long. Writing and reading test the same two dialect flags in the
 * same order, so a value only round-trips when both sides see the same dialect settings.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbsTimeTranslator translates BAbsTimes to TIMESTAMP columns
 *
 */
public class BAbsTimeTranslator extends BColumnTranslator
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Public constructor.
   */
  public BAbsTimeTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

////////////////////////////////////////////////////////////////
// BColumnTranslator
////////////////////////////////////////////////////////////////

  public BSqlType getSqlType()
  {
    return BSqlType.sqlTimestamp;
  }

  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int columnIndex, BValue value, Context cx)
  {
    long millis = ((BAbsTime)value).getMillis();
    // With UTC on, a value of 1000 millis is stored as 1970-01-01 00:00:01 UTC, whatever the
    // server's zone. Without the UTC calendar, the stored wall-clock time depends on the JVM
    // default zone.
    if (getDialect().supportsMillisecondTimestamp())
      if (getDialect().useUtcTimestamps())
        prep.setTimestamp(columnIndex, new Timestamp(millis), getUtcCalendar());
      else
        prep.setTimestamp(columnIndex, new Timestamp(millis));
    else
      prep.setLong(columnIndex, millis);
  }
  
  /**
   * Built lazily and shared by every instance as a template. Calendar is mutable, so each caller
   * is given its own copy.
   */
  private static volatile Calendar utcCalendar = null;
  public static Calendar getUtcCalendar()
  {
    // Two threads may both build the template here. Each one builds an equivalent UTC calendar, so
    // the race only costs an extra instance.
    if (utcCalendar == null)
      utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      
    return (Calendar)utcCalendar.clone();
  }

  public BValue getResultSetValue(RdbmsResultSet resultSet, int columnIndex, Context cx)
  {
    // Each branch must mirror setPreparedStatementValue, or values written as local time would be
    // read back as UTC, or the reverse.
    if (getDialect().supportsMillisecondTimestamp())
      if (getDialect().useUtcTimestamps())
        return BAbsTime.make(resultSet.getTimestamp(columnIndex, getUtcCalendar()).getTime());
      else
        return BAbsTime.make(resultSet.getTimestamp(columnIndex).getTime());
    else
      return BAbsTime.make(resultSet.getLong(columnIndex));
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAbsTimeTranslator.class);
}
