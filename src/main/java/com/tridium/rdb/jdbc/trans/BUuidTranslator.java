package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * BUuidTranslator is a column translator specialized for translating a
 * BUuid value from the schema into a value of type sqlUuid and back.
 *
 * @see javax.baja.util.BUuid
 */
public class BUuidTranslator
  extends BColumnTranslator
{
  public BUuidTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

  /**
   * Returns BSqlType.sqlUuid.
   */
  public BSqlType getSqlType()
  {
    return BSqlType.sqlUuid;
  }

  /**
   * Method for converting the column type to the SqlType.
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int idx, BValue value, Context cx)
  {
    // The UUID is bound as raw bytes; the readable form is passed separately for debug output
    // only.
    prep.setBytes(idx, ((BUuid)value).getBytes());
    prep.setFieldDebugString(idx, value.toString());
  }

  /**
   * Method for converting the result set into the column type.
   */
  public BValue getResultSetValue(RdbmsResultSet rs, int idx, Context cx)
  {
    // The stored bytes must be in the form BUuid.getBytes wrote, since make rebuilds the UUID from
    // them.
    return BUuid.make(rs.getBytes(idx));
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BUuidTranslator.class);
}
