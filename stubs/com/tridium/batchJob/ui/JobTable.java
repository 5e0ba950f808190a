// Stand-in for the batch job module's job table (com.tridium.batchJob.ui): a table of a job's (or a
// step run's) log: time, kind and message of each item.
package com.tridium.batchJob.ui;

import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

public class JobTable extends BTable
{
  public JobTable(LogModel model) { super(model); }

  /** The items of a log, one a row. */
  public static class LogModel extends TableModel
  {
    public void load(JobLog log) { items = log.getItems(); updateTable(); }
    public void load(JobLogItem[] items) { this.items = items.clone(); updateTable(); }
    public JobLogItem getItem(int row) { return items[row]; }

    public int getRowCount() { return items.length; }
    public int getColumnCount() { return 2; }
    public String getColumnName(int col) { return col == 0 ? "Kind" : "Message"; }
    public Object getValueAt(int row, int col) { return col == 0 ? items[row].getIdString(null) : items[row].getMessage(null); }

    private JobLogItem[] items = new JobLogItem[0];
  }
}
