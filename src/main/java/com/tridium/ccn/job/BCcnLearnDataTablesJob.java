/*
 * Background job that learns the data tables of a POC table by running one learn-POC-table
 * request. It passes the request the table's device, the table and the job itself. Cancelling the
 * job adds a log entry and marks the job canceled.
 */
package com.tridium.ccn.job;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.messages.CcnLearnPocTableRequest;
import com.tridium.ccn.tables.BCcnPocTable;

import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobLogItem;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnLearnDataTablesJob
  extends BSimpleJob
{

  public BCcnLearnDataTablesJob()
  {
  }

  public BCcnLearnDataTablesJob(BCcnPocTable pocTable)
  {
    this.pocTable = pocTable;
    // The device is taken from the POC table when the job is built, so the table must not be null.
    ccnDevice = pocTable.getCcnDevice();
  }

  public void doCancel(Context cx)
  {
    log().add(new JobLogItem(2, "Job Canceled"));
    complete(BJobState.canceled) ;
  } // doCancel

  public void run(Context cx)
    throws Exception
  {
    CcnLearnPocTableRequest ccnLPTR =
      new CcnLearnPocTableRequest(ccnDevice, pocTable, this);
                          
    ccnLPTR.execute();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnLearnDataTablesJob.class);

  BCcnPocTable pocTable;
  BCcnDevice ccnDevice;
}
