/*
 * Background job that adds points to a PIC table from a list of point entries by running one
 * create-points request. The caller builds the job with the table and the list, and the job
 * framework later calls run. Cancelling the job adds a log entry and marks the job canceled.
 */
package com.tridium.ccn.job;

import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BCcnPointList;
import com.tridium.ccn.messages.CcnCreatePointsRequest;
import com.tridium.ccn.tables.BCcnPicTable;

import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobLogItem;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnAddPICPointsJob
  extends BSimpleJob
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnAddPICPointsJob.class);

  /**
   * No-argument constructor for the Baja type system. The fields stay unset, so run needs the
   * two-argument constructor.
   */
  public BCcnAddPICPointsJob()
  {
  }

  public BCcnAddPICPointsJob(BCcnPicTable picTable, 
                               BCcnPointList pointList)
  {
    this.picTable = picTable;
    this.pointList = pointList;
  }

  public void doCancel(Context cx)
  {
    log().add(new JobLogItem(2, "Job Canceled"));
    complete(BJobState.canceled) ;
  } // doCancel

  public void run(Context cx)
    throws Exception
  {
    // The entries are read from the list when run starts, not when the job is built.
    BCcnPointEntry[] picPoints = pointList.getPointList(); 

    CcnCreatePointsRequest req = 
      new CcnCreatePointsRequest(picTable, picPoints, false, false);

      req.execute();

  }

  BCcnPicTable picTable = null;
  BCcnPointList pointList;
}
