/*
 * Background job that learns the points of a data table by running one learn-data-points request.
 * It passes the request the table's device, the table and the job itself. Cancelling the job adds
 * a log entry and marks the job canceled.
 */
package com.tridium.ccn.job;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.messages.CcnLearnDataPointsRequest;
import com.tridium.ccn.tables.BCcnDataTable;

import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobLogItem;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnLearnDataPointsJob
  extends BSimpleJob
{
  public BCcnLearnDataPointsJob()
  {
  }

  public BCcnLearnDataPointsJob(BCcnDataTable dataTable)
  {
    this.dataTable = dataTable;
    // The device is taken from the table when the job is built, so the table must not be null.
    ccnDevice = dataTable.getCcnDevice();
  }

  public void doCancel(Context cx)
  {
    log().add(new JobLogItem(2, "Job Canceled"));
    complete(BJobState.canceled) ;
  } // doCancel

  public void run(Context cx)
    throws Exception
  {
    CcnLearnDataPointsRequest req = 
      new CcnLearnDataPointsRequest(ccnDevice, dataTable, this);

    req.execute();

  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnLearnDataPointsJob.class);

  BCcnDataTable dataTable;
  BCcnDevice ccnDevice;
}
