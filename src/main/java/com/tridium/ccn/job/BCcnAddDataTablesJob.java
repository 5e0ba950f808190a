/*
 * Background job that creates data tables under a POC table by running one create-data-tables
 * request. The table entries are read from the list when run starts, and the job passes itself
 * into the request. Cancelling the job adds a log entry and marks the job canceled.
 */
package com.tridium.ccn.job;

import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.components.BCcnTableList;
import com.tridium.ccn.messages.CcnCreateDataTablesRequest;
import com.tridium.ccn.tables.BCcnPocTable;

import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobLogItem;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnAddDataTablesJob
  extends BSimpleJob
{

  /**
   * No-argument constructor for the Baja type system. Both fields stay null, so run needs the
   * two-argument constructor.
   */
  public BCcnAddDataTablesJob()
  {
  }

  public BCcnAddDataTablesJob(BCcnPocTable pocTable,
                                   BCcnTableList tableList)
  {
    ccnPocTable = pocTable;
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
    BCcnTableEntry[] dataTables = ccnTableList.getTableList();

    // The job itself is the last argument, so the request holds a reference to this job while it
    // executes.
    CcnCreateDataTablesRequest req = 
      new CcnCreateDataTablesRequest(ccnPocTable, dataTables, this );

    req.execute();

  }

  BCcnPocTable ccnPocTable = null;
  BCcnTableList ccnTableList = null;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnAddDataTablesJob.class);

}
