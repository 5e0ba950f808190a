/*
 * Names at most one table, the updater's alarm table, for the inherited update run, which opens a
 * transaction, disables descriptors, calls updateTable per name and commits; here that per-table
 * step changes nothing.
 */
package com.tridium.rdb.util.alarm;

import com.tridium.rdb.util.BRdbmsUpdater;
import com.tridium.rdb.util.BTimezoneUpdateJob;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmTimezoneUpdateJob
  extends BTimezoneUpdateJob
{

/*+ ------------ BEGIN BAJA AUTO GENERATED DECLARATIONS ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmTimezoneUpdateJob.class);

/*+ ------------ END BAJA AUTO GENERATED DECLARATIONS ------------ +*/

  // constructors
  public BAlarmTimezoneUpdateJob() {}
  public BAlarmTimezoneUpdateJob(BRdbmsUpdater updater) { super(updater); }

  //
  // implementation
  //
  protected String[] getTableNamesToUpdate()
    throws Exception
  {
    // The cast requires the updater to be a BAlarmTimezoneUpdater, which is the type whose
    // getUpdateJob builds this job.
    String alarmTableName = ((BAlarmTimezoneUpdater)updater).getAlarmTableName();
    // A blank name or a table the dialect cannot find gives an empty list, so no table is updated
    // but the transaction is still committed.
    if (alarmTableName.equals("") || !dialect.tableExists(database, conn, alarmTableName))
    {
      return new String[]{};
    }

    return new String[] { alarmTableName };
  }

  protected void updateTable(String tableName)
    throws Exception
  {
    // no changes are made to the alarm table
  }
}
