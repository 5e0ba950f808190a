/*
 * Keeps one Commons DBCP BasicDataSource for the parent SQL Server database component and hands
 * out JDBC connections from it. obtainConnection builds the JDBC URL from the parent's settings on
 * every call. It creates the data source on first use and replaces it whenever the URL, user name
 * or password differ from those it was built with. makeUrl picks the URL prefix and the syntax for
 * instance, extra properties and encryption from the selected connector. doUpdateConnectionStats
 * copies the data source's active and idle counts into this component's properties.
 */
package com.tridium.rdb.sqlserver;

import com.tridium.rdb.BAbstractConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.apache.commons.dbcp2.BasicDataSource;

/*
 * Connection pool object that manages JDBC connections to the 
 * SQL-Server database.
 */
public class BConnectionPool
   extends BAbstractConnectionPool
{
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BConnectionPool.class);

/*- update -*/

   public void doUpdateConnectionStats()
   {
      // Until the first obtainConnection the data source is null, so the stats keep their previous
      // values.
      if (ds != null)
      {
         setNumActive(ds.getNumActive());
         // The peak only grows: it is raised when the current active count exceeds it and is never
         // lowered here.
         if (getNumActive() > getPeakNumActive()) setPeakNumActive(getNumActive());
         setNumIdle(ds.getNumIdle());
      }
   }

/*- connection pooling -*/

   protected Connection obtainConnection(String userName, String password)
      throws SQLException
   {
      // The parent must be a BSqlServerDatabase; any other parent makes this cast throw
      // ClassCastException.
      BSqlServerDatabase db = (BSqlServerDatabase)getParent();
      // Rebuilt on each call so that setting changes on the database are caught by the comparison
      // below.
      String url = makeUrl(db);

      if (ds == null)
      {
         Logger.getLogger("rdb").fine("initializing connection pool for " + maskPassword(url));
         ds = makeDataSource(url, userName, password, db);
      }
      else if (!ds.getUrl().equals(url) || !ds.getUsername().equals(userName) || !ds.getPassword().equals(password))
      {
         Logger.getLogger("rdb").fine("re-initializing connection pool for " + maskPassword(url));
         // The old pool is closed before it is replaced, so its resources are released before the
         // new pool takes over.
         ds.close();
         ds = makeDataSource(url, userName, password, db);
      }
      return ds.getConnection();
   }

   private BasicDataSource makeDataSource(String url, String userName, String password, BSqlServerDatabase db)
   {
      // Only jtds gets a validation query. For mssql none is set, and any other connector leaves
      // the driver class unset.
      BasicDataSource ds = new BasicDataSource();

      // set the driver class name and
      // set the connection validation query
      if (db.getConnector().equals(BSqlServerConnector.jtds))
      {
         ds.setDriverClassName(JTDS_DRIVER);
         ds.setValidationQuery("select 1");
      }
      else if (db.getConnector().equals(BSqlServerConnector.mssql))
      {
         ds.setDriverClassName(MSSQL_DRIVER);               
      }

      // set the connection string
      ds.setUrl(url);

      // set the other pool properties
      ds.setUsername(userName);
      ds.setPassword(password);
      // Pool limits come from this component's maxActive, maxIdle and maxWait properties, read
      // only when a data source is built, so later changes take effect at the next
      // re-initialization.
      ds.setMaxTotal(getMaxActive());
      ds.setMaxIdle(getMaxIdle());
      ds.setMaxWaitMillis(getMaxWait());

      return ds;
   }

   private static String makeUrl(BSqlServerDatabase db)
   {
      BSqlServerConnector connector = db.getConnector();
      // A null connector is replaced with the default (jtds) and written back to the database, so
      // building the URL can change its argument.
      if (connector == null)
      {
         connector = BSqlServerConnector.DEFAULT;
         db.setConnector(connector);
      }

      StringBuffer url = new StringBuffer();

      if (connector.equals(BSqlServerConnector.jtds))
      {
         url.append(JTDS_BASE_URL);
      }
      else if (connector.equals(BSqlServerConnector.mssql))
      {
         url.append(MSSQL_BASE_URL);
      }
      url.append("//").append(db.getHostname());

      // don't specify the port unless we have to
      if (db.getPort() != 0) url.append(":").append(db.getPort());

      // don't specify the instance name unless we have to
      String instanceName = db.getInstanceName();
      if (instanceName.length() != 0)
      {
         if (connector.equals(BSqlServerConnector.jtds))
         {
            url.append("/").append(instanceName);
         }
         else if (connector.equals(BSqlServerConnector.mssql))
         {
            url.append(";databaseName=").append(instanceName);
         }
      }

      String extra = db.getExtraConnectionProperties();
      // Extra properties are appended verbatim after a semicolon, before any encryption settings.
      if (!extra.isEmpty()) url.append(";").append(extra);
      
      if (db.getUseEncryptedConnection())
      {
         if (connector.equals(BSqlServerConnector.jtds))
         {
            url.append(";ssl=authenticate");
         }
         else if (connector.equals(BSqlServerConnector.mssql))
         {
            url.append(";encrypt=true;trustServerCertificate=");
            
            // With no certificate selected the driver is told to trust the server certificate;
            // otherwise it checks against the trust store file that the database component writes.
            if (db.getSqlServerCert().equals(""))
            {
               url.append("true");
            }
            else
            {
               url.append("false");
               url.append(";trustStore=" + db.getTrustStorePath());
               url.append(";trustStorePassword=" + db.getTrustStorePassword().asString(false));
               url.append(";trustStoreType=" + db.getTrustStoreType());
               url.append(";hostNameInCertificate=" + sanitize(db.getCertificateHostName()));
            }
         }
      }
      
      return url.toString();
   }
   
   private static String sanitize(String property)
   {
      //If there is a closing brace in the field we must escape it with another closing brace
      property = property.replaceAll("}", "}}");
      // Braces quote the value and inner closing braces are doubled, so an input of a}b yields
      // {a}}b}.
      return "{" + property + "}";
   }

   // hides the trust store password when the url is logged
   private static String maskPassword(String url)
   {
      // Replaces everything from the key up to the next semicolon, so ;trustStorePassword=x;a=b
      // becomes ;trustStorePassword=****;a=b.
      return url.replaceAll(";trustStorePassword=[^;]*", ";trustStorePassword=****");
   }

/*- datasource -*/

   private BasicDataSource ds;

/*- constants -*/

   private static final String JTDS_DRIVER = "net.sourceforge.jtds.jdbc.Driver";
   private static final String MSSQL_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

   private static final String JTDS_BASE_URL = "jdbc:jtds:sqlserver:";
   private static final String MSSQL_BASE_URL = "jdbc:sqlserver:";

}
