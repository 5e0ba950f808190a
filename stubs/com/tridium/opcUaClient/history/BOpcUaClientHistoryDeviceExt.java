// Stand-in for the OPC UA client driver's history extension of a device (com.tridium.opcUaClient.history).
package com.tridium.opcUaClient.history;

import javax.baja.naming.BOrd;
import com.tridium.ndriver.discover.*;
import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaClientHistoryDeviceExt extends BHistoryDeviceExt implements BINDiscoveryHost
{
  public Type getImportDescriptorType() { return BOpcUaClientHistoryImport.TYPE; }

  /** Browses the server for the nodes to learn; without a server session it finds none. */
  public BOrd submitTrendLogDiscoveryJob()
  {
    return new BNDiscoveryJob(this, getDiscoveryPreferences()).submit(null);
  }

  public static final Property discoveryPreferences = newProperty(0, new BNDiscoveryPreferences(), null);
  public BNDiscoveryPreferences getDiscoveryPreferences() { return (BNDiscoveryPreferences)get(discoveryPreferences); }
  public BOrd submitDiscoveryJob(BNDiscoveryPreferences prefs) { return new BNDiscoveryJob(this, prefs).submit(null); }
  public BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences prefs) { return new BINDiscoveryObject[0]; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaClientHistoryDeviceExt.class);
}
