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
 * BFixedWidthTranslator will translate any BSimple to a fixed-width
 * CHAR column.  To implement a BFixedWidthTranslator, you must 
 * implement the getColumnWidth() method to specify how large the
 * column should be.
 *
 */
public abstract class BFixedWidthTranslator extends BColumnTranslator
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BFixedWidthTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

////////////////////////////////////////////////////////////////
// Subclass
////////////////////////////////////////////////////////////////

  /**
   * The subclass must implement this method to get the width of
   * the CHAR column.  The value for this column must not exceed the
   * width.
   */
  public abstract int getColumnWidth();

////////////////////////////////////////////////////////////////
// BColumnTranslator
////////////////////////////////////////////////////////////////

  public final BSqlType getSqlType()
  {
    return BSqlType.sqlChar;
  }

  /**
   * Final so that every fixed-width subclass stores the BSimple's string encoding. That encoding
   * must fit within getColumnWidth().
   */
  public final void setPreparedStatementValue(RdbmsPreparedStatement prep, int columnIndex, BValue value, Context cx)
  {
    try
    {
      prep.setString(columnIndex, ((BSimple)value).encodeToString());
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public final BValue getResultSetValue(RdbmsResultSet resultSet, int columnIndex, Context cx)
  {
    try
    {
      // Decoding needs a prototype instance of the value type, because decodeFromString is an
      // instance method.
      BSimple s = (BSimple)getValueType().getInstance();
      // A CHAR column may come back padded with trailing blanks when the encoding is shorter than
      // the width, so they are stripped before decoding.
      String str = resultSet.getString(columnIndex);
      if (str != null) str = str.replaceAll(" +$", "");
      return (BSimple)s.decodeFromString(str);      
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BFixedWidthTranslator.class);
  
}
