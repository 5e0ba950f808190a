/*
 * Adds a list of tables to one CCN device as a background job: run resets progress to zero, then
 * builds a CcnCreateTablesRequest from the device's network, the device, the table list and this
 * job, and executes it on the calling thread. Cancelling logs a message and marks the job
 * canceled.
 */
package com.tridium.ccn.job;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.components.BCcnTableList;
import com.tridium.ccn.messages.CcnCreateTablesRequest;

import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobLogItem;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnAddTablesJob
  extends BSimpleJob
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnAddTablesJob.class);

  public BCcnAddTablesJob()
  {
    ccnNetwork = null;
  }

  /**
   * The network is read from the device here, so the device must not be null; the no-argument
   * constructor leaves all three fields null.
   */
  public BCcnAddTablesJob(BCcnDevice ccnDevice,
                          BCcnTableList tableList)
  {
    this.ccnDevice = ccnDevice;
    ccnNetwork = this.ccnDevice.getCcnNetwork();
    ccnTableList = tableList;
  }

  public void doCancel(Context cx)
  {
    log().add(new JobLogItem(2, "Job Canceled"));
    complete(BJobState.canceled) ;
  } // doCancel

  public void run(Context cx)
    throws Exception
  {
    // Progress starts at zero before any tables are added.
    progress(0);
    CcnCreateTablesRequest req = 
      new CcnCreateTablesRequest(this.ccnNetwork, this.ccnDevice,
                                 this.ccnTableList, this);

    req.execute();

  }

  BCcnNetwork ccnNetwork = null;
  BCcnDevice ccnDevice  = null;
  BCcnTableList ccnTableList = null;

}
