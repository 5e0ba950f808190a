package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BTypeSpecTranslator is a column translator specialized for translating a
 * BTypeSpec value from the schema into a value of type sqlVarchar and back.
 */
public class BTypeSpecTranslator
  extends BColumnTranslator
{
  public BTypeSpecTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

  public BSqlType getSqlType()
  {
    return BSqlType.sqlVarchar;
  }

  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int idx, BValue value, Context cx)
  {
    // The spec is written as its string form, which BTypeSpec.make parses back on reading.
    prep.setString(idx, ((BTypeSpec)value).toString(null));
  }

  public BValue getResultSetValue(RdbmsResultSet rs, int idx, Context cx)
  {
    return BTypeSpec.make(rs.getString(idx));
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTypeSpecTranslator.class);
}
