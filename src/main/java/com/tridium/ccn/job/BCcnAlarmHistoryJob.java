/*
 * Background job that reads alarm history for an alarm-history table by running one alarm-history
 * request. It passes the request the table's device, the table and the job itself. Cancelling the
 * job adds a log entry and marks the job canceled.
 */
package com.tridium.ccn.job;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.messages.CcnAlarmHistoryRequest;
import com.tridium.ccn.tables.BCcnAHTable;

import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobLogItem;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnAlarmHistoryJob
  extends BSimpleJob
{

  public BCcnAlarmHistoryJob()
  {
  }

  public BCcnAlarmHistoryJob(BCcnAHTable ccnAHTable)
  {
    ahTable = ccnAHTable;
    // The device is taken from the table when the job is built, so the table must not be null.
    ccnDevice = ahTable.getCcnDevice();
  }

  public void doCancel(Context cx)
  {
    log().add(new JobLogItem(2, "Job Canceled"));
    complete(BJobState.canceled) ;
  } // doCancel

  public void run(Context cx)
    throws Exception
  {
    CcnAlarmHistoryRequest ccnAHR =
      new CcnAlarmHistoryRequest(ccnDevice, ahTable, this);
                          
    ccnAHR.execute();      
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnAlarmHistoryJob.class);

  BCcnAHTable ahTable;
  BCcnDevice ccnDevice;
}
