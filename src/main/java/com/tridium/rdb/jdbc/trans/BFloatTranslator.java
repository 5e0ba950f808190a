/*
 * Maps BFloat values to a float SQL column. The primitive float is passed straight through the
 * prepared statement and the result set, with no dialect-specific handling.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BFloat;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFloatTranslator
 *
 */
public class BFloatTranslator 
  extends BColumnTranslator
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BFloatTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

////////////////////////////////////////////////////////////////
// BColumnTranslator
////////////////////////////////////////////////////////////////

  public BSqlType getSqlType()
  {
    return BSqlType.sqlFloat;
  }

  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int columnIndex, BValue value, Context cx)
  {
    // The cast requires the value to be a BFloat. Any other BValue throws a ClassCastException
    // before anything is bound.
    prep.setFloat(columnIndex, ((BFloat)value).getFloat());
  }
  
  public BValue getResultSetValue(RdbmsResultSet resultSet, int columnIndex, Context cx)
  {
    // Each read builds a BFloat from whatever float the result set returns for the column. No
    // range or NaN check is applied.
    return BFloat.make(resultSet.getFloat(columnIndex));
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BFloatTranslator.class);
}
