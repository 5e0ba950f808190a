/*
 * Maps BDate values to a DATE column, or to a TIMESTAMP column when the dialect has no DATE type.
 * A date is turned into a BAbsTime built from its year, month and day, and stored through that
 * time's millisecond value. Reading reverses this by building a BAbsTime from the stored
 * milliseconds and taking its date.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.sql.Date;
import java.sql.Timestamp;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDate;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDateTranslator translates BDates to DATE columns
 *
 */
public class BDateTranslator extends BColumnTranslator
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BDateTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

////////////////////////////////////////////////////////////////
// BColumnTranslator
////////////////////////////////////////////////////////////////

  public BSqlType getSqlType()
  {
    return BSqlType.sqlDate;
  }
  
  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int columnIndex, BValue value, Context cx)
  {
    BDate date = (BDate)value;
    // Only the year, month and day go into the BAbsTime, so both column forms hold the
    // milliseconds of that same moment.
    BAbsTime time = BAbsTime.make(date.getYear(), date.getMonth(), date.getDay());
    if (getDialect().supportsDateType())
      prep.setDate(columnIndex, new Date(time.getMillis()));
    else
      prep.setTimestamp(columnIndex, new Timestamp(time.getMillis()));
  }

  public BValue getResultSetValue(RdbmsResultSet resultSet, int columnIndex, Context cx)
  {
    // Must take the same branch as the write side, because a DATE column and a TIMESTAMP column
    // are read through different getters.
    if (getDialect().supportsDateType())
      return BDate.make(BAbsTime.make(resultSet.getDate(columnIndex).getTime()));
    else
      return BDate.make(BAbsTime.make(resultSet.getTimestamp(columnIndex).getTime()));
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BDateTranslator.class);
}
