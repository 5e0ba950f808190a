package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.io.IOException;

import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSimpleTranslator is a column translator for columns with the schema type
 * BSimple.
 */
public class BSimpleTranslator
  extends BColumnTranslator
{
  public BSimpleTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

  /**
   * Returns BSqlType.sqlVarchar.
   */
  public BSqlType getSqlType()
  {
    return BSqlType.sqlVarchar;
  }

  /**
   * Method for converting the column type to the SqlType.
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int idx, BValue value, Context cx)
  {
    try
    {
      // The value must be a BSimple; its string encoding is what gets stored.
      prep.setString(idx, ((BSimple)value).encodeToString());
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Method for converting the result set into the column type.
   */
  public BValue getResultSetValue(RdbmsResultSet rs, int idx, Context cx)
  {
    try
    {
      String s = rs.getString(idx);
      // A SQL NULL is decoded as an empty string, so the result depends on how the value type
      // handles "".
      if (s == null)
        s = "";
      // A fresh instance of the column's value type does the decoding, so the stored string must
      // be in that type's encoding.
      return (BSimple)((BSimple)getValueType().getInstance()).decodeFromString(s);
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSimpleTranslator.class);
}
