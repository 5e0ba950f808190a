/*
 * Maps BDouble values to a double SQL column. The primitive double is passed straight through the
 * prepared statement and the result set, with no dialect-specific handling.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BDouble;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDoubleTranslator
 *
 */
public class BDoubleTranslator 
  extends BColumnTranslator
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BDoubleTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

////////////////////////////////////////////////////////////////
// BColumnTranslator
////////////////////////////////////////////////////////////////

  public BSqlType getSqlType()
  {
    return BSqlType.sqlDouble;
  }

  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int columnIndex, BValue value, Context cx)
  {
    // The cast requires the value to be a BDouble. Any other BValue throws a ClassCastException
    // before anything is bound.
    prep.setDouble(columnIndex, ((BDouble)value).getDouble());
  }
  
  public BValue getResultSetValue(RdbmsResultSet resultSet, int columnIndex, Context cx)
  {
    // Each read builds a BDouble from whatever double the result set returns for the column. No
    // range or NaN check is applied.
    return BDouble.make(resultSet.getDouble(columnIndex));
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BDoubleTranslator.class);
}
