/*
 * Wraps a Connection so most calls run inside AccessController.doPrivileged, under this class's
 * own permissions rather than its callers'. The private call helper runs each delegation and
 * unwraps PrivilegedActionException through rethrow. The createStatement variants hand out their
 * statements inside HsqlStatement, while prepared and callable statements come back from the
 * wrapped connection as they are. The two setClientInfo methods, unwrap and isWrapperFor go to the
 * wrapped connection without the privileged block.
 */
package com.tridium.rdb.hsqldb;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * An adapter around the java.sql.Connection interface that wraps all calls
 * with doPrivileged() blocks; its statements are wrapped in HsqlStatement.
 */
public class HsqlConnection
  implements Connection
{
  public HsqlConnection(Connection wrap)
  {
    this.wrap = wrap;
  }

  /**
   * Rethrows the cause of a failed privileged call: an SQLException or a RuntimeException as is,
   * anything else wrapped in an SQLException.
   */
  public static void rethrow(PrivilegedActionException pae)
    throws SQLException
  {
    // doPrivileged wraps only checked exceptions, so the cause is what the wrapped call threw.
    Throwable cause = pae.getCause();
    if (cause instanceof SQLException) throw (SQLException)cause;
    if (cause instanceof RuntimeException) throw (RuntimeException)cause;
    // Any other checked cause keeps its stack as the SQLException's cause.
    throw new SQLException(cause);
  }

  @SuppressWarnings("unchecked")
  private static <T> T call(PrivilegedExceptionAction<T> action)
    throws SQLException
  {
    try
    {
      // An unchecked exception from the action passes straight through, not wrapped.
      return AccessController.doPrivileged(action);
    }
    catch (PrivilegedActionException pae)
    {
      rethrow(pae);
      // Never reached, because rethrow always throws; Java requires it since it cannot see that.
      return null;
    }
  }

  /**
   * The new statement is handed out inside HsqlStatement; the prepare methods below are not
   * wrapped.
   */
  public Statement createStatement() throws SQLException { return call(() -> new HsqlStatement(wrap.createStatement())); }
  public PreparedStatement prepareStatement(String a0) throws SQLException { return call(() -> wrap.prepareStatement(a0)); }
  public CallableStatement prepareCall(String a0) throws SQLException { return call(() -> wrap.prepareCall(a0)); }
  public String nativeSQL(String a0) throws SQLException { return call(() -> wrap.nativeSQL(a0)); }
  /**
   * Void calls return null so they fit PrivilegedExceptionAction.
   */
  public void setAutoCommit(boolean a0) throws SQLException { call(() -> { wrap.setAutoCommit(a0); return null; }); }
  public boolean getAutoCommit() throws SQLException { return call(() -> wrap.getAutoCommit()); }
  public void commit() throws SQLException { call(() -> { wrap.commit(); return null; }); }
  public void rollback() throws SQLException { call(() -> { wrap.rollback(); return null; }); }
  public void close() throws SQLException { call(() -> { wrap.close(); return null; }); }
  public boolean isClosed() throws SQLException { return call(() -> wrap.isClosed()); }
  public DatabaseMetaData getMetaData() throws SQLException { return call(() -> wrap.getMetaData()); }
  public void setReadOnly(boolean a0) throws SQLException { call(() -> { wrap.setReadOnly(a0); return null; }); }
  public boolean isReadOnly() throws SQLException { return call(() -> wrap.isReadOnly()); }
  public void setCatalog(String a0) throws SQLException { call(() -> { wrap.setCatalog(a0); return null; }); }
  public String getCatalog() throws SQLException { return call(() -> wrap.getCatalog()); }
  public void setTransactionIsolation(int a0) throws SQLException { call(() -> { wrap.setTransactionIsolation(a0); return null; }); }
  public int getTransactionIsolation() throws SQLException { return call(() -> wrap.getTransactionIsolation()); }
  public SQLWarning getWarnings() throws SQLException { return call(() -> wrap.getWarnings()); }
  public void clearWarnings() throws SQLException { call(() -> { wrap.clearWarnings(); return null; }); }
  public Statement createStatement(int a0, int a1) throws SQLException { return call(() -> new HsqlStatement(wrap.createStatement(a0, a1))); }
  public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException { return call(() -> wrap.prepareStatement(a0, a1, a2)); }
  public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException { return call(() -> wrap.prepareCall(a0, a1, a2)); }
  public Map<String, Class<?>> getTypeMap() throws SQLException { return call(() -> wrap.getTypeMap()); }
  public void setTypeMap(Map<String, Class<?>> a0) throws SQLException { call(() -> { wrap.setTypeMap(a0); return null; }); }
  public void setHoldability(int a0) throws SQLException { call(() -> { wrap.setHoldability(a0); return null; }); }
  public int getHoldability() throws SQLException { return call(() -> wrap.getHoldability()); }
  public Savepoint setSavepoint() throws SQLException { return call(() -> wrap.setSavepoint()); }
  public Savepoint setSavepoint(String a0) throws SQLException { return call(() -> wrap.setSavepoint(a0)); }
  public void rollback(Savepoint a0) throws SQLException { call(() -> { wrap.rollback(a0); return null; }); }
  public void releaseSavepoint(Savepoint a0) throws SQLException { call(() -> { wrap.releaseSavepoint(a0); return null; }); }
  public Statement createStatement(int a0, int a1, int a2) throws SQLException { return call(() -> new HsqlStatement(wrap.createStatement(a0, a1, a2))); }
  public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException { return call(() -> wrap.prepareStatement(a0, a1, a2, a3)); }
  public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException { return call(() -> wrap.prepareCall(a0, a1, a2, a3)); }
  public PreparedStatement prepareStatement(String a0, int a1) throws SQLException { return call(() -> wrap.prepareStatement(a0, a1)); }
  public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException { return call(() -> wrap.prepareStatement(a0, a1)); }
  public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException { return call(() -> wrap.prepareStatement(a0, a1)); }
  public Clob createClob() throws SQLException { return call(() -> wrap.createClob()); }
  public Blob createBlob() throws SQLException { return call(() -> wrap.createBlob()); }
  public NClob createNClob() throws SQLException { return call(() -> wrap.createNClob()); }
  public SQLXML createSQLXML() throws SQLException { return call(() -> wrap.createSQLXML()); }
  public boolean isValid(int a0) throws SQLException { return call(() -> wrap.isValid(a0)); }
  /**
   * Declared to throw SQLClientInfoException only, which the helper's SQLException cannot satisfy,
   * so this runs directly without doPrivileged.
   */
  public void setClientInfo(String a0, String a1) throws SQLClientInfoException { wrap.setClientInfo(a0, a1); }
  public void setClientInfo(Properties a0) throws SQLClientInfoException { wrap.setClientInfo(a0); }
  public String getClientInfo(String a0) throws SQLException { return call(() -> wrap.getClientInfo(a0)); }
  public Properties getClientInfo() throws SQLException { return call(() -> wrap.getClientInfo()); }
  public Array createArrayOf(String a0, Object[] a1) throws SQLException { return call(() -> wrap.createArrayOf(a0, a1)); }
  public Struct createStruct(String a0, Object[] a1) throws SQLException { return call(() -> wrap.createStruct(a0, a1)); }
  public void setSchema(String a0) throws SQLException { call(() -> { wrap.setSchema(a0); return null; }); }
  public String getSchema() throws SQLException { return call(() -> wrap.getSchema()); }
  public void abort(Executor a0) throws SQLException { call(() -> { wrap.abort(a0); return null; }); }
  public void setNetworkTimeout(Executor a0, int a1) throws SQLException { call(() -> { wrap.setNetworkTimeout(a0, a1); return null; }); }
  public int getNetworkTimeout() throws SQLException { return call(() -> wrap.getNetworkTimeout()); }

  /**
   * This wrapper is checked first, so asking for Connection returns the wrapper, not the inner
   * connection; other interfaces go to the inner one.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : wrap.unwrap(iface); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || wrap.isWrapperFor(iface); }

  private final Connection wrap;
}
