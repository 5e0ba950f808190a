/*
 * Stores BBlob values in a BLOB column through the inherited blob helpers. Writing takes the
 * blob's bytes and passes them to setBytes. Reading collects the column's bytes through getBytes
 * and wraps them in a BBlob, falling back to the default blob for a NULL column.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BBlob;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBlobTranslator
 *
 */
public class BBlobTranslator 
  extends BAbstractBlobTranslator
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BBlobTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }  
  

////////////////////////////////////////////////////////////////
// BColumnTranslator
////////////////////////////////////////////////////////////////

  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int columnIndex, BValue value, Context cx)
  {
    BBlob blob = (BBlob)value;
    // The dialect check inside setBytes decides whether these bytes are bound as a stream or
    // through the dialect's own blob setter.
    setBytes(prep, columnIndex, blob.copyBytes());
  }

  public BValue getResultSetValue(RdbmsResultSet resultSet, int columnIndex, Context cx)
  {
    // a null column yields the default blob
    byte[] bytes = getBytes(resultSet, columnIndex);
    // Only a null result maps to the default. An empty but non-null column becomes a BBlob made
    // from a zero-length array.
    if (bytes == null)
      return BBlob.DEFAULT;
    else
      return BBlob.make(bytes);
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BBlobTranslator.class);
}
