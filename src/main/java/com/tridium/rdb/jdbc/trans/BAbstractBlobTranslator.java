/*
 * Base for translators that keep their values in BLOB columns. It fixes the SQL type to BLOB and
 * gives subclasses a byte-array write helper and a byte-array read helper. A subclass turns its
 * value into bytes and calls setBytes, and when reading it calls getBytes and rebuilds the value.
 * Binding is left to the dialect unless the dialect uses the default blob handling, in which case
 * the bytes go in as a binary stream.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractBlobTranslator
 *
 */
public abstract class BAbstractBlobTranslator 
  extends BColumnTranslator
{

  public BAbstractBlobTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

////////////////////////////////////////////////////////////////
// Subclass Interface
////////////////////////////////////////////////////////////////

  public BSqlType getSqlType()
  {
    return BSqlType.sqlBlob;
  }
  
  /**
   * With default handling the whole array is passed as a stream of exactly bytes.length bytes. Any
   * other dialect receives the raw array through setBlobValue.
   */
  protected void setBytes(RdbmsPreparedStatement prep, int columnIndex, byte[] bytes)
  {
    if (getDialect().usesDefaultBlobTranslator())
      prep.setBinaryStream(columnIndex, new ByteArrayInputStream(bytes), bytes.length);
    else
      getDialect().setBlobValue(prep, columnIndex, bytes);
  }
  
  protected byte[] getBytes(RdbmsResultSet resultSet, int columnIndex)
  {
    try
    {
      InputStream blobStream = resultSet.getBinaryStream(columnIndex);
      // A null stream stands for a SQL NULL column. The method returns null, and each caller
      // decides what that means.
      if (blobStream == null)
        return null;
      
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int nr;
      // Copies the stream in chunks of up to 1024 bytes until read returns -1. For example, a
      // 2500-byte blob read in full chunks takes reads of 1024, 1024 and 452 bytes. Any failure is
      // rethrown as an unchecked BajaRuntimeException.
      while ((nr = blobStream.read(buf, 0, buf.length)) >= 0)
        bytesOut.write(buf, 0, nr);
  
      return bytesOut.toByteArray();
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAbstractBlobTranslator.class);
}
