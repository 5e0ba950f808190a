// Stand-in for the batch job module's job list view (com.tridium.batchJob.ui): a workbench view
// listing the batch jobs of one type that the batch job service keeps: name, state, start, end.
package com.tridium.batchJob.ui;

import java.util.ArrayList;
import java.util.List;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.view.BWbComponentView;

public class BBatchJobList extends BWbComponentView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBatchJobList.class);

  /** The type of the jobs listed. */
  protected Type getJobType() { return BBatchJob.TYPE; }

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    List<BBatchJob> jobs = new ArrayList<>();
    for (BBatchJob j : ((BBatchJobService)Sys.getService(BBatchJobService.TYPE)).getJobs())
      if (j.getType().is(getJobType())) jobs.add(j);
    setContent(new BTable(new JobsModel(jobs.toArray(new BBatchJob[0]))));
  }

  /** Batch jobs, one a row. */
  public static class JobsModel extends TableModel
  {
    public JobsModel(BBatchJob[] jobs) { this.jobs = jobs; }
    public int getRowCount() { return jobs.length; }
    public int getColumnCount() { return 4; }
    public String getColumnName(int col) { return new String[] { "Job", "State", "Start", "End" }[col]; }
    public Object getValueAt(int row, int col)
    {
      BBatchJob j = jobs[row];
      switch (col)
      {
        case 0: return j.getName();
        case 1: return j.getJobState().getTag();
        case 2: return j.getStartTime().toString(null);
        default: return j.getEndTime().toString(null);
      }
    }
    public Object getSubject(int row) { return jobs[row]; }
    private final BBatchJob[] jobs;
  }
}
