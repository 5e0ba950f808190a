/*
 * Builds and keeps a DBCP BasicDataSource that pools JDBC connections to the MySQL server
 * described by the parent BMySQLDatabase. obtainConnection derives a JDBC URL from that parent. It
 * creates the data source on the first call and rebuilds it whenever the URL, user name or
 * password differ from the ones in use. doUpdateConnectionStats copies active and idle counts from
 * the same data source and does nothing until a first connection has been requested.
 */
package com.tridium.rdb.mysql;

import com.tridium.rdb.BAbstractConnectionPool;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * BMySQLConnectionPool is an RdbmsConnectionPool class for
 * maintaining persistent database connections
 */
public class BMySQLConnectionPool
    extends BAbstractConnectionPool
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMySQLConnectionPool.class);
  //endregion Type

/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/

  @Override
  public void doUpdateConnectionStats()
  {
    if (ds != null)
    {
      setNumActive(ds.getNumActive());
      // The peak is only ever raised here, so it holds the highest active count seen since it was
      // last reset elsewhere.
      if (getNumActive() > getPeakNumActive())
      {
        setPeakNumActive(getNumActive());
      }

      setNumIdle(ds.getNumIdle());
    }
  }


  @Override
  protected Connection obtainConnection(String userName, String password) throws SQLException
  {
    // The pool must be a child of a BMySQLDatabase, or this cast throws ClassCastException.
    BMySQLDatabase db = (BMySQLDatabase)getParent();
    if (!db.isRunning()) throw new BajaRuntimeException("Database not running");

    String url = makeUrl(db);
    // strip the query string so credentials never reach the log
    int query = url.indexOf('?');
    String logUrl = query >= 0 ? url.substring(0, query) : url;
    // A change to any of URL, user name or password replaces the whole pool, so connections always
    // match the current settings.
    if (ds == null)
    {
      Logger.getLogger("rdb").fine("initializing connection pool for " + logUrl);
      ds = makeDataSource(url, userName, password);
    }
    else if (!ds.getUrl().equals(url)
        || !ds.getUsername().equals(userName)
        || !ds.getPassword().equals(password))
    {
      Logger.getLogger("rdb").fine("re-initializing connection pool for " + logUrl);
      ds.close();
      ds = makeDataSource(url, userName, password);
    }

    try
    {
      // Checked exceptions from getConnection, SQLException included, arrive wrapped in
      // PrivilegedActionException and leave as BajaRuntimeException.
      return AccessController.doPrivileged((PrivilegedExceptionAction<Connection>)ds::getConnection);
    }
    catch (PrivilegedActionException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Pool limits are read only here, so later changes to maxActive, maxIdle or maxWait take effect
   * only when the data source is rebuilt.
   */
  private BasicDataSource makeDataSource(String url, String userName, String password)
  {
    BasicDataSource ds = new BasicDataSource();
    ds.setDriverClassName("com.mysql.cj.jdbc.Driver");
    ds.setUrl(url);
    ds.setUsername(userName);
    ds.setPassword(password);
    ds.setMaxTotal(getMaxActive());
    ds.setMaxIdle(getMaxIdle());
    ds.setMaxWaitMillis(getMaxWait());
    return ds;
  }

  private static String makeUrl(BMySQLDatabase db) throws SQLException
  {
    StringBuffer url = new StringBuffer("jdbc:mysql:");
    url.append("//").append(db.getHostname());
    url.append(":").append(db.getPort());

    String dbName = db.getDatabaseName();
    if (dbName.length() != 0)
      url.append("/").append(dbName);

    String extra = db.getExtraConnectionProperties();
    String separator = extra.length() > 0 ? "&" : "?";
    if (extra.length() > 0)
    {
      url.append("?").append(extra);
    }

    // A serverTimezone entered in the extra properties wins, because the whole URL is searched
    // first.
    if (url.indexOf("serverTimezone=") == -1)
    {
      url.append(separator).append("serverTimezone=UTC");
      separator = "&";
    }

    if (db.getUseUnicodeEncodingScheme())   // only add the necessary parameters when using UNICODE
    {
      url.append(separator).append("useUnicode=true&characterEncoding=UTF-8");
      separator = "&";
    }

    String ssl = db.getUseEncryptedConnection() ? "true" : "false";
    String sslProperties = "useSSL=" + ssl + "&requireSSL=" + ssl;
    // The SSL pair is always appended, so the fixed '&' used below always follows an existing
    // parameter.
    url.append(separator).append(sslProperties);

    if (db.getUseEncryptedConnection())
    {
      String trustCertificateKeyStoreURI = db.getMySqlServerCert().trim();
      // Server certificate verification is turned on only when a certificate alias is configured.
      boolean verifyCA = trustCertificateKeyStoreURI != null && !trustCertificateKeyStoreURI.isEmpty();
      url.append('&').append("verifyServerCertificate=" + verifyCA);
      if (verifyCA)
      {
        url.append('&').append("trustCertificateKeyStoreUrl=" + db.getTrustCertificateKeyStoreURI());

        try
        {
          url.append('&').append("trustCertificateKeyStorePassword=" + new String(db.getTrustCertificateKeyStorePassword().get()));
          url.append('&').append("trustCertificateKeyStoreType=" + db.getTrustCertificateKeyStoreType());
        }
        catch (Exception e)
        {
          throw new SQLException("Failed to configure trust store connection parameters");
        }
      }
    }

    return url.toString();
  }


  private BasicDataSource ds;
}
