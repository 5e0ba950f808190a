package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BTimeZoneTranslator is a column translator specialized for translating a
 * BTimeZone value from the schema into a value of type sqlVarchar and back.
 */
public class BTimeZoneTranslator
  extends BColumnTranslator
{
  public BTimeZoneTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

  public BSqlType getSqlType()
  {
    return BSqlType.sqlVarchar;
  }

  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int idx, BValue value, Context cx)
  {
    // Only the zone id is stored; on reading, the zone is looked up again by that id.
    prep.setString(idx, ((BTimeZone)value).getId());
  }

  public BValue getResultSetValue(RdbmsResultSet rs, int idx, Context cx)
  {
    // What is returned for a NULL or unknown id is decided by BTimeZone.getTimeZone.
    return BTimeZone.getTimeZone(rs.getString(idx));
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTimeZoneTranslator.class);
}
