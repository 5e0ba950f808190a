// Stand-in for the serial controller driver's device (com.tridium.andoverAC256): a controller with
// its points and the counts of its attached I/O units from its last status print. It does no
// communication, so it runs no jobs: a job submitted to it gives the null ord.
package com.tridium.andoverAC256;

import com.tridium.andoverAC256.datatypes.BAndoverPointDiscoveryConfig;
import com.tridium.andoverAC256.datatypes.BPrintStatusReadings;
import com.tridium.andoverAC256.point.BAndoverPointDeviceExt;

import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverDevice extends BDevice
{
  public static final Property points = newProperty(0, new BAndoverPointDeviceExt(), null);
  public BAndoverPointDeviceExt getPoints() { return (BAndoverPointDeviceExt)get(points); }

  public static final Property printStatusReadings = newProperty(0, new BPrintStatusReadings(), null);
  public BPrintStatusReadings getPrintStatusReadings() { return (BPrintStatusReadings)get(printStatusReadings); }

  /** Starts the point discovery job; the stand-in runs none. */
  public BOrd submitDiscoverPointsJob(BAndoverPointDiscoveryConfig config) { return BOrd.NULL; }

  public Type getNetworkType() { return BAndoverNetwork.TYPE; }

  public void doPing() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverDevice.class);
}
