/*
 * Maps BInteger values to an integer SQL column. The primitive int is passed straight through the
 * prepared statement and the result set, with no dialect-specific handling.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIntegerTranslator
 *
 */
public class BIntegerTranslator 
  extends BColumnTranslator
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BIntegerTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

////////////////////////////////////////////////////////////////
// BColumnTranslator
////////////////////////////////////////////////////////////////

  public BSqlType getSqlType()
  {
    return BSqlType.sqlInt;
  }

  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int columnIndex, BValue value, Context cx)
  {
    // The cast requires the value to be a BInteger. Any other BValue throws a ClassCastException
    // before anything is bound.
    prep.setInt(columnIndex, ((BInteger)value).getInt());
  }  

  public BValue getResultSetValue(RdbmsResultSet resultSet, int columnIndex, Context cx)
  {
    // Each read builds a BInteger from whatever int the result set returns for the column. No
    // range check is applied.
    return BInteger.make(resultSet.getInt(columnIndex));
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BIntegerTranslator.class);
}
