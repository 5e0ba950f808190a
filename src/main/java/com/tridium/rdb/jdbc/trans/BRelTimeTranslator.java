package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRelTimeTranslator is a column translator specialized for translating a
 * BRelTime value from the schema into a value of type sqlLong and back.
 *
 * @see javax.baja.sys.BRelTime
 */
public class BRelTimeTranslator
  extends BColumnTranslator
{
  public BRelTimeTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

  /**
   * Returns BSqlType.sqlLong.
   */
  public BSqlType getSqlType()
  {
    return BSqlType.sqlLong;
  }

  /*
   * Method for setting the long in the database.
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int idx, BValue value, Context cx)
  {
    // The value must be a BRelTime; its duration is stored as a count of milliseconds, so 1.5
    // seconds is written as 1500.
    prep.setLong(idx, ((BRelTime)value).getMillis());
  }

  /*
   * Method for converting the long, from the database, to a BRelTime.
   */
  public BValue getResultSetValue(RdbmsResultSet rs, int idx, Context cx)
  {
    // A SQL NULL comes back from getLong as 0 under JDBC rules, so it reads as a zero duration.
    return BRelTime.make(rs.getLong(idx));
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BRelTimeTranslator.class);
}
