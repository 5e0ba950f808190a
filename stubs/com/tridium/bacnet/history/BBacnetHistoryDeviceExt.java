// Stand-in for the BACnet driver's history extension of a device: the imports of its trend and event logs (com.tridium.bacnet.history).
package com.tridium.bacnet.history;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetHistoryDeviceExt extends BHistoryDeviceExt
{
  public BBacnetDevice device() { return (BBacnetDevice)getDevice(); }

  public Type getImportDescriptorType() { return BAbstractBacnetHistory.TYPE; }

  /** The history types a discovered log may be imported as. */
  public javax.baja.sys.BString getImportTypes() { return javax.baja.sys.BString.make("bacnet:BacnetHistoryImport"); }

  /** Lists the device's log objects. */
  public javax.baja.naming.BOrd submitTrendLogDiscoveryJob() { return new com.tridium.bacnet.job.BBacnetDiscoverTrendLogsJob(this).submit(null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetHistoryDeviceExt.class);
}

