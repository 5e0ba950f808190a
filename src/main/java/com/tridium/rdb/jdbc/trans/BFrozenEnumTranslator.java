/*
 * Stores BFrozenEnum values in an integer column by their ordinal. Reading turns the stored
 * ordinal back into an enum through the range of an instance of the translator's value type. That
 * type comes from the default value given at construction, so stored ordinals must still be
 * present in that type's range.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFrozenEnumTranslator
 *
 */
public class BFrozenEnumTranslator 
  extends BColumnTranslator
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BFrozenEnumTranslator(RdbmsDialect dialect, BValue defaultValue)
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
    // Only the ordinal is stored, not the tag. For example, an enum value with ordinal 2 is
    // written as 2.
    prep.setInt(columnIndex, ((BFrozenEnum)value).getOrdinal());
  }  

  public BValue getResultSetValue(RdbmsResultSet resultSet, int columnIndex, Context cx)
  {
    // A fresh instance of the value type supplies the range, and get looks up the entry for the
    // stored ordinal. For example, a stored 2 yields that enum's value with ordinal 2.
    return ((BFrozenEnum)getValueType().getInstance()).getRange().get(resultSet.getInt(columnIndex));
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BFrozenEnumTranslator.class);

}
