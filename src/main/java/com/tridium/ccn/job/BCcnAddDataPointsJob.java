/*
 * Background job that adds points to a data table from a list of point entries by running one
 * create-points request. The caller builds the job with the table and the list, and the job
 * framework later calls run. Cancelling the job adds a log entry and marks the job canceled.
 */
package com.tridium.ccn.job;

import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BCcnPointList;
import com.tridium.ccn.messages.CcnCreatePointsRequest;
import com.tridium.ccn.tables.BCcnDataTable;

import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobLogItem;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnAddDataPointsJob
  extends BSimpleJob
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnAddDataPointsJob.class);

  /**
   * Public no-argument constructor for the Baja type system. The fields stay unset, so run needs
   * the two-argument constructor.
   */
  public BCcnAddDataPointsJob()
  {
  }

  public BCcnAddDataPointsJob(BCcnDataTable dataTable, 
                              BCcnPointList pointList)
  {
    this.dataTable = dataTable;
    this.pointList = pointList;
  }

  public void doCancel(Context cx)
  {
    log().add(new JobLogItem(2, "Job Canceled"));
    // Completing with the canceled state ends the job. The log entry is added first, so it is
    // recorded before the job ends.
    complete(BJobState.canceled) ;
  } // doCancel

  public void run(Context cx)
    throws Exception
  {
    // The entries are read from the list when run starts, not when the job is built.
    BCcnPointEntry[] dataPoints = pointList.getPointList(); 

    CcnCreatePointsRequest req = 
      new CcnCreatePointsRequest(dataTable, dataPoints, false, false );

      req.execute();
  }

  BCcnDataTable dataTable = null;
  BCcnPointList pointList;
}
