// Stand-in for the framework's relational database API (javax.baja.rdb): the network under the
// station's Drivers folder that holds the relational databases, with the passkey settings that
// encrypt their stored passwords.
package javax.baja.rdb;

import com.tridium.rdb.aes.BRdbSecuritySettings;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BRdbmsNetwork extends BDeviceNetwork
{
  public static final Property rdbSecuritySettings = newProperty(0, new BRdbSecuritySettings(), null);
  public BRdbSecuritySettings getRdbSecuritySettings() { return (BRdbSecuritySettings)get(rdbSecuritySettings); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsNetwork.class);

  /** A running network offers the rdb module's fox channel ("rdb": SQL queries from other stations). */
  public void started() throws Exception
  {
    super.started();
    if (com.tridium.fox.sys.BFoxChannelRegistry.getPrototype().get("rdb") == null)
      com.tridium.fox.sys.BFoxChannelRegistry.getPrototype().add("rdb", new com.tridium.rdb.fox.BSqlSchemeChannel());
  }

  public Type getDeviceType() { return BRdbms.TYPE; }
  public Type getDeviceFolderType() { return BFolder.TYPE; }

  /** The databases of the network. */
  public java.util.List<javax.baja.driver.BDevice> getBDeviceList() { return java.util.Arrays.asList(getDevices()); }
}
