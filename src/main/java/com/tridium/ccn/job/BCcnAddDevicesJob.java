/*
 * Background job that creates devices from a controller list by running one create-devices
 * request. The request targets a network and, when given, a device folder. One constructor takes
 * the network directly and leaves the folder null. The other takes a folder and reads the network
 * from it. Cancelling the job adds a log entry and marks the job canceled.
 */
package com.tridium.ccn.job;

import com.tridium.ccn.BCcnDeviceFolder;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.components.BCcnControllerList;
import com.tridium.ccn.messages.CcnCreateDevicesRequest;

import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobLogItem;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnAddDevicesJob
  extends BSimpleJob
{

  /**
   * No-argument constructor for the Baja type system. All fields stay null, so run needs one of
   * the other constructors.
   */
  public BCcnAddDevicesJob()
  {
  }

  public BCcnAddDevicesJob(BCcnNetwork ccnNetwork,
                           BCcnControllerList controllerList)
  {
    this.ccnNetwork = ccnNetwork;
    this.controolerList = controllerList;
  }

  public BCcnAddDevicesJob(BCcnDeviceFolder deviceFolder,
                           BCcnControllerList controllerList)
  {
    this.deviceFolder = deviceFolder;
    // Reads the network from the folder, so the folder must not be null here.
    this.ccnNetwork = deviceFolder.getCcnNetwork();
    this.controolerList = controllerList;
  }

  public void doCancel(Context cx)
  {
    log().add(new JobLogItem(2, "Job Canceled"));
    complete(BJobState.canceled) ;
  } // doCancel

  public void run(Context cx)
    throws Exception
  {
    progress(controolerList.getControllerList().length / 100);
    // The request gets deviceFolder as it is, which is null when the network constructor was used,
    // and also gets this job.
    CcnCreateDevicesRequest req = 
      new CcnCreateDevicesRequest(this.ccnNetwork, this.deviceFolder,
                                  this.controolerList, this);

    req.execute();

  }

  BCcnDeviceFolder deviceFolder = null;
  BCcnNetwork ccnNetwork = null;
  BCcnControllerList controolerList = null;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnAddDevicesJob.class);

}
