/*
 * Maps BBoolean values to a boolean column, falling back to a one-character text encoding when the
 * dialect has no native boolean type. Writes and reads both check supportsBooleanType on each
 * call, so both sides use the same representation for a given dialect.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBooleanTranslator
 *
 */
public class BBooleanTranslator extends BColumnTranslator
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BBooleanTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

////////////////////////////////////////////////////////////////
// BColumnTranslator
////////////////////////////////////////////////////////////////

  public BSqlType getSqlType()
  {
    return BSqlType.sqlBoolean;
  }

  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int columnIndex, BValue value, Context cx)
  {
    boolean b = ((BBoolean)value).getBoolean();
    // Without native booleans, true is stored as the string "1" and false as "0".
    if (getDialect().supportsBooleanType())
      prep.setBoolean(columnIndex, b);
    else
      prep.setString(columnIndex, (b ? "1" : "0"));
  }

  public BValue getResultSetValue(RdbmsResultSet resultSet, int columnIndex, Context cx)
  {
    if (getDialect().supportsBooleanType())
    {
      return BBoolean.make(resultSet.getBoolean(columnIndex));
    }
    else
    {
      String val = resultSet.getString(columnIndex);
      // Only the exact strings "1" and "0" are accepted. Anything else, such as "true" or " 1",
      // raises a BajaRuntimeException that includes the value read.
      if (val.equals("1"))
        return BBoolean.TRUE;
      else if (val.equals("0"))
        return BBoolean.FALSE;
      else
        throw new BajaRuntimeException("Could not decode boolean value from '" + val + "'");
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BBooleanTranslator.class);
}
