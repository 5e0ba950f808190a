// Stand-in for the metering-bus driver's network base (com.tridium.mbus.BAbstractMbusNetwork): the
// serial and TCP/IP networks, their device database and the jobs the managers submit to them
// (device discovery by database, by primary address range or by secondary address scan, updates
// from the meters, baud rate assignment, point and history discovery). Plain stand-in: the driver's
// bus communication is not here, so each job ends at once without reading a meter.
package com.tridium.mbus;

import com.tridium.mbus.actionArgSets.BPrimaryDiscoverOptions;
import com.tridium.mbus.actionArgSets.BSecondaryDiscoverOptions;
import com.tridium.mbus.jobs.BMbusAssignBaudRateData;
import com.tridium.mbus.jobs.BMbusDeviceSearchJob;
import com.tridium.mbus.jobs.BMbusPrimaryDeviceSearchJob;
import com.tridium.mbus.jobs.BMbusSecondaryDeviceSearchJob;
import com.tridium.mbus.jobs.BMbusSecondarySearchJob;
import com.tridium.mbus.learn.BMbusDeviceDiscoveryJob;
import com.tridium.mbus.types.BEncodableList;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractMbusNetwork extends BDeviceNetwork
{
  public Type getDeviceType() { return BMbusDevice.TYPE; }
  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractMbusNetwork.class);

  /** The devices the network knows of, detected or not. */
  public NetworkDatabase getNetworkDatabase() { return database; }

  public BOrd submitDeviceDiscoveryJob(BOrd deviceOrd) { return submit(new BMbusDeviceDiscoveryJob()); }
  public BOrd submitSingleDeviceDiscoveryJob(BPrimaryDiscoverOptions options) { return submit(new BMbusPrimaryDeviceSearchJob()); }
  public BOrd submitPrimaryDiscoverRangeJob(BPrimaryDiscoverOptions options) { return submit(new BMbusPrimaryDeviceSearchJob()); }
  public BOrd submitFullSecondaryDiscoverJob(BSecondaryDiscoverOptions options) { return submit(new BMbusSecondarySearchJob()); }
  public BOrd submitSecondaryAddressScanJob(BSecondaryDiscoverOptions options) { return submit(new BMbusSecondaryDeviceSearchJob()); }
  public BOrd submitPrimaryDiscoverJob(BEncodableList deviceOrds) { return submit(new BMbusDeviceSearchJob()); }
  public BOrd submitAssignBaudRateJob(BMbusAssignBaudRateData data) { return submit(new BMbusDeviceSearchJob()); }
  public BOrd submitPointDiscoveryJob(BOrdList ords) { return submit(new com.tridium.mbus.jobs.BMbusLivePointSearchDiscoveryJob()); }
  public BOrd submitHistoryImportDiscoveryJob(BOrd deviceOrd) { return submit(new com.tridium.mbus.jobs.BMbusLivePointSearchDiscoveryJob()); }

  private static BOrd submit(BJob job) { return job.submit(null); }

  /** The stand-in's device database: the devices under the network. */
  public final class NetworkDatabase
  {
    /** Marks every device of the database as just detected (none is, as nothing is read). */
    public void setJustDetected() {}
  }

  private final NetworkDatabase database = new NetworkDatabase();
}
