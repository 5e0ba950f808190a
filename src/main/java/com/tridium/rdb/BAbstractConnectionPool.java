package com.tridium.rdb;

import java.sql.Connection;
import java.sql.SQLException;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The pool of connections of a database: the limits the driver's pool is made with, and the
 * counts of active and idle connections, brought up to date by updateConnectionStats.
 */
public abstract class BAbstractConnectionPool
  extends BComponent
{
  public static final Property maxActive = newProperty(0, 8, null);
  public int getMaxActive() { return getInt(maxActive); }
  public void setMaxActive(int v) { setInt(maxActive, v, null); }

  public static final Property maxIdle = newProperty(0, 8, null);
  public int getMaxIdle() { return getInt(maxIdle); }
  public void setMaxIdle(int v) { setInt(maxIdle, v, null); }

  /** Milliseconds to wait for a free connection; -1 waits for ever. */
  public static final Property maxWait = newProperty(0, -1L, null);
  public long getMaxWait() { return getLong(maxWait); }
  public void setMaxWait(long v) { setLong(maxWait, v, null); }

  public static final Property numActive = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getNumActive() { return getInt(numActive); }
  public void setNumActive(int v) { setInt(numActive, v, null); }

  public static final Property peakNumActive = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getPeakNumActive() { return getInt(peakNumActive); }
  public void setPeakNumActive(int v) { setInt(peakNumActive, v, null); }

  public static final Property numIdle = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getNumIdle() { return getInt(numIdle); }
  public void setNumIdle(int v) { setInt(numIdle, v, null); }

  public static final Action updateConnectionStats = newAction(0, null);
  public void updateConnectionStats() { invoke(updateConnectionStats, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractConnectionPool.class);

  /**
   * A connection of the pool for the user; the counts are brought up to date.
   */
  public Connection getConnection(String userName, String password)
    throws SQLException
  {
    Connection c = obtainConnection(userName, password);
    doUpdateConnectionStats();
    return c;
  }

  public abstract void doUpdateConnectionStats();

  protected abstract Connection obtainConnection(String userName, String password) throws SQLException;
}
