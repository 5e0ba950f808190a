// Stand-in for the framework's relational database API (javax.baja.rdb): one relational database,
// a device under a BRdbmsNetwork. At start it checks the database's licence feature and faults when
// it is refused; otherwise the driver's rdbmsStarted() runs. Connections come from the driver's
// getConnection(user, password); a ping opens one and runs the dialect's validation query.
package javax.baja.rdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import com.tridium.rdb.aes.AesSysKeyEncoder;
import com.tridium.rdb.aes.BRdbSecuritySettings;
import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.driver.BDevice;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.rdb.history.BRdbmsHistoryExportMode;
import javax.baja.security.BPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BRdbms extends BDevice
{
  public static final Property hostAddress = newProperty(0, BOrd.make("ip:localhost"), null);
  public BOrd getHostAddress() { return (BOrd)get(hostAddress); }
  public void setHostAddress(BOrd v) { set(hostAddress, v, null); }

  public static final Property userName = newProperty(0, "", null);
  public String getUserName() { return getString(userName); }
  public void setUserName(String v) { setString(userName, v, null); }

  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }

  public static final Property useUnicodeEncodingScheme = newProperty(0, false, null);
  public boolean getUseUnicodeEncodingScheme() { return getBoolean(useUnicodeEncodingScheme); }
  public void setUseUnicodeEncodingScheme(boolean v) { setBoolean(useUnicodeEncodingScheme, v, null); }

  public static final Property timestampStorage = newProperty(0, BRdbmsTimestampStorage.dialectDefault, null);
  public BRdbmsTimestampStorage getTimestampStorage() { return (BRdbmsTimestampStorage)get(timestampStorage); }
  public void setTimestampStorage(BRdbmsTimestampStorage v) { set(timestampStorage, v, null); }

  public static final Property useEncryptedConnection = newProperty(0, false, null);
  public boolean getUseEncryptedConnection() { return getBoolean(useEncryptedConnection); }
  public void setUseEncryptedConnection(boolean v) { setBoolean(useEncryptedConnection, v, null); }

  public static final Property exportMode = newProperty(0, BRdbmsHistoryExportMode.byHistoryId, null);
  public BRdbmsHistoryExportMode getExportMode() { return (BRdbmsHistoryExportMode)get(exportMode); }
  public void setExportMode(BRdbmsHistoryExportMode v) { set(exportMode, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbms.class);

  public Type getNetworkType() { return BRdbmsNetwork.TYPE; }

  /** The host name of the hostAddress ("ip:name"); localhost when none is set. */
  public String getHostname()
  {
    BOrd a = getHostAddress();
    if (a.isNull()) return "localhost";
    String s = a.toString();
    return s.startsWith("ip:") ? s.substring(3) : s;
  }

  /** The licence feature the database needs. */
  public abstract Feature getLicenseFeature();

  /** The database's dialect. */
  public abstract RdbmsContext getRdbmsContext();

  /** A new connection for the user; the caller closes it. */
  public abstract Connection getConnection(String userName, BPassword password) throws SQLException;

  /** A new connection as the database's own user. */
  public Connection getConnection() throws SQLException
  {
    return getConnection(getUserName(), getPassword());
  }

  /** Called once the database has started and its licence is granted. */
  public void rdbmsStarted() throws Exception {}

  public void started() throws Exception
  {
    super.started();
    try
    {
      Feature f = getLicenseFeature();
      if (f != null) f.check();
    }
    catch (Exception e)
    {
      configFatal("unlicensed: " + e.getMessage());
      return;
    }
    rdbmsStarted();
  }

  /** Opens a connection and runs the dialect's validation query; a database in fatal fault is not pinged. */
  public void doPing()
  {
    if (isFatalFault()) return;
    try (Connection c = getConnection(); Statement s = c.createStatement())
    {
      s.execute(((RdbmsDialect)getRdbmsContext()).getValidationQuery());
      pingOk();
    }
    catch (Exception e)
    {
      pingFail(String.valueOf(e.getMessage()));
    }
  }

  /** The encoder of the network's passkey settings. */
  public AesSysKeyEncoder getEncoder()
  {
    BRdbmsNetwork net = getNetwork() instanceof BRdbmsNetwork ? (BRdbmsNetwork)getNetwork() : null;
    if (net != null) return net.getRdbSecuritySettings().getEncoder();
    if (settings == null) settings = new BRdbSecuritySettings();
    return settings.getEncoder();
  }

  public Logger getLogger() { return logger; }

  private BRdbSecuritySettings settings;
  private static final Logger logger = Logger.getLogger("rdb");
}
