/*
 * Stores arbitrary values in a BLOB column as a zip archive holding one XML document produced by
 * ValueDocEncoder. Writing encodes a copy of the value into a single zip entry and hands the
 * resulting bytes to setBytes. Reading pulls the bytes with getBytes, opens the first zip entry
 * and decodes the document back into a value. The read side does not look at entry names, so it
 * depends on the write side putting the document first in the archive.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.CopyHints;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BComplexTranslator translates complex values like BComplex to BLOB SQL columns.
 *
 */
public class BComplexTranslator 
  extends BAbstractBlobTranslator
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BComplexTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

////////////////////////////////////////////////////////////////
// BColumnTranslator
////////////////////////////////////////////////////////////////

  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int columnIndex, BValue value, Context cx)
  {
    try
    {
      // encode value to zip stream
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      ZipOutputStream zipOut = new ZipOutputStream(bytesOut);
      // The reader never checks this name. It opens whatever entry comes first in the archive.
      zipOut.putNextEntry(new ZipEntry("file.xml"));
      ValueDocEncoder encoder = new ValueDocEncoder(zipOut);
      CopyHints hints = new CopyHints();
      hints.swizzleHandles = true;
      hints.defaultOnClone = false;
      // The value encoded is the one returned by newCopy under these hints, not the value passed
      // in.
      encoder.encodeDocument(value.newCopy(hints));
      // The encoder is closed before the bytes are taken, so anything it still holds is written to
      // the byte buffer first.
      encoder.close();

      // set bytes
      setBytes(prep, columnIndex, bytesOut.toByteArray());
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public BValue getResultSetValue(RdbmsResultSet resultSet, int columnIndex, Context cx)
  {
    byte[] bytes = getBytes(resultSet, columnIndex);
    // A NULL column and a zero-length column both fail here, unlike BBlobTranslator, which returns
    // a default blob for NULL.
    if (bytes == null || bytes.length == 0)
      throw new BajaRuntimeException("Nothing to decode.");

    try
    {
      // decode zip stream to value
      ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(bytes));
      // Positions the stream at the start of the first entry's data. The returned entry is
      // ignored, so its name is not checked.
      zipIn.getNextEntry();
      ValueDocDecoder decoder = new ValueDocDecoder(zipIn);
      BValue v = decoder.decodeDocument();
      decoder.close();

      return v;
    }
    catch (Exception e)
    {
      // Any zip or decoding failure, including bytes that are not a zip archive, surfaces as an
      // unchecked BajaRuntimeException.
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

  public static final Type TYPE = Sys.loadType(BComplexTranslator.class);
}
