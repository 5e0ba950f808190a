/*
 * Adapts a ResultSet so next, close and each getter throw BajaRuntimeException in place of
 * SQLException, sparing callers checked handling. Callers advance with next and read columns by
 * 1-based index; getResultSet gives the raw set when a call is not covered.
 */
package com.tridium.rdb.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.baja.sys.BajaRuntimeException;

/**
 * Wraps a ResultSet and turns SQLException into BajaRuntimeException, like
 * RdbmsPreparedStatement does for statements. Column indexes are 1-based.
 */
public class RdbmsResultSet
{
  public RdbmsResultSet(ResultSet rs)
  {
    this.rs = rs;
  }

  /**
   * Calls on the raw set still throw checked SQLException.
   */
  public ResultSet getResultSet() { return rs; }

  public boolean next()
  {
    // False once the rows are used up.
    try { return rs.next(); }
    catch (SQLException e) { throw new BajaRuntimeException(e); }
  }

  /** True when the column holds SQL NULL. */
  public boolean isNull(int columnIndex)
  {
    try
    {
      // The value is read and thrown away because wasNull reports only on the last column read;
      // without it wasNull would describe an earlier column.
      rs.getObject(columnIndex);
      return rs.wasNull();
    }
    catch (SQLException e) { throw new BajaRuntimeException(e); }
  }

  public String getString(int i) { try { return rs.getString(i); } catch (SQLException e) { throw new BajaRuntimeException(e); } }
  /**
   * The primitive getters return 0 or false for SQL NULL, so isNull is needed to tell the two
   * apart.
   */
  public int getInt(int i) { try { return rs.getInt(i); } catch (SQLException e) { throw new BajaRuntimeException(e); } }
  public long getLong(int i) { try { return rs.getLong(i); } catch (SQLException e) { throw new BajaRuntimeException(e); } }
  public float getFloat(int i) { try { return rs.getFloat(i); } catch (SQLException e) { throw new BajaRuntimeException(e); } }
  public double getDouble(int i) { try { return rs.getDouble(i); } catch (SQLException e) { throw new BajaRuntimeException(e); } }
  public boolean getBoolean(int i) { try { return rs.getBoolean(i); } catch (SQLException e) { throw new BajaRuntimeException(e); } }
  public byte[] getBytes(int i) { try { return rs.getBytes(i); } catch (SQLException e) { throw new BajaRuntimeException(e); } }
  public Date getDate(int i) { try { return rs.getDate(i); } catch (SQLException e) { throw new BajaRuntimeException(e); } }
  public Timestamp getTimestamp(int i) { try { return rs.getTimestamp(i); } catch (SQLException e) { throw new BajaRuntimeException(e); } }
  /**
   * The calendar gives the time zone used to build the timestamp.
   */
  public Timestamp getTimestamp(int i, Calendar cal) { try { return rs.getTimestamp(i, cal); } catch (SQLException e) { throw new BajaRuntimeException(e); } }
  public InputStream getBinaryStream(int i) { try { return rs.getBinaryStream(i); } catch (SQLException e) { throw new BajaRuntimeException(e); } }
  public Reader getCharacterStream(int i) { try { return rs.getCharacterStream(i); } catch (SQLException e) { throw new BajaRuntimeException(e); } }

  public void close()
  {
    try { rs.close(); }
    catch (SQLException e) { throw new BajaRuntimeException(e); }
  }

  private final ResultSet rs;
}
