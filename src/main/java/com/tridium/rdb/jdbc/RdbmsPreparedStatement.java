/*
 * Wraps a JDBC PreparedStatement so that each bound parameter is also kept as display text, and so
 * that checked SQLExceptions surface as unchecked BajaRuntimeException. Callers build it from a
 * Connection and SQL and call the setters by 1-based position. They then either execute once, or
 * add rows with addBatch and run executeBatch. Just before executeUpdate or executeQuery, the SQL
 * and the recorded text are logged at FINE level. The text list is never cleared, so a position
 * keeps its last recorded text until it is set again.
 */
package com.tridium.rdb.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.Array;
import javax.baja.sys.BajaRuntimeException;

public class RdbmsPreparedStatement
{

// <editor-fold desc="Constructors">

  public RdbmsPreparedStatement(Connection conn, String stmt)
  {
    try
    {
      this.conn = conn;
      // conn and sql are final, so a constructor is their only assignment; if the driver rejects
      // the SQL here, no object is created and the caller gets a BajaRuntimeException.
      prep = conn.prepareStatement(stmt);
      sql = stmt;
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public RdbmsPreparedStatement(Connection conn, String stmt, int autoGenKey)
  {
    try
    {
      this.conn = conn;
      // autoGenKey goes to Connection.prepareStatement(String, int), for example
      // Statement.RETURN_GENERATED_KEYS, which decides whether getGeneratedKeys can return keys
      // after execution.
      prep = conn.prepareStatement(stmt, autoGenKey);
      sql = stmt;
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

// </editor-fold>

// <editor-fold desc="Set Field Values">

  public void setInt(int pos, int v)
  {
    try
    {
      // grow pads the list with nulls up to pos so that set(pos - 1) is in range; because JDBC
      // positions are 1-based, pos 3 on an empty list adds three nulls and writes index 2.
      grow(fieldValues, pos);
      fieldValues.set(pos - 1, Integer.toString(v));
      prep.setInt(pos, v);
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setLong(int pos, long v)
  {
    try
    {
      grow(fieldValues, pos);
      fieldValues.set(pos - 1, Long.toString(v));
      prep.setLong(pos, v);
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setFloat(int pos, float v)
  {
    try
    {
      grow(fieldValues, pos);
      fieldValues.set(pos - 1, Float.toString(v));

      // Non-finite values are mapped before binding: NaN becomes SQL NULL typed REAL, and the
      // infinities clamp to plus or minus Float.MAX_VALUE, while the recorded text still shows the
      // original, for example Infinity.
      if (Float.isNaN(v))
        prep.setNull(pos, Types.REAL);
      else if (v == Float.POSITIVE_INFINITY)
        prep.setFloat(pos, Float.MAX_VALUE);
      else if (v == Float.NEGATIVE_INFINITY)
        prep.setFloat(pos, -Float.MAX_VALUE);
      else
        prep.setFloat(pos, v);
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setDouble(int pos, double v)
  {
    try
    {
      grow(fieldValues, pos);
      fieldValues.set(pos - 1, Double.toString(v));

      // Uses the same mapping as setFloat, except that NaN is bound as a NULL of Types.FLOAT.
      if (Double.isNaN(v))
        prep.setNull(pos, Types.FLOAT);
      else if (v == Double.POSITIVE_INFINITY)
        prep.setDouble(pos, Double.MAX_VALUE);
      else if (v == Double.NEGATIVE_INFINITY)
        prep.setDouble(pos, -Double.MAX_VALUE);
      else
        prep.setDouble(pos, v);
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setBoolean(int pos, boolean v)
  {
    try
    {
      grow(fieldValues, pos);
      fieldValues.set(pos - 1, Boolean.toString(v));
      prep.setBoolean(pos, v);
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setTimestamp(int pos, Timestamp v)
  {
    try
    {
      grow(fieldValues, pos);
      fieldValues.set(pos - 1, v.toString());
      prep.setTimestamp(pos, v);
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setTimestamp(int pos, Timestamp v, Calendar cal)
  {
    try
    {
      grow(fieldValues, pos);
      fieldValues.set(pos - 1, v.toString());
      prep.setTimestamp(pos, v, cal);
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setDate(int pos, Date v)
  {
    try
    {
      grow(fieldValues, pos);
      fieldValues.set(pos - 1, v.toString());
      prep.setDate(pos, v);
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setString(int pos, String v)
  {
    try
    {
      grow(fieldValues, pos);
      fieldValues.set(pos - 1, v);
      prep.setString(pos, v);
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setBytes(int pos, byte[] v)
  {
    try
    {
      grow(fieldValues, pos);
      // Binary and stream parameters are recorded as fixed placeholders rather than their
      // contents.
      fieldValues.set(pos - 1, "<bytes>");
      prep.setBytes(pos, v);
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setNull(int pos, int jdbcType)
  {
    try
    {
      grow(fieldValues, pos);
      fieldValues.set(pos - 1, "<null>");
      prep.setNull(pos, jdbcType);
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setBinaryStream(int pos, InputStream v, int len)
  {
    try
    {
      grow(fieldValues, pos);
      fieldValues.set(pos - 1, "<BinaryStream>");
      prep.setBinaryStream(pos, v, len);
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setCharacterStream(int pos, Reader v, int len)
  {
    try
    {
      grow(fieldValues, pos);
      fieldValues.set(pos - 1, "<CharacterStream>");
      prep.setCharacterStream(pos, v, len);
    }
    catch(SQLException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setFieldDebugString(int pos, String disp)
  {
    // This replaces the recorded text for a position without growing the list, so call it after a
    // setter for the same pos has run.
    fieldValues.set(pos - 1, disp);
  }

// </editor-fold>

// <editor-fold desc="Execution">

  public int executeUpdate()
  {
    try
    {
      // The level check skips joining the SQL and the parameter list unless FINE logging is
      // enabled.
      if (LOG.isLoggable(Level.FINE)) LOG.fine(sql + ": " + fieldValues);

      // The driver call runs in a privileged block, so it uses this code's own permissions rather
      // than those of its callers; the SQLException it may throw arrives wrapped in
      // PrivilegedActionException and is unwrapped below.
      return AccessController.doPrivileged((PrivilegedExceptionAction<Integer>)prep::executeUpdate);
    }
    catch(PrivilegedActionException pae)
    {
      throw new BajaRuntimeException(pae.getException());
    }
  }

  public ResultSet executeQuery()
  {
    try
    {
      if (LOG.isLoggable(Level.FINE)) LOG.fine(sql + ": " + fieldValues);

      return AccessController.doPrivileged((PrivilegedExceptionAction<ResultSet>)prep::executeQuery);
    }
    catch(PrivilegedActionException pae)
    {
      throw new BajaRuntimeException(pae.getException());
    }
  }

  public ResultSet getGeneratedKeys()
  {
    try
    {
      // This relies on the statement having been prepared with the autoGenKey constructor asking
      // for keys, and on an execute having run first.
      return prep.getGeneratedKeys();
    }
    catch(SQLException se)
    {
      throw new BajaRuntimeException(se);
    }
  }

// </editor-fold>

// <editor-fold desc="Batch">

  public void addBatch()
  {
    try
    {
      // Copies the currently bound parameters into the batch; fieldValues is not touched, so the
      // batch log shows only the SQL.
      prep.addBatch();
    }
    catch(SQLException se)
    {
      throw new BajaRuntimeException(se);
    }
  }

  public void executeBatch()
  {
    try
    {
      if (LOG.isLoggable(Level.FINE)) LOG.fine("executeBatch: " + sql);

      // The per-row update counts that executeBatch returns are discarded.
      AccessController.doPrivileged((PrivilegedExceptionAction<int[]>)prep::executeBatch);
    }
    catch(PrivilegedActionException pae)
    {
      throw new BajaRuntimeException(pae.getException());
    }
  }

// </editor-fold>

// <editor-fold desc="Utilities">

  private static void grow(Array<String> arr, int pos)
  {
    while(arr.size() < pos) arr.add(null);
  }

// </editor-fold>

// <editor-fold desc="Getters">

  public Connection getConnection()
  {
    return conn;
  }

  public PreparedStatement getStatement()
  {
    return prep;
  }

// </editor-fold>

// <editor-fold desc="Fields">

  private static Logger LOG = Logger.getLogger("rdb.jdbc");

  /**
   * Holds the display text for each parameter at index pos - 1; the setters fill it and the FINE
   * log prints it.
   */
  private final Array<String> fieldValues = new Array<>(String.class);

  private final Connection conn;
  private final String sql;

  private final PreparedStatement prep;

// </editor-fold>

}
