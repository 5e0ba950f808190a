/*
 * Wraps a java.sql.Statement so that each interface method runs the matching call on the wrapped
 * statement inside AccessController.doPrivileged. Every method has the same shape. A lambda
 * implementing PrivilegedExceptionAction forwards the arguments, its boxed result is cast back to
 * the declared return type, and a PrivilegedActionException is handed to HsqlConnection.rethrow.
 * The only state is the wrapped statement, set once by the constructor and read by every method.
 * Objects the wrapped statement returns, such as result sets and its connection, are passed back
 * as they are, so later calls on them get no privileged block from this class.
 */
package com.tridium.rdb.hsqldb;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * An adapter around the java.sql.Statement interface that wraps all calls
 * with doPrivileged() blocks.
 */
public class HsqlStatement
  implements Statement
{
  /**
   * The delegate must be non-null before any method is called. Every method dereferences it inside
   * the action, and the resulting NullPointerException is unchecked, so doPrivileged passes it
   * through unwrapped.
   */
  public HsqlStatement(Statement wrap)
  {
    this.wrap = wrap;
  }

  /**
   * Returns the wrapped statement's ResultSet unwrapped, so calls on that result set later run
   * without a privileged block from this class.
   */
  public ResultSet executeQuery(String sql) throws SQLException
  {
    try
    {
      // Inside doPrivileged, permission checks made by the wrapped driver stop at this class's
      // protection domain instead of also checking the callers above it. The wildcard action makes
      // doPrivileged return Object, hence the cast.
      return (ResultSet)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.executeQuery(sql));
    }
    catch (PrivilegedActionException pae)
    {
      // Only checked exceptions from the action arrive here wrapped, which is where an
      // SQLException from the wrapped statement ends up. Unchecked exceptions and errors leave
      // doPrivileged as themselves and skip this catch.
      HsqlConnection.rethrow(pae);
      // javac needs a return on this path because a method call does not end it. This null reaches
      // the caller only if rethrow returns without throwing.
      return null;
    }
  }

  public int executeUpdate(String sql) throws SQLException
  {
    try
    {
      // The lambda autoboxes the int and the Integer cast unboxes it. For example, a statement
      // that changes 3 rows yields Integer 3 from doPrivileged and returns 3 here.
      return (Integer)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.executeUpdate(sql));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      // Like every fallback in this class, this 0 is not a row count from the database; it is
      // returned only if rethrow comes back normally.
      return 0;
    }
  }

  /**
   * Under the JDBC contract, closing the wrapped statement also closes its current ResultSet,
   * including one handed out by executeQuery or getResultSet here.
   */
  public void close() throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.close();
          // PrivilegedExceptionAction.run must return a value, so each void delegation returns
          // null, and the caller ignores what doPrivileged gives back.
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  /**
   * Under JDBC this is a byte limit on character and binary column values, where 0 means no limit.
   */
  public int getMaxFieldSize() throws SQLException
  {
    try
    {
      return (Integer)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getMaxFieldSize());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0;
    }
  }

  public void setMaxFieldSize(int size) throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.setMaxFieldSize(size);
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  /**
   * Under JDBC, 0 means the wrapped statement applies no row limit.
   */
  public int getMaxRows() throws SQLException
  {
    try
    {
      return (Integer)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getMaxRows());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0;
    }
  }

  /**
   * The lambda may capture maxRows because the parameter is never reassigned and so is effectively
   * final. The same holds for every forwarded argument in this class.
   */
  public void setMaxRows(int maxRows) throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.setMaxRows(maxRows);
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  /**
   * Like every setter here, no value is kept in this adapter, and each later read goes back to the
   * wrapped statement.
   */
  public void setEscapeProcessing(boolean enable) throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.setEscapeProcessing(enable);
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  /**
   * The timeout is in seconds, and 0 means no limit under JDBC.
   */
  public int getQueryTimeout() throws SQLException
  {
    try
    {
      return (Integer)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getQueryTimeout());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0;
    }
  }

  /**
   * Under JDBC a negative value makes the wrapped statement throw SQLException, which returns
   * through the catch below.
   */
  public void setQueryTimeout(int seconds) throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.setQueryTimeout(seconds);
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  /**
   * JDBC allows cancel from a thread other than the one running the statement. This adapter adds
   * no locking, so that concurrency rests entirely on the wrapped statement.
   */
  public void cancel() throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.cancel();
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  /**
   * Returns the head of the wrapped statement's warning chain, or null when it has none. That null
   * is a real answer, unlike the fallback null in the catch.
   */
  public SQLWarning getWarnings() throws SQLException
  {
    try
    {
      return (SQLWarning)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getWarnings());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return null;
    }
  }

  /**
   * Once the chain is cleared on the delegate, getWarnings above returns null until a new warning
   * is raised.
   */
  public void clearWarnings() throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.clearWarnings();
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  public void setCursorName(String name) throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.setCursorName(name);
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  /**
   * true means the first result is a ResultSet to be read with getResultSet. false means an update
   * count or no result, read with getUpdateCount.
   */
  public boolean execute(String sql) throws SQLException
  {
    try
    {
      return (Boolean)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.execute(sql));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return false;
    }
  }

  /**
   * Under JDBC this is null when the current result is an update count or no results remain.
   */
  public ResultSet getResultSet() throws SQLException
  {
    try
    {
      return (ResultSet)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getResultSet());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return null;
    }
  }

  /**
   * A value of -1 means the current result is a ResultSet or none remain. For example, after
   * execute returns false and this returns 2, a caller calls getMoreResults and then this method
   * again, stopping when the pair reads false and -1.
   */
  public int getUpdateCount() throws SQLException
  {
    try
    {
      return (Integer)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getUpdateCount());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0;
    }
  }

  /**
   * Moving the wrapped statement to its next result implicitly closes any ResultSet it currently
   * has open.
   */
  public boolean getMoreResults() throws SQLException
  {
    try
    {
      return (Boolean)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getMoreResults());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return false;
    }
  }

  public void setFetchDirection(int direction) throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.setFetchDirection(direction);
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  public int getFetchDirection() throws SQLException
  {
    try
    {
      return (Integer)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getFetchDirection());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0;
    }
  }

  /**
   * The row count is only a hint to the wrapped driver, and 0 lets the driver choose.
   */
  public void setFetchSize(int rows) throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.setFetchSize(rows);
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  public int getFetchSize() throws SQLException
  {
    try
    {
      return (Integer)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getFetchSize());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0;
    }
  }

  /**
   * Under JDBC the value is ResultSet.CONCUR_READ_ONLY or CONCUR_UPDATABLE, fixed when the wrapped
   * statement was created.
   */
  public int getResultSetConcurrency() throws SQLException
  {
    try
    {
      return (Integer)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getResultSetConcurrency());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0;
    }
  }

  public int getResultSetType() throws SQLException
  {
    try
    {
      return (Integer)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getResultSetType());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0;
    }
  }

  /**
   * Batch entries accumulate in the wrapped statement, not here. addBatch, clearBatch and
   * executeBatch therefore have to reach the same delegate, which holds because the field is
   * assigned only in the constructor.
   */
  public void addBatch(String sql) throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.addBatch(sql);
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  public void clearBatch() throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.clearBatch();
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  /**
   * Each element is the update count for the batch entry in the same position, in the order
   * addBatch received the entries.
   */
  public int[] executeBatch() throws SQLException
  {
    try
    {
      return (int[])AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.executeBatch());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return new int[0];
    }
  }

  /**
   * Returns the wrapped statement's own connection object, not an adapter made here, so its
   * methods are not run in doPrivileged by this class.
   */
  public Connection getConnection() throws SQLException
  {
    try
    {
      return (Connection)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getConnection());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return null;
    }
  }

  /**
   * current is one of Statement.CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT or CLOSE_ALL_RESULTS and
   * is passed through unchanged.
   */
  public boolean getMoreResults(int current) throws SQLException
  {
    try
    {
      return (Boolean)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getMoreResults(current));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return false;
    }
  }

  /**
   * The keys are meaningful after an execute or executeUpdate overload below asked for them, for
   * example with Statement.RETURN_GENERATED_KEYS.
   */
  public ResultSet getGeneratedKeys() throws SQLException
  {
    try
    {
      return (ResultSet)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getGeneratedKeys());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return null;
    }
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
  {
    try
    {
      return (Integer)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.executeUpdate(sql, autoGeneratedKeys));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0;
    }
  }

  /**
   * Under JDBC, columnIndexes are 1-based positions in the inserted row.
   */
  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
  {
    try
    {
      return (Integer)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.executeUpdate(sql, columnIndexes));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0;
    }
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException
  {
    try
    {
      return (Integer)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.executeUpdate(sql, columnNames));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0;
    }
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
  {
    try
    {
      return (Boolean)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.execute(sql, autoGeneratedKeys));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return false;
    }
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException
  {
    try
    {
      return (Boolean)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.execute(sql, columnIndexes));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return false;
    }
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException
  {
    try
    {
      return (Boolean)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.execute(sql, columnNames));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return false;
    }
  }

  /**
   * Under JDBC the value is ResultSet.HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT.
   */
  public int getResultSetHoldability() throws SQLException
  {
    try
    {
      return (Integer)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getResultSetHoldability());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0;
    }
  }

  /**
   * This adapter keeps no closed flag of its own, so the answer always follows the wrapped
   * statement, including after close above.
   */
  public boolean isClosed() throws SQLException
  {
    try
    {
      return (Boolean)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.isClosed());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return false;
    }
  }

  public void setPoolable(boolean poolable) throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.setPoolable(poolable);
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  public boolean isPoolable() throws SQLException
  {
    try
    {
      return (Boolean)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.isPoolable());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return false;
    }
  }

  /**
   * The wrapped statement closes itself once every result set it produced is closed. Those result
   * sets are its own objects, so this adapter is not involved when that happens.
   */
  public void closeOnCompletion() throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.closeOnCompletion();
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  public boolean isCloseOnCompletion() throws SQLException
  {
    try
    {
      return (Boolean)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.isCloseOnCompletion());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return false;
    }
  }

  /**
   * The cast target is Long because the lambda boxes a long, and casting that box to Integer would
   * throw ClassCastException.
   */
  public long getLargeUpdateCount() throws SQLException
  {
    try
    {
      return (Long)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getLargeUpdateCount());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0L;
    }
  }

  /**
   * Under JDBC, 0 means no row limit, as with setMaxRows above.
   */
  public void setLargeMaxRows(long max) throws SQLException
  {
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () ->
        {
          wrap.setLargeMaxRows(max);
          return null;
        });
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
    }
  }

  public long getLargeMaxRows() throws SQLException
  {
    try
    {
      return (Long)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.getLargeMaxRows());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0L;
    }
  }

  /**
   * This is the long-count form of executeBatch and uses the same batch held by the wrapped
   * statement.
   */
  public long[] executeLargeBatch() throws SQLException
  {
    try
    {
      return (long[])AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.executeLargeBatch());
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return new long[0];
    }
  }

  /**
   * Same as executeUpdate above, except the count comes back as a boxed Long, so the result can
   * exceed the int range.
   */
  public long executeLargeUpdate(String sql) throws SQLException
  {
    try
    {
      return (Long)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.executeLargeUpdate(sql));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0L;
    }
  }

  public long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException
  {
    try
    {
      return (Long)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.executeLargeUpdate(sql, autoGeneratedKeys));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0L;
    }
  }

  public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException
  {
    try
    {
      return (Long)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.executeLargeUpdate(sql, columnIndexes));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0L;
    }
  }

  public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException
  {
    try
    {
      return (Long)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.executeLargeUpdate(sql, columnNames));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return 0L;
    }
  }

  /**
   * The request goes only to the wrapped statement, and this adapter is never checked against
   * iface itself, so the result is whatever the delegate returns or throws.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    try
    {
      // The cast to T is unchecked and erased at run time, so a mismatched type would surface only
      // where the caller uses the result.
      return (T)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.unwrap(iface));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return null;
    }
  }

  /**
   * Like unwrap, this answers for the wrapped statement only, not for this adapter.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    try
    {
      return (Boolean)AccessController.doPrivileged(
        (PrivilegedExceptionAction<?>)
        () -> wrap.isWrapperFor(iface));
    }
    catch (PrivilegedActionException pae)
    {
      HsqlConnection.rethrow(pae);
      return false;
    }
  }

  /**
   * The delegate that every method forwards to. It is assigned only in the constructor and read by
   * every call.
   */
  private Statement wrap;
}
